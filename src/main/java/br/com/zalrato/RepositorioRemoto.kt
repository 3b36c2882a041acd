/*
 * Talks to one server over HTTP and a WebSocket, and keeps that server's cache, credentials and
 * pending keys in SharedPreferences under keys suffixed with the server string. Blocking requests
 * run one at a time on a background thread through executarEmSegundoPlano. Results or error
 * messages are posted to the main thread, and only delivered while the repository is not closed.
 * Writes first make sure a participant token exists, then send authenticated requests; a 401
 * clears the stored token and id, so the next write registers again. Call fechar last: it stops
 * callbacks, the socket, pending calls and the executor.
 */
package br.com.zalrato

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RepositorioRemoto(
    private val prefs: SharedPreferences,
    val servidor: String
) {
    /**
     * Rebuilds the last panorama saved by buscar. It returns null when no crossings were cached or
     * when parsing throws, and missing reports default to an empty array.
     */
    fun emCache(): Panorama? = runCatching {
        val travessiasJson = prefs.getString("crossings:$servidor", null) ?: return null
        val (travessias, fonte) = lerTravessias(travessiasJson)
        Panorama(travessias, lerRelatos(prefs.getString("reports:$servidor", "[]") ?: "[]"), fonte)
    }.getOrNull()

    /**
     * Empty until garantirParticipante stores an id, and cleared again by a 401 response.
     */
    val autorId: String
        get() = prefs.getString("participant:$servidor", "") ?: ""

    /**
     * The callTimeout caps a whole call at 15 s. The 20 s ping makes a silent WebSocket fail,
     * which leads to reconectar.
     */
    private val cliente = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * A single thread, so background actions never overlap and run in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val principal = Handler(Looper.getMainLooper())

    /**
     * Volatile because it is set by fechar and read from the executor thread and OkHttp threads.
     */
    @Volatile private var fechado = false
    private var socket: WebSocket? = null

    private fun token() = prefs.getString("token:$servidor", "") ?: ""

    /**
     * Runs synchronously on the caller's thread. It returns the parsed body, or an empty
     * JSONObject when the body is not a JSON object. Non-2xx responses throw with the server's
     * "message" field or a text containing the status code.
     */
    private fun requisitar(
        method: String,
        caminho: String,
        dados: JSONObject? = null,
        autenticar: Boolean = false,
        key: String? = null
    ): JSONObject {
        val corpo = dados?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        val requisicao = Request.Builder()
            .url(servidor + caminho)
            .header("User-Agent", "ZalraTo-Android/1.0")
        if (autenticar) requisicao.header("Authorization", "Bearer ${token()}")
        key?.let { requisicao.header("Idempotency-Key", it) }
        // Only POST and PATCH carry a body; an empty JSON object is sent when none is given
        requisicao.method(
            method,
            if (method in listOf("POST", "PATCH")) corpo ?: "{}".toRequestBody("application/json".toMediaType()) else null
        )

        cliente.newCall(requisicao.build()).execute().use { resposta ->
            val texto = resposta.body?.string().orEmpty()
            val json = runCatching { JSONObject(texto) }.getOrDefault(JSONObject())
            if (!resposta.isSuccessful) {
                if (resposta.code == 401) {
                    // Dropping both values makes garantirParticipante register a new participant
                    // on the next write.
                    prefs.edit().remove("token:$servidor").remove("participant:$servidor").apply()
                }
                throw IllegalStateException(json.optString("message", "Servidor respondeu com erro ${resposta.code}."))
            }
            return json
        }
    }

    /**
     * Registers only when no token is stored. commit writes synchronously, so token() sees the new
     * token in the request that follows.
     */
    private fun garantirParticipante() {
        if (token().isNotEmpty()) return
        val resposta = requisitar("POST", "/v1/participants", JSONObject())
        prefs.edit()
            .putString("participant:$servidor", resposta.getString("participantId"))
            .putString("token:$servidor", resposta.getString("token"))
            .commit()
    }

    /**
     * Calls made after closing are ignored, and runCatching absorbs the rejection thrown once io
     * is shut down. A failure message that is null or 180 characters or longer is replaced by a
     * generic connection message.
     */
    private fun executarEmSegundoPlano(aoErro: (String) -> Unit, acao: () -> Unit) {
        if (fechado) return
        runCatching {
            io.execute {
                try {
                    acao()
                } catch (error: Exception) {
                    val mensagem = error.message?.takeIf { it.length < 180 } ?: "Não foi possível alcançar o servidor. Confira a conexão."
                    principal.post { if (!fechado) aoErro(mensagem) }
                }
            }
        }
    }

    /**
     * Both responses are parsed before anything is cached, so a parse error leaves the previous
     * cache intact and reaches aoErro. Reports are re-encoded before being stored for emCache.
     */
    fun buscar(aoSucesso: (Panorama) -> Unit, aoErro: (String) -> Unit) {
        executarEmSegundoPlano(aoErro) {
            val travessiasJson = requisitar("GET", "/v1/crossings").toString()
            val relatosJson = requisitar("GET", "/v1/reports?limit=500").getJSONArray("reports").toString()
            val relatos = lerRelatos(relatosJson)
            val (travessias, fonte) = lerTravessias(travessiasJson)
            prefs.edit()
                .putString("crossings:$servidor", travessiasJson)
                .putString("reports:$servidor", codificarRelatos(relatos))
                .apply()
            principal.post { if (!fechado) aoSucesso(Panorama(travessias, relatos, fonte)) }
        }
    }

    fun historico(travessiaId: String, aoSucesso: (Historico) -> Unit, aoErro: (String) -> Unit) {
        executarEmSegundoPlano(aoErro) {
            val historico = lerHistorico(requisitar("GET", "/v1/crossings/$travessiaId/history?days=7").toString())
            principal.post { if (!fechado) aoSucesso(historico) }
        }
    }

    fun sistema(aoSucesso: (EstadoSistema) -> Unit, aoErro: (String) -> Unit) {
        executarEmSegundoPlano(aoErro) {
            val estado = lerSistema(requisitar("GET", "/v1/system").toString())
            principal.post { if (!fechado) aoSucesso(estado) }
        }
    }

    /**
     * The same body always hashes to the same stored UUID, so a retry after a timeout, even after
     * a restart, reuses the same Idempotency-Key. The key is committed before sending and removed
     * only after success.
     */
    fun criar(entrada: NovoRelato, aoSucesso: (Relato) -> Unit, aoErro: (String) -> Unit) {
        executarEmSegundoPlano(aoErro) {
            garantirParticipante()
            val corpo = entrada.json()
            val impressaoDigital = MessageDigest.getInstance("SHA-256")
                .digest(corpo.toString().toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            // The idempotency key is kept per request body until the server confirms it
            val chavePendente = "pending:$servidor:$impressaoDigital"
            val key = prefs.getString(chavePendente, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(chavePendente, it).commit() }
            val relato = lerRelato(requisitar("POST", "/v1/reports", corpo, autenticar = true, key = key).getJSONObject("report"))
            prefs.edit().remove(chavePendente).apply()
            principal.post { if (!fechado) aoSucesso(relato) }
        }
    }

    /**
     * Sends an authenticated PATCH with an empty JSON body and no idempotency key.
     */
    fun encerrar(id: String, aoSucesso: (Relato) -> Unit, aoErro: (String) -> Unit) {
        executarEmSegundoPlano(aoErro) {
            garantirParticipante()
            val relato = lerRelato(requisitar("PATCH", "/v1/reports/$id/resolve", JSONObject(), autenticar = true).getJSONObject("report"))
            principal.post { if (!fechado) aoSucesso(relato) }
        }
    }

    fun conectar(
        aoMudar: () -> Unit,
        aoMudarConexao: (Boolean) -> Unit,
        aoEvento: (tipo: String, origem: String?, persistido: Boolean) -> Unit = { _, _, _ -> }
    ) {
        if (fechado) return
        val websocket = servidor.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/v1/events"
        socket = cliente.newWebSocket(Request.Builder().url(websocket).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Messages that are not JSON objects are dropped without any callback.
                val evento = runCatching { JSONObject(text) }.getOrNull() ?: return
                principal.post {
                    if (fechado) return@post
                    // origem uses "replica" when present, otherwise "via", and a blank value
                    // becomes null. persistido is true when the event has an eventId.
                    aoEvento(
                        evento.optString("type"),
                        evento.optString(if (evento.has("replica")) "replica" else "via").ifBlank { null },
                        evento.has("eventId")
                    )
                    // "ready" and "resync" default to connected and also trigger a refresh.
                    // "broker.status" only updates the connection state and defaults to
                    // disconnected. Every other type triggers a refresh.
                    when (evento.optString("type")) {
                        "ready", "resync" -> {
                            aoMudarConexao(evento.optBoolean("connected", true))
                            aoMudar()
                        }
                        "broker.status" -> aoMudarConexao(evento.optBoolean("connected", false))
                        else -> aoMudar()
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = reconectar()
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = reconectar()

            // Reports the connection as lost, then reconnects with the same callbacks after 2.5 s,
            // replacing socket. A delayed reconnect is removed by fechar or skipped by conectar's
            // own check.
            private fun reconectar() {
                principal.post {
                    if (fechado) return@post
                    aoMudarConexao(false)
                    principal.postDelayed({ conectar(aoMudar, aoMudarConexao, aoEvento) }, 2_500)
                }
            }
        })
    }

    /**
     * The flag is set first so that posts already in flight skip their callbacks. Cancelling the
     * socket can trigger reconectar, and its post then sees fechado. shutdownNow interrupts the
     * running action.
     */
    fun fechar() {
        fechado = true
        principal.removeCallbacksAndMessages(null)
        socket?.cancel()
        cliente.dispatcher.cancelAll()
        io.shutdownNow()
    }
}
