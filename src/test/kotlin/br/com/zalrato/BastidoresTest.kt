/*
 * Robolectric tests for the Bastidores tab, run against a local ServidorBalsas: they check the
 * DiagramaRede health and phone labels, the timeline, metric cards and concept dialogs, and the
 * guided animation of an event's path. Robolectric draws no frames, so passar advances the main
 * looper's clock and draws the diagram onto a bitmap itself. Many waits have the form `condition
 * || run { passar(...); false }`, so every failed poll also moves the animation forward. The
 * server is kept in a field so @After can close it after the activities are gone.
 */
package br.com.zalrato

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import br.com.zalrato.servidor.ServidorBalsas
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BastidoresTest {
    private var servidor: ServidorBalsas? = null

    /**
     * Activities go first, so nothing still polling hits a server that is already closed.
     */
    @After fun fechar() { fecharAtividades(); servidor?.close() }

    /**
     * single() fails if the screen shows no diagram or more than one.
     */
    private fun diagrama(activity: MainActivity) = vistas(activity.window.decorView).filterIsInstance<DiagramaRede>().single()

    /** O Robolectric não desenha quadros: o teste faz a tela, passando o tempo e desenhando o diagrama. */
    private fun passar(activity: MainActivity, ms: Long) {
        // idleFor moves virtual time forward, so delayed steps posted by the animation fire as if
        // ms had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        val d = diagrama(activity)
        // createBitmap rejects a zero width or height, so the diagram has to be laid out before
        // passar is called.
        d.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(d.width, d.height, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    private fun tocarQuadro(d: DiagramaRede, x: Float, y: Float) {
        // Coordinates are given on a scale 340 units wide and converted to pixels; with a width of
        // 680, escala is 2 and (200, 338) lands at (400, 676).
        val escala = d.width / 340f
        val t = SystemClock.uptimeMillis()
        // DOWN and UP at the same point 50 ms apart are delivered as a tap.
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * escala, y * escala, 0))
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x * escala, y * escala, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mostraProcessosCelularesMetricasELinhaDoTempo() {
        // One reading is enough for the server to have data to serve.
        servidor = servidorCom(leitura("santos-guaruja", 15, 35))
        val url = servidor!!.url
        val activity = iniciar(url).get()
        tocar(activity.window.decorView, "Bastidores")
        // Shown straight after the tab opens, before the first system state arrives.
        assertTrue("Conectando ao servidor…" in tela(activity))
        esperar { tela(activity).any { it.contains("réplica api-1") } }
        val d = diagrama(activity)
        // Expected health per diagram key on a fresh server; api2 stays DESCONHECIDA while the
        // others are NO_AR.
        assertEquals(DiagramaRede.Saude.NO_AR, d.saude["api1"])
        assertEquals(DiagramaRede.Saude.DESCONHECIDA, d.saude["api2"])
        assertEquals(DiagramaRede.Saude.NO_AR, d.saude["wk"])
        assertEquals(DiagramaRede.Saude.NO_AR, d.saude["semil"])
        assertEquals("Você", d.rotulosCelulares["cel1"])
        assertTrue(tela(activity).toString(), "Nenhum evento ainda. Publique um relato e volte aqui." in tela(activity))

        // Outro celular no canal ao vivo da mesma réplica.
        val outro = okhttp3.OkHttpClient().newWebSocket(okhttp3.Request.Builder().url("$url/v1/events").build(), object : okhttp3.WebSocketListener() {})
        publicarRelato(activity)
        // Waits until the outbox is empty, so the event is already published when the tab reloads.
        esperarWorker(url)
        // Tapping the tab again makes it fetch the system state again.
        tocar(activity.window.decorView, "Bastidores")
        // Parsed as (published and "Você +1") || run { ... }; each miss advances 500 ms and
        // redraws before the next poll.
        esperar { tela(activity).any { it.startsWith("Relato publicado · há") } && d.rotulosCelulares["cel1"] == "Você +1" || run { passar(activity, 500); false } }
        val t = tela(activity)
        listOf("Celular → Nginx → api-1", "api-1 → banco + outbox", "Outbox → worker", "Worker → RabbitMQ", "RabbitMQ → api-1",
            "Réplicas → celulares", "Do banco até os celulares").forEach { assertTrue("$it em $t", it in t) }
        // At least one latency label made only of digits and " ms", such as "120 ms".
        assertTrue(t.toString(), t.any { it.matches(Regex("\\d+ ms")) })
        // Each metric's value is the text just before its caption in draw order: 1 event in the
        // last hour, 0 waiting in the outbox, 0 replays ignored.
        assertEquals(listOf("1", "0", "0"), listOf("eventos na última hora", "esperando na outbox", "reenvios ignorados").map { t[t.indexOf(it) - 1] })
        outro.cancel()

        // O cartão da métrica abre o conceito por trás do número.
        (vistas(activity.window.decorView).first { (it as? android.widget.TextView)?.text == "esperando na outbox" }.parent as android.view.View).performClick()
        // The dialog shows the same text as the "Outbox" entry of explicacoesConceitos.
        assertEquals(explicacoesConceitos["Outbox"], textos(conteudoDialogo()).first { it.startsWith("O evento") })
        dialogo().dismiss()
        tocar(activity.window.decorView, "Idempotência")
        assertTrue("Reenvios ignorados até agora: 0" in textos(conteudoDialogo()))
        dialogo().dismiss()
        // These scaled coordinates hit the worker node; its dialog reports a live worker with the
        // age of its last signal.
        tocarQuadro(d, 200f, 338f)
        val worker = textos(conteudoDialogo())
        assertTrue(worker.toString(), "Worker" in worker && worker.any { it.startsWith("● Vivo · último sinal há") })
    }

    /** Abre a aba Bastidores contra um stand-in sem leituras e espera o primeiro estado. */
    private fun abrirBastidores(): MainActivity {
        // No readings: these tests only need the system state, not crossing data.
        servidor = servidorCom()
        val activity = iniciar(servidor!!.url).get()
        tocar(activity.window.decorView, "Bastidores")
        esperar { tela(activity).any { it.contains("réplica api-1") } }
        return activity
    }

    /**
     * Picks the first heading that names the current scene; first() fails if none is on screen.
     */
    private fun etiqueta(activity: MainActivity) = tela(activity).first { it.startsWith("PASSO") || it == "COMO LER O DESENHO" || it == "RECUPERAÇÃO" }

    @Test
    fun assistirAnimaOExemploEUmEventoNovoAnimaSozinho() {
        val activity = abrirBastidores()
        tocar(activity.window.decorView, "▶  Assistir")
        assertTrue("Exemplo · relato publicado" in tela(activity))
        // Expected steps come from the same functions the app uses, so the loop follows the
        // example whatever its length.
        val passos = passosDoRastro(rastroExemplo())
        passos.forEachIndexed { i, passo ->
            esperar { etiqueta(activity) == "PASSO ${i + 1} DE ${passos.size}" && passo.legenda in tela(activity) || run { passar(activity, 100); false } }
        }

        // Outro celular publica com a aba aberta; o relógio do app só anda depois que o worker publicou.
        val url = servidor!!.url
        // A report from another participant while the tab is open produces a real event, which the
        // page animates on its own.
        relatoDeOutro(url)
        esperarWorker(url)
        val primeiro = "Um celular enviou um relato por HTTPS. O Nginx, que reparte os acessos, o entregou à api-1."
        // The new event restarts the animation at the first of six steps.
        esperar { (etiqueta(activity) == "PASSO 1 DE 6" && primeiro in tela(activity)) || run { passar(activity, 200); false } }
        assertTrue(tela(activity).any { it.startsWith("Relato publicado · há") })
    }

    @Test
    fun eventoQueEsperouNaOutboxAnimaComoRecuperacao() {
        // No ServidorBalsas is started here; the page below gets its state from the test.
        val activity = iniciar("http://127.0.0.1:9").get()
        // Builds the page directly and makes it the whole content, so only this page is on screen.
        val pagina = PaginaBastidores(activity, Ui(activity))
        activity.setContentView(pagina.view)
        // Created 20 seconds ago; publication is set 15 seconds after that further down.
        val criado = java.time.Instant.now().minusSeconds(20)
        // No publication time and no deliveries: the event is still in the outbox.
        val parado = RastroEvento("e1", "report.created", "api-1", "santos-guaruja", criado.toString(), null, emptyList())
        var estado = EstadoSistema("api-1", emptyList(), false, 1, 0, 0, 0, listOf(parado))
        // fonte answers at once with whatever estado holds at that moment, so reassigning estado
        // below changes what the next poll returns.
        pagina.fonte = { ok, _ -> ok(estado) }
        pagina.show()
        esperar { "Aguardando o RabbitMQ" in tela(activity) && "O caminho de um evento" in tela(activity) }

        // The same event, now published and delivered to api-1 15 seconds after it was created.
        val publicado = parado.copy(publicadoEm = criado.plusSeconds(15).toString(),
            entregas = listOf(Entrega("api-1", 2, criado.plusSeconds(15).toString())))
        // With the broker back, nothing pending and the event published, the page shows the
        // recovery scene first.
        estado = estado.copy(brokerNoAr = true, pendentes = 0, eventos = listOf(publicado))
        esperar { etiqueta(activity) == "RECUPERAÇÃO" || run { passar(activity, 250); false } }
        assertTrue("O broker voltou: o worker publica o evento que estava guardado na outbox." in tela(activity))
        // After the recovery scene the animation continues from step 4 of 6.
        esperar { etiqueta(activity) == "PASSO 4 DE 6" || run { passar(activity, 250); false } }
        pagina.hide()
    }

    @Test
    fun passoAPassoAndaVoltaEConclui() {
        val activity = abrirBastidores()
        // A aula começa com o "Assistir" entre dois passos: o passo seguinte que ele agendou não vem.
        tocar(activity.window.decorView, "▶  Assistir")
        // 900 ms leaves "Assistir" between two steps, with the next one already scheduled.
        passar(activity, 900)
        tocar(activity.window.decorView, "Passo a passo")
        // Another 600 ms must not move the step-by-step view off step 1.
        passar(activity, 600)
        assertEquals("PASSO 1 DE 6", etiqueta(activity))
        tocar(activity.window.decorView, "Voltar")
        // Voltar on the first step keeps it on step 1.
        assertEquals("PASSO 1 DE 6", etiqueta(activity))
        // Five taps on Próximo go from step 1 to step 6.
        repeat(5) { tocar(activity.window.decorView, "Próximo") }
        assertEquals("PASSO 6 DE 6", etiqueta(activity))
        // On the last step Próximo is replaced by Concluir.
        assertTrue("Concluir" in tela(activity) && "Próximo" !in tela(activity))
        tocar(activity.window.decorView, "Voltar")
        assertEquals("PASSO 5 DE 6", etiqueta(activity))
        tocar(activity.window.decorView, "Próximo")
        tocar(activity.window.decorView, "Concluir")
        // Concluir returns to the introduction, with both ways to start again on screen.
        assertEquals("COMO LER O DESENHO", etiqueta(activity))
        assertTrue("▶  Assistir" in tela(activity) && "Passo a passo" in tela(activity))
    }

    /** Espera o worker do stand-in publicar o que está na outbox. */
    private fun esperarWorker(url: String) =
        esperar { org.json.JSONObject(java.net.URL("$url/v1/system").readText()).getJSONObject("outbox").getInt("pending") == 0 }

    private fun publicarRelato(activity: MainActivity) {
        // Publishes from the Travessias tab, keeping the dialog's default values.
        tocar(activity.window.decorView, "Travessias")
        tocar(activity.window.decorView, "Relatar fila ou problema")
        tocar(conteudoDialogo(), "Publicar")
        // Waits for the success toast, which shows once the server has accepted the report.
        esperar { aviso() == "Relato publicado." }
    }
}
