/*
 * Robolectric tests for the Travessias list and its dialogs against local ServidorBalsas instances
 * fed with chosen readings: wait colors by NivelEspera, stopped crossings, notices and stale data,
 * the two-side details, the per-hour best time, and what shows when the readings file breaks or
 * the server is gone. Tests that corrupt the file build it themselves so they keep a reference to
 * it, then call coletar or tap the status line to make the app reload. The last overview is saved
 * locally, and a new activity shows it without a server.
 */
package br.com.zalrato

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import br.com.zalrato.servidor.ServidorBalsas
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TravessiasTest {
    private var servidor: ServidorBalsas? = null

    @After fun fechar() { fecharAtividades(); servidor?.close() }

    /**
     * The cast to Spanned fails if the text has no spans; the color comes from its first
     * ForegroundColorSpan.
     */
    private fun corDo(activity: MainActivity, texto: String): Int {
        val vista = vistas(activity.window.decorView).first { (it as? TextView)?.text?.toString() == texto } as TextView
        return (vista.text as Spanned).getSpans(0, texto.length, ForegroundColorSpan::class.java).first().foregroundColor
    }

    @Test
    fun listaMostraEsperasNiveisParadaEAtraso() {
        // Three crossings: one operating, one stopped with a notice, and one whose reading is 30
        // minutes old.
        servidor = servidorCom(
            leitura("santos-guaruja", 15, 35),
            leitura("bertioga-guaruja", 0, 0, operando = false, aviso = "Balsa em manutenção"),
            leitura("santos-vicente-de-carvalho", 50, 5, em = Instant.now().minus(30, ChronoUnit.MINUTES)),
        )
        val activity = iniciar(servidor!!.url).get()
        esperarDados(activity)
        val t = tela(activity)
        assertTrue(t.toString(), "15 min" in t && "35 min" in t && "50 min" in t)
        // 15 min is BAIXA, 35 min MEDIA and 50 min ALTA.
        assertEquals(Color.parseColor(NivelEspera.BAIXA.color), corDo(activity, "15 min"))
        assertEquals(Color.parseColor(NivelEspera.MEDIA.color), corDo(activity, "35 min"))
        assertEquals(Color.parseColor(NivelEspera.ALTA.color), corDo(activity, "50 min"))
        // The stopped crossing must show "Parada" exactly twice on the list.
        assertEquals(2, t.count { it == "Parada" })
        assertTrue(t.toString(), "Balsa em manutenção" in t)
        assertTrue(t.toString(), "Dado atrasado · há 30 min" in t)
    }

    @Test
    fun detalhesMostramOsDoisLadosENiveis() {
        servidor = servidorCom(leitura("santos-guaruja", 15, 35))
        val activity = iniciar(servidor!!.url).get()
        esperarDados(activity)
        // The trailing period picks the crossing card rather than a report entry.
        tocarDescricao(activity.window.decorView, "Santos ⇄ Guarujá.")
        val t = textos(conteudoDialogo())
        listOf("Santos ⇄ Guarujá", "Veículos e pedestres", "Santos", "Guarujá", "15 min", "35 min",
            "Tranquila", "Moderada", "4 embarcações em operação", "Tempo: Bom", "Melhor horário", "Relatar")
            .forEach { assertTrue("$it em $t", it in t) }
    }

    @Test
    fun melhorHorarioComLeiturasESemElas() {
        val tresHoras = Instant.now().minus(3, ChronoUnit.HOURS)
        val duasHoras = Instant.now().minus(2, ChronoUnit.HOURS)
        // Side A waits 10 then 40 minutes and side B 50 then 20, so the best hours are three hours
        // ago for Santos and two hours ago for Guarujá.
        servidor = servidorCom(leitura("santos-guaruja", 10, 50, em = tresHoras), leitura("santos-guaruja", 40, 20, em = duasHoras))
        val activity = iniciar(servidor!!.url).get()
        esperarDados(activity)
        tocarDescricao(activity.window.decorView, "Santos ⇄ Guarujá.")
        tocar(conteudoDialogo(), "Melhor horário")
        esperar { dialogo().isShowing && "Espera média por hora, últimos 7 dias" in textos(conteudoDialogo()) }
        val t = textos(conteudoDialogo())
        // Hours are taken in ServidorBalsas.FUSO, the same zone the server groups readings by.
        val hora = { i: Instant -> i.atZone(ServidorBalsas.FUSO).hour }
        assertTrue(t.toString(), "Saindo de Santos" in t && "${hora(tresHoras)}h · ~10 min" in t)
        assertTrue(t.toString(), "Saindo de Guarujá" in t && "${hora(duasHoras)}h · ~20 min" in t)

        dialogo().dismiss()
        // A crossing with no readings gives the "not enough readings" message.
        tocarDescricao(activity.window.decorView, "Bertioga ⇄ Guarujá.")
        tocar(conteudoDialogo(), "Melhor horário")
        esperar { "Ainda não há leituras suficientes. Volte mais tarde." in textos(conteudoDialogo()) }
    }

    @Test
    fun semConexaoMostraOCacheEOPainelForaDoAr() {
        // Kept as a variable so the test can overwrite the file later.
        val arquivo = java.io.File.createTempFile("leituras", ".json")
        arquivo.writeText(org.json.JSONArray(listOf(leitura("santos-guaruja", 25, 5))).toString())
        servidor = ServidorBalsas(arquivo).iniciar()
        val url = servidor!!.url
        val activity = iniciar(url).get()
        esperarDados(activity)

        // The broken file plus a new collection leaves the server without fresh panel data;
        // tapping the status line refreshes it.
        arquivo.writeText("{quebrado")
        servidor!!.coletar()
        tocar(activity.window.decorView, tela(activity).first { it.startsWith("Atualizado") || it.startsWith("● Ao vivo") })
        esperar { tela(activity).any { it.startsWith("Painel oficial fora do ar · último dado") } }

        // Set to null so @After does not close it again.
        servidor!!.close(); servidor = null
        tocar(activity.window.decorView, tela(activity).first { it.startsWith("Painel oficial") })
        esperar { tela(activity).any { it.startsWith("Sem conexão · dados de agora") } }

        // Outra abertura do app, com o servidor fora: o último panorama salvo aparece.
        val outra = iniciar(url).get()
        assertTrue(tela(outra).toString(), "25 min" in tela(outra))
    }

    @Test
    fun painelNuncaLidoDeixaOAppAguardando() {
        // Unreadable from the first collection, so the app keeps waiting on the official panel and
        // shows no reading.
        val arquivo = java.io.File.createTempFile("leituras", ".json").apply { writeText("não é json") }
        servidor = ServidorBalsas(arquivo).iniciar()
        val activity = iniciar(servidor!!.url).get()
        esperar { "Aguardando o painel oficial" in tela(activity) && "Sem leitura do painel ainda" in tela(activity) }
    }
}
