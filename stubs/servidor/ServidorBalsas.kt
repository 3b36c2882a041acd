// Stand-in do servidor do Balsas agora, que não faz parte deste projeto (réplicas da API atrás do Nginx,
// PostgreSQL com outbox, worker, RabbitMQ e o coletor do painel da SEMIL). Um só processo, tudo em
// memória, só com as chamadas que o app faz (RepositorioRemoto, LeituraJson, lerSistema). O HTTP e o
// WebSocket ficam com o MockWebServer do OkHttp; o painel da SEMIL é um arquivo de leituras que uma
// pessoa edita (leituras.json ao lado).
package br.com.zalrato.servidor

import br.com.zalrato.catalogoTravessias
import br.com.zalrato.validarRelato
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ServidorBalsas(
    private val arquivoLeituras: File,
    /** Nome desta réplica da API, o mesmo do "ready" e do "via" dos eventos. */
    val replica: String = "api-1",
    private val intervaloColetaMs: Long = 60_000,
) : Closeable {
    private val http = MockWebServer()
    private val trava = Any()
    private val tarefas = Executors.newSingleThreadScheduledExecutor()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    private val participantes = mutableMapOf<String, String>()   // token -> participantId
    private val relatos = mutableListOf<JSONObject>()              // mais novo primeiro
    private val porChave = mutableMapOf<String, JSONObject>()      // Idempotency-Key -> relato
    private val eventos = mutableListOf<JSONObject>()              // mais novo primeiro
    private var reenvios = 0
    private var leituras: List<JSONObject> = emptyList()
    private var fonteDisponivel = false
    private var ultimoSucesso: Instant? = null
    private var ultimoErro: String? = null
    private var coletou = false
    private val batidas = mutableMapOf<String, Long>()

    val url: String get() = "http://${http.hostName.let { if (it == "localhost") "127.0.0.1" else it }}:${http.port}"

    fun iniciar(porta: Int = 0, endereco: InetAddress = InetAddress.getByName("127.0.0.1")): ServidorBalsas {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = atender(request)
        }
        // Porta escolhida antes, para que o MockWebServer a abra com SO_REUSEADDR e ela possa ser reaberta.
        http.start(endereco, if (porta != 0) porta else java.net.ServerSocket(0, 1, endereco).use { it.localPort })
        coletar()
        var proximaColeta = System.currentTimeMillis() + intervaloColetaMs
        tarefas.scheduleWithFixedDelay({
            runCatching {
                if (System.currentTimeMillis() >= proximaColeta) { coletar(); proximaColeta += intervaloColetaMs }
                synchronized(trava) { batidas["collector"] = System.currentTimeMillis() }
                publicarPendentes()
            }
        }, 0, 200, TimeUnit.MILLISECONDS)
        return this
    }

    override fun close() {
        tarefas.shutdownNow()
        http.shutdown()
    }

    // ---------------- Coletor: o painel oficial é o arquivo de leituras ----------------

    /** Lê o arquivo; um arquivo ilegível deixa a fonte fora do ar e mantém os últimos dados. */
    fun coletar() {
        val lidas = runCatching {
            JSONArray(arquivoLeituras.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                .onEach { Instant.parse(it.getString("collectedAt")); it.getString("crossingId") }
        }
        synchronized(trava) {
            val antes = catalogoTravessias.associate { it.id to maisNova(it.id)?.toString() }
            val estavaDisponivel = fonteDisponivel
            lidas.onSuccess {
                leituras = it
                fonteDisponivel = true
                ultimoSucesso = Instant.now()
                ultimoErro = null
            }.onFailure {
                fonteDisponivel = false
                ultimoErro = "Não foi possível ler o painel: ${it.message}"
            }
            if (coletou) {
                if (estavaDisponivel != fonteDisponivel) registrar("source.status", "collector", null)
                catalogoTravessias.filter { antes[it.id] != maisNova(it.id)?.toString() }
                    .forEach { registrar("crossing.updated", "collector", it.id) }
            }
            coletou = true
            batidas["collector"] = System.currentTimeMillis()
        }
    }

    private fun maisNova(travessiaId: String) =
        leituras.filter { it.getString("crossingId") == travessiaId }.maxByOrNull { Instant.parse(it.getString("collectedAt")) }

    // ---------------- Outbox e worker ----------------

    /** Toda mudança vira primeiro um evento pendente; o worker o publica depois. */
    private fun registrar(tipo: String, origem: String, travessiaId: String?) {
        eventos.add(0, JSONObject()
            .put("eventId", UUID.randomUUID().toString())
            .put("type", tipo)
            .put("origin", origem)
            .put("crossingId", travessiaId ?: JSONObject.NULL)
            .put("createdAt", Instant.now().toString())
            .put("publishedAt", JSONObject.NULL)
            .put("deliveries", JSONArray()))
    }

    private fun publicarPendentes() {
        synchronized(trava) {
            batidas["worker"] = System.currentTimeMillis()
            eventos.filter { it.isNull("publishedAt") }.reversed().forEach { evento ->
                val mensagem = JSONObject().put("type", evento.getString("type"))
                    .put("eventId", evento.getString("eventId")).put("via", replica).toString()
                evento.put("publishedAt", Instant.now().toString())
                val alcancados = sockets.count { it.send(mensagem) }
                evento.put("deliveries", JSONArray().put(JSONObject()
                    .put("replica", replica).put("clients", alcancados).put("deliveredAt", Instant.now().toString())))
            }
        }
    }

    // ---------------- HTTP ----------------

    private fun atender(pedido: RecordedRequest): MockResponse {
        val url = pedido.requestUrl ?: return erro(400, "Pedido inválido.")
        val partes = url.pathSegments
        val metodo = pedido.method
        return try {
            synchronized(trava) {
                batidas[replica] = System.currentTimeMillis()
                when {
                    metodo == "GET" && url.encodedPath == "/v1/events" -> canalAoVivo()
                    metodo == "POST" && url.encodedPath == "/v1/participants" -> participante()
                    metodo == "GET" && url.encodedPath == "/v1/crossings" -> ok(travessias())
                    metodo == "GET" && partes.size == 4 && partes[1] == "crossings" && partes[3] == "history" ->
                        historico(partes[2], url.queryParameter("days")?.toLongOrNull() ?: 7)
                    metodo == "GET" && url.encodedPath == "/v1/reports" ->
                        ok(JSONObject().put("reports", JSONArray(relatos.take(url.queryParameter("limit")?.toIntOrNull() ?: 500))))
                    metodo == "POST" && url.encodedPath == "/v1/reports" -> criarRelato(pedido)
                    metodo == "PATCH" && partes.size == 4 && partes[1] == "reports" && partes[3] == "resolve" ->
                        encerrarRelato(pedido, partes[2])
                    metodo == "GET" && url.encodedPath == "/v1/system" -> ok(sistema())
                    else -> erro(404, "Rota não encontrada.")
                }
            }
        } catch (e: Exception) {
            erro(400, e.message ?: "Pedido inválido.")
        }
    }

    private fun ok(corpo: JSONObject, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(corpo.toString())

    private fun erro(status: Int, mensagem: String) = ok(JSONObject().put("message", mensagem), status)

    private fun participante(): MockResponse {
        val id = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        participantes[token] = id
        return ok(JSONObject().put("participantId", id).put("token", token), 201)
    }

    private fun autor(pedido: RecordedRequest): String? =
        pedido.getHeader("Authorization")?.removePrefix("Bearer ")?.let { participantes[it] }

    private fun criarRelato(pedido: RecordedRequest): MockResponse {
        val autorId = autor(pedido) ?: return erro(401, "Sessão expirada. Tente de novo.")
        val chave = pedido.getHeader("Idempotency-Key")
        chave?.let { porChave[it] }?.let { reenvios++; return ok(JSONObject().put("report", it)) }
        val corpo = JSONObject(pedido.body.readUtf8())
        val minutos = if (corpo.isNull("waitMinutes")) null else corpo.getInt("waitMinutes")
        validarRelato(
            corpo.optString("crossingId"), corpo.optString("side"), corpo.optString("category"), minutos,
            corpo.optString("description"), corpo.optDouble("latitude"), corpo.optDouble("longitude"),
        )?.let { return erro(400, it) }
        val agora = Instant.now().toString()
        val relato = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("authorId", autorId)
            .put("crossingId", corpo.getString("crossingId"))
            .put("side", corpo.getString("side"))
            .put("category", corpo.getString("category"))
            .put("waitMinutes", minutos ?: JSONObject.NULL)
            .put("description", corpo.optString("description").trim())
            .put("latitude", corpo.getDouble("latitude"))
            .put("longitude", corpo.getDouble("longitude"))
            .put("status", "active")
            .put("version", 1)
            .put("createdAt", agora)
            .put("updatedAt", agora)
        relatos.add(0, relato)
        chave?.let { porChave[it] = relato }
        registrar("report.created", replica, relato.getString("crossingId"))
        return ok(JSONObject().put("report", relato), 201)
    }

    private fun encerrarRelato(pedido: RecordedRequest, id: String): MockResponse {
        val autorId = autor(pedido) ?: return erro(401, "Sessão expirada. Tente de novo.")
        val relato = relatos.firstOrNull { it.getString("id") == id } ?: return erro(404, "Relato não encontrado.")
        if (relato.getString("authorId") != autorId) return erro(403, "Só quem enviou o relato pode encerrá-lo.")
        relato.put("status", "resolved").put("version", relato.getInt("version") + 1).put("updatedAt", Instant.now().toString())
        registrar("report.resolved", replica, relato.getString("crossingId"))
        return ok(JSONObject().put("report", relato))
    }

    private fun ativos(travessiaId: String) =
        relatos.filter { it.getString("crossingId") == travessiaId && it.getString("status") == "active" }

    private fun travessias(): JSONObject {
        val lista = JSONArray()
        catalogoTravessias.forEach { t ->
            val comunidade = JSONObject()
            listOf("A", "B").forEach { lado ->
                val minutos = ativos(t.id).filter { it.getString("side") == lado && !it.isNull("waitMinutes") }.map { it.getInt("waitMinutes") }
                comunidade.put(lado, if (minutos.isEmpty()) JSONObject.NULL
                    else JSONObject().put("waitMinutes", Math.round(minutos.average()).toInt()).put("reports", minutos.size))
            }
            val situacao = maisNova(t.id)?.let { l ->
                JSONObject()
                    .put("waitA", l.getInt("waitA")).put("waitB", l.getInt("waitB"))
                    .put("boats", l.optInt("boats")).put("operating", l.optBoolean("operating", true))
                    .put("weatherA", l.opt("weatherA") ?: JSONObject.NULL).put("weatherB", l.opt("weatherB") ?: JSONObject.NULL)
                    .put("period", l.opt("period") ?: JSONObject.NULL).put("notice", l.opt("notice") ?: JSONObject.NULL)
                    .put("source", "semil").put("collectedAt", l.getString("collectedAt"))
                    .put("stale", !fonteDisponivel)
            }
            lista.put(JSONObject()
                .put("id", t.id).put("name", t.nome).put("kind", t.tipo)
                .put("pointA", terminal(t.pontoA)).put("pointB", terminal(t.pontoB))
                .put("status", situacao ?: JSONObject.NULL)
                .put("community", comunidade)
                .put("activeReports", ativos(t.id).size)
                .put("stopReports", ativos(t.id).count { it.getString("category") == "interrompida" }))
        }
        val fonte = JSONObject().put("mode", "painel").put("available", fonteDisponivel)
            .put("lastSuccessAt", ultimoSucesso?.toString() ?: JSONObject.NULL)
            .put("lastError", ultimoErro ?: JSONObject.NULL)
        return JSONObject().put("source", fonte).put("crossings", lista)
    }

    private fun terminal(t: br.com.zalrato.Terminal) = JSONObject()
        .put("name", t.nome).put("address", t.endereco).put("latitude", t.latitude).put("longitude", t.longitude)

    /** Média por hora do dia (hora de São Paulo) das leituras dos últimos [dias] dias. */
    private fun historico(travessiaId: String, dias: Long): MockResponse {
        if (catalogoTravessias.none { it.id == travessiaId }) return erro(404, "Travessia não encontrada.")
        val desde = Instant.now().minus(Duration.ofDays(dias))
        val porHora = leituras
            .filter { it.getString("crossingId") == travessiaId && Instant.parse(it.getString("collectedAt")) >= desde }
            .groupBy { Instant.parse(it.getString("collectedAt")).atZone(FUSO).hour }
            .toSortedMap()
            .map { (hora, l) -> Triple(hora, Math.round(l.map { it.getInt("waitA") }.average()).toInt(), Math.round(l.map { it.getInt("waitB") }.average()).toInt()) }
        val melhor = JSONObject()
            .put("A", porHora.minByOrNull { it.second }?.first ?: JSONObject.NULL)
            .put("B", porHora.minByOrNull { it.third }?.first ?: JSONObject.NULL)
        return ok(JSONObject().put("crossingId", travessiaId)
            .put("hourly", JSONArray(porHora.map { JSONObject().put("hour", it.first).put("waitA", it.second).put("waitB", it.third) }))
            .put("bestHour", melhor))
    }

    private fun sistema(): JSONObject {
        val agora = System.currentTimeMillis()
        fun no(nome: String, papel: String, info: JSONObject): JSONObject {
            val idade = agora - (batidas[nome] ?: 0L)
            return JSONObject().put("node", nome).put("role", papel).put("alive", idade < 15_000).put("ageMs", idade).put("info", info)
        }
        val umaHora = Instant.now().minus(Duration.ofHours(1))
        val umDia = Instant.now().minus(Duration.ofDays(1))
        return JSONObject()
            .put("servedBy", replica)
            .put("nodes", JSONArray()
                .put(no(replica, "api", JSONObject().put("clients", sockets.size).put("broker", true)))
                .put(no("worker", "worker", JSONObject()))
                .put(no("collector", "collector", JSONObject().put("lastOk", fonteDisponivel))))
            .put("services", JSONObject().put("broker", "up"))
            .put("outbox", JSONObject()
                .put("pending", eventos.count { it.isNull("publishedAt") })
                .put("lastHour", eventos.count { !it.isNull("publishedAt") && Instant.parse(it.getString("publishedAt")) >= umaHora }))
            .put("counters", JSONObject().put("idempotentReplays", reenvios))
            .put("collections", JSONObject().put("last24h", leituras.count { Instant.parse(it.getString("collectedAt")) >= umDia }))
            .put("events", JSONArray(eventos.take(20)))
    }

    private fun canalAoVivo(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
            webSocket.send(JSONObject().put("type", "ready").put("replica", replica).put("connected", true).toString())
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    })

    companion object {
        val FUSO: ZoneId = ZoneId.of("America/Sao_Paulo")
    }
}

/** Sobe o stand-in sozinho: -Dporta=8080 (padrão) e -Dleituras=stubs/servidor/leituras.json. */
fun main() {
    val servidor = ServidorBalsas(File(System.getProperty("leituras", "stubs/servidor/leituras.json")))
        .iniciar(System.getProperty("porta", "8080").toInt(), InetAddress.getByName(System.getProperty("endereco", "127.0.0.1")))
    println("Servidor de teste do Balsas agora em ${servidor.url}")
    Thread.currentThread().join()
}
