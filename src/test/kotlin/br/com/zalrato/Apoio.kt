/*
 * Test helpers shared by the Robolectric suites: they seed the saved server address and open
 * MainActivity, walk the visible view tree to read texts and tap views by text or description, and
 * start a local ServidorBalsas fed by a JSON file of readings. Activities opened by iniciar are
 * kept in abertas until fecharAtividades tears them down, so each test must call fecharAtividades
 * in its @After. Network work finishes on other threads, so tests poll with esperar, which keeps
 * draining the main looper until a condition holds.
 */
package br.com.zalrato

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every controller built by iniciar, in opening order, so that fecharAtividades can pause, stop
 * and destroy them after the test.
 */
private val abertas = mutableListOf<ActivityController<MainActivity>>()

/** Grava `last_server` e abre a MainActivity como o lançador abriria. */
fun iniciar(servidor: String): ActivityController<MainActivity> {
    // commit() writes synchronously, so the address is already stored when MainActivity is created
    // on the next line.
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("zalrato_private", Context.MODE_PRIVATE)
        .edit().putString("last_server", servidor).commit()
    // setup() runs the activity through create, start, resume and visible, so the returned
    // controller's activity already shows its first screen.
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { abertas += it }
}

/** Fecha as atividades do teste, para que nenhuma resposta atrasada chegue ao teste seguinte. */
fun fecharAtividades() {
    // runCatching keeps one failing teardown from skipping the others; controllers already
    // destroyed are simply tried again.
    abertas.forEach { runCatching { it.pause().stop().destroy() } }
    abertas.clear()
}

/** Roda a fila principal até a condição valer, por no máximo [ms] milissegundos. */
fun esperar(ms: Long = 20_000, condicao: () -> Boolean) {
    // Deadline on the wall clock: the sleeps below cover real time spent by server and network
    // threads, not the looper's virtual time.
    val fim = System.currentTimeMillis() + ms
    while (true) {
        // Runs everything already queued on the main looper, such as callbacks posted from network
        // threads, before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condicao()) return
        // Fails the test with an IllegalStateException once the deadline passes without the
        // condition holding.
        check(System.currentTimeMillis() < fim) { "condição não chegou em $ms ms" }
        // Gives background threads real time to make progress between polls.
        Thread.sleep(20)
    }
}

/** As vistas visíveis sob [raiz], em ordem de desenho. */
fun vistas(raiz: View): List<View> =
    if (raiz.visibility != View.VISIBLE) emptyList()
    else listOf(raiz) + ((raiz as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

/**
 * Only TextViews count; a visible view with no text, or that is not a TextView, adds nothing.
 */
fun textos(raiz: View): List<String> = vistas(raiz).mapNotNull { (it as? TextView)?.text?.toString() }

/**
 * Starting from the window's decor view also reaches the toolbar and the tabs, not just the
 * content area.
 */
fun tela(activity: MainActivity): List<String> = textos(activity.window.decorView)

/** Toca a vista visível cujo texto ou descrição é [rotulo]. */
fun tocar(raiz: View, rotulo: String) {
    // Takes the first match in the same pre-order as vistas, so a parent whose text matches wins
    // over its children; the error lists the texts on screen for diagnosis.
    val alvo = vistas(raiz).firstOrNull {
        (it as? TextView)?.text?.toString() == rotulo || it.contentDescription?.toString() == rotulo
    } ?: error("sem \"$rotulo\" em ${textos(raiz)}")
    alvo.performClick()
    // Runs the work the click posted, so the caller sees the screen after the tap.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The most recently shown dialog, even if it has since been dismissed; tests check isShowing
 * themselves.
 */
fun dialogo(): Dialog = ShadowDialog.getLatestDialog()
fun conteudoDialogo(): View = dialogo().window!!.decorView
fun aviso(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Uma linha do arquivo de leituras que o coletor do stand-in lê. */
fun leitura(
    travessia: String, a: Int, b: Int, em: java.time.Instant = java.time.Instant.now(),
    operando: Boolean = true, aviso: String? = null,
): org.json.JSONObject = org.json.JSONObject()
    .put("crossingId", travessia).put("waitA", a).put("waitB", b).put("boats", if (operando) 4 else 0)
    .put("operating", operando).put("weatherA", "Bom").put("weatherB", "Bom").put("period", "Diurno")
    .put("notice", aviso ?: org.json.JSONObject.NULL).put("collectedAt", em.toString())

/** Sobe o stand-in do servidor numa porta livre de 127.0.0.1 com as leituras dadas. */
fun servidorCom(vararg leituras: org.json.JSONObject): br.com.zalrato.servidor.ServidorBalsas {
    // Temporary file removed when the JVM exits; the server reads its readings from it.
    val arquivo = java.io.File.createTempFile("leituras", ".json").apply { deleteOnExit() }
    // An empty vararg writes "[]", giving a server with no readings at all.
    arquivo.writeText(org.json.JSONArray(leituras.toList()).toString())
    // iniciar with no port lets the server choose a free port, which the tests read back from its
    // url.
    return br.com.zalrato.servidor.ServidorBalsas(arquivo).iniciar()
}

/** Espera o status sair do catálogo embutido: os dados do servidor chegaram. */
fun esperarDados(activity: MainActivity) =
    esperar { tela(activity).any { it.startsWith("Atualizado") || it.startsWith("● Ao vivo") } }

/** Toca o cartão (ou marcador de lista) cuja descrição começa por [inicio]. */
fun tocarDescricao(raiz: View, inicio: String) {
    (vistas(raiz).firstOrNull { it.isClickable && it.contentDescription?.startsWith(inicio) == true }
        ?: error("sem vista \"$inicio\"")).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** O campo de texto visível com a dica [dica]. */
fun campo(raiz: View, dica: String): android.widget.EditText =
    vistas(raiz).filterIsInstance<android.widget.EditText>().first { it.hint?.toString() == dica }

/** Outro participante publica um relato direto no servidor, como outro celular faria. */
fun relatoDeOutro(url: String, travessia: String = "santos-guaruja", categoria: String = "fila", minutos: Int = 30): String {
    // A fresh client separate from the app's, so the report comes from another participant with
    // its own token.
    val cliente = okhttp3.OkHttpClient()
    val json = "application/json".toMediaType()
    // Returns the response body as JSON; use closes the response, and Authorization is only sent
    // when a token is given.
    fun post(caminho: String, corpo: String, token: String? = null) = cliente.newCall(okhttp3.Request.Builder()
        .url(url + caminho).post(corpo.toRequestBody(json))
        .apply { token?.let { header("Authorization", "Bearer $it") } }.build()).execute().use { org.json.JSONObject(it.body!!.string()) }
    // Registers a new participant with an empty body; the returned token signs the report below.
    val token = post("/v1/participants", "{}").getString("token")
    // Always publishes on side "A" at the same coordinates, which MapaTest taps on; returns the id
    // from the "report" object of the response.
    return post("/v1/reports", NovoRelato(travessia, "A", categoria, minutos, "", -23.98, -46.29).json().toString(), token)
        .getJSONObject("report").getString("id")
}

/**
 * Fetches GET /v1/reports anew on every call and returns its "reports" array.
 */
fun relatosNoServidor(url: String) =
    org.json.JSONObject(java.net.URL("$url/v1/reports").readText()).getJSONArray("reports")
