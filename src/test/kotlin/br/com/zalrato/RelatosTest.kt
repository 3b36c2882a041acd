/*
 * Robolectric tests for reports against local ServidorBalsas instances: publishing and validation,
 * list filters, details with "Ver no mapa" and Encerrar, switching servers in Ajustes, the live
 * channel and its reconnection, plus RepositorioRemoto used directly for idempotent retries and
 * for rejected tokens. Tests read and seed SharedPreferences "zalrato_private", where keys are
 * scoped per server URL: "token:", "participant:" and "pending:<url>:<body digest>". abrir starts
 * a server with one reading and waits for its data before any interaction.
 */
package br.com.zalrato

import android.content.Context
import android.os.Looper
import android.view.View
import br.com.zalrato.servidor.ServidorBalsas
import java.security.MessageDigest
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RelatosTest {
    private val servidores = mutableListOf<ServidorBalsas>()
    /**
     * Always the first server started, even after another is added.
     */
    private val servidor get() = servidores.first()

    @After fun fechar() { fecharAtividades(); servidores.forEach { it.close() } }

    private fun abrir(): MainActivity {
        // One reading, for Santos ⇄ Guarujá at 15 and 35 minutes.
        servidores += servidorCom(leitura("santos-guaruja", 15, 35))
        return iniciar(servidor.url).get().also { esperarDados(it) }
    }

    /**
     * Fields are found by their hint text, so changing a hint in the dialog breaks these lookups.
     */
    private fun publicar(activity: MainActivity, minutos: String, descricao: String = "") {
        tocar(activity.window.decorView, "Relatar fila ou problema")
        campo(conteudoDialogo(), "Minutos de espera").setText(minutos)
        campo(conteudoDialogo(), "Ex.: a fila chega até o canal 6").setText(descricao)
        tocar(conteudoDialogo(), "Publicar")
    }

    /**
     * The same preferences file iniciar writes, where the app keeps its per-server keys.
     */
    private fun prefs(activity: MainActivity) = activity.getSharedPreferences("zalrato_private", Context.MODE_PRIVATE)

    @Test
    fun novoRelatoPublicaEApareceNaLista() {
        val activity = abrir()
        // 700 is outside 0–600: the toast explains, the dialog stays open and nothing reaches the
        // server.
        publicar(activity, "700")
        assertEquals("A espera deve ficar entre 0 e 600 minutos.", aviso())
        assertTrue(dialogo().isShowing)
        assertEquals(0, relatosNoServidor(servidor.url).length())

        // Fixes the value in the same open dialog and publishes again.
        campo(conteudoDialogo(), "Minutos de espera").setText("25")
        tocar(conteudoDialogo(), "Publicar")
        esperar { aviso() == "Relato publicado." && "Seu relato" in tela(activity) }
        assertFalse(dialogo().isShowing)
        assertTrue(tela(activity).toString(), "Espera de 25 min · enviado agora" in tela(activity))
        val relato = relatosNoServidor(servidor.url).getJSONObject(0)
        // The report's author is the participant id the app stored for this server.
        assertEquals(prefs(activity).getString("participant:${servidor.url}", null), relato.getString("authorId"))
        // A estimativa da comunidade e a linha de relatos recentes chegam ao cartão da travessia.
        tocar(activity.window.decorView, "Travessias")
        // 25 minutes from a single report becomes the community estimate on the crossing card.
        esperar { "~25 min pela comunidade" in tela(activity) }
        assertTrue(tela(activity).any { it.startsWith("💬 1 relato · Fila grande agora") })
        // Nos detalhes da travessia, o relato recente abre o próprio relato.
        tocarDescricao(activity.window.decorView, "Santos ⇄ Guarujá.")
        assertTrue("Relatos recentes" in textos(conteudoDialogo()) && "~25 min · 1 relato" in textos(conteudoDialogo()))
        tocarDescricao(conteudoDialogo(), "Fila grande · Santos ⇄ Guarujá")
        assertTrue("Espera informada" in textos(conteudoDialogo()))
    }

    @Test
    fun listaFiltraPorTravessiaEMarcaOProprio() {
        val activity = abrir()
        // The other participant reports weather on a different crossing, which the filters below
        // tell apart.
        relatoDeOutro(servidor.url, "bertioga-guaruja", "clima", 10)
        publicar(activity, "20")
        // O aviso do relato do outro pode chegar depois do nosso: vale ter sido mostrado.
        esperar { ShadowToast.showedToast("Relato publicado.") && "Neblina ou mar agitado" in tela(activity) }
        // Only the user's own report carries the "Seu relato" label.
        assertEquals(1, tela(activity).count { it == "Seu relato" })
        assertTrue("Fila grande" in tela(activity))

        // The Bertioga filter shows the weather report and hides the queue report.
        tocar(activity.window.decorView, "Bertioga ⇄ Guarujá")
        assertTrue("Neblina ou mar agitado" in tela(activity))
        assertFalse("Fila grande" in tela(activity))
        tocar(activity.window.decorView, "Santos ⇄ Vicente de Carvalho")
        // A crossing without reports shows the empty-list text.
        assertTrue(tela(activity).any { it.startsWith("Nenhum relato recente.") })
    }

    @Test
    fun detalhesVerNoMapaEEncerrar() {
        val activity = abrir()
        // Publishes with a description, which the details show in curly quotes.
        publicar(activity, "25", "Fila até o canal 6")
        esperar { aviso() == "Relato publicado." && "Seu relato" in tela(activity) }
        tocarDescricao(activity.window.decorView, "Fila grande · Santos ⇄ Guarujá")
        val t = textos(conteudoDialogo())
        listOf("Travessia", "Santos ⇄ Guarujá", "Lado da fila", "Santos", "Espera informada", "25 min", "“Fila até o canal 6”", "Encerrar")
            .forEach { assertTrue("$it em $t", it in t) }
        tocar(conteudoDialogo(), "Ver no mapa")
        // "Ver no mapa" makes the map panel visible.
        assertEquals(View.VISIBLE, vistas(activity.window.decorView).filterIsInstance<PainelMapa>().single().visibility)

        tocar(activity.window.decorView, "Relatos")
        tocarDescricao(activity.window.decorView, "Fila grande · Santos ⇄ Guarujá")
        tocar(conteudoDialogo(), "Encerrar")
        esperar { aviso() == "Relato encerrado." && tela(activity).any { it.startsWith("Nenhum relato recente.") } }
        // Encerrar marks the report on the server as "resolved".
        assertEquals("resolved", relatosNoServidor(servidor.url).getJSONObject(0).getString("status"))
    }

    @Test
    fun ajustesRecusamEnderecoRuimETrocamDeServidor() {
        val activity = abrir()
        // A second server with a different reading, so the switch shows as 42 min in place of 15.
        servidores += servidorCom(leitura("santos-guaruja", 42, 7))
        val outro = servidores[1].url
        tocar(activity.window.decorView, "Ajustes")
        tocar(conteudoDialogo(), "Outro servidor")
        campo(conteudoDialogo(), "http://192.168.0.10:8080").setText("ftp://127.0.0.1")
        tocar(conteudoDialogo(), "Aplicar")
        assertTrue(dialogo().isShowing)
        assertTrue("Use um endereço completo, começando com http:// ou https://." in textos(conteudoDialogo()))

        // The URL is entered with a trailing slash, yet last_server is stored without it.
        campo(conteudoDialogo(), "http://192.168.0.10:8080").setText("$outro/")
        tocar(conteudoDialogo(), "Aplicar")
        assertFalse(dialogo().isShowing)
        assertEquals(outro, prefs(activity).getString("last_server", null))
        esperar { "42 min" in tela(activity) }
        // Once switched, no value from the first server is left on screen.
        assertFalse("15 min" in tela(activity))
    }

    @Test
    fun canalAoVivoAvisaRelatoDeOutro() {
        val activity = abrir()
        // The live channel must be up before the other participant publishes.
        esperar { tela(activity).any { it.startsWith("● Ao vivo") } }
        relatoDeOutro(servidor.url)
        // The toast names the category, crossing and side of the new report.
        esperar { aviso() == "Novo relato · Fila grande · Santos ⇄ Guarujá · lado Santos" }
        tocar(activity.window.decorView, "Relatos")
        assertTrue("Fila grande" in tela(activity))
        // Só quem escreveu o relato ativo vê "Encerrar".
        tocarDescricao(activity.window.decorView, "Fila grande · Santos ⇄ Guarujá")
        // Encerrar is only offered to the report's author.
        assertFalse("Encerrar" in textos(conteudoDialogo()))
        dialogo().dismiss()

        // A queda do canal tira o "Ao vivo"; 2,5 s depois o app reconecta sozinho.
        val porta = java.net.URI(servidor.url).port
        // The port is kept so the server can be restarted on the same URL.
        servidor.close()
        esperar { tela(activity).none { it.startsWith("● Ao vivo") } }
        // Restarts with a readings file relative to the working directory, on the same port,
        // replacing the closed server in the list.
        servidores[0] = ServidorBalsas(java.io.File("stubs/servidor/leituras.json")).iniciar(porta)
        // Three seconds of looper time covers the 2.5 s reconnect delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        esperar { tela(activity).any { it.startsWith("● Ao vivo") } }
    }

    @Test
    fun chavePendenteRepetidaNaoCriaSegundoRelato() {
        val activity = abrir()
        val url = servidor.url
        // Uma tentativa anterior chegou ao servidor, mas a resposta se perdeu: a chave ficou pendente.
        val novo = NovoRelato("santos-guaruja", "A", "fila", 12, "", -23.98692, -46.29379)
        val cliente = okhttp3.OkHttpClient()
        val credenciais = org.json.JSONObject(cliente.newCall(okhttp3.Request.Builder().url("$url/v1/participants")
            .post("{}".toRequestBody()).build()).execute().body!!.string())
        val token = credenciais.getString("token")
        cliente.newCall(okhttp3.Request.Builder().url("$url/v1/reports").header("Authorization", "Bearer $token")
            .header("Idempotency-Key", "chave-1").post(novo.json().toString().toRequestBody()).build()).execute().close()
        // Pending keys are filed under the SHA-256 of the report body in lowercase hex, 64
        // characters for the 32 bytes.
        val digest = MessageDigest.getInstance("SHA-256").digest(novo.json().toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Seeds token, participant and the pending key exactly as the app would have left them
        // after the lost reply.
        prefs(activity).edit().putString("token:$url", token).putString("participant:$url", credenciais.getString("participantId"))
            .putString("pending:$url:$digest", "chave-1").commit()

        val remoto = RepositorioRemoto(prefs(activity), url)
        var publicado: Relato? = null
        // criar with the pending key lets the server replay the first creation rather than store a
        // second report.
        remoto.criar(novo, { publicado = it }, { error(it) })
        esperar { publicado != null }
        // The repository is closed once the callback has run, so nothing of it outlives the test.
        remoto.fechar()
        // Still a single report, the callback gets its id, the pending key is removed and the
        // server counts one replay.
        assertEquals(1, relatosNoServidor(url).length())
        assertEquals(relatosNoServidor(url).getJSONObject(0).getString("id"), publicado!!.id)
        assertFalse(prefs(activity).contains("pending:$url:$digest"))
        assertEquals(1, org.json.JSONObject(java.net.URL("$url/v1/system").readText()).getJSONObject("counters").getInt("idempotentReplays"))
    }

    @Test
    fun tokenRecusadoRegistraDeNovoEEncerrarDeOutroERecusado() {
        val activity = abrir()
        val url = servidor.url
        // A token the server does not know, with a made-up participant id.
        prefs(activity).edit().putString("token:$url", "vencido").putString("participant:$url", "antigo").commit()
        publicar(activity, "25")
        // The rejection clears both per-server keys and leaves the dialog open for another try.
        esperar { aviso() == "Sessão expirada. Tente de novo." }
        assertFalse(prefs(activity).contains("token:$url") || prefs(activity).contains("participant:$url"))
        // This new attempt registers again and succeeds.
        tocar(conteudoDialogo(), "Publicar")
        esperar { aviso() == "Relato publicado." }
        assertEquals(1, relatosNoServidor(url).length())

        val deOutro = relatoDeOutro(url)
        val remoto = RepositorioRemoto(prefs(activity), url)
        var erro: String? = null
        // Closing another participant's report calls the error callback with the server's message.
        remoto.encerrar(deOutro, { error("encerrou o relato de outro") }, { erro = it })
        esperar { erro != null }
        remoto.fechar()
        assertEquals("Só quem enviou o relato pode encerrá-lo.", erro)
    }
}
