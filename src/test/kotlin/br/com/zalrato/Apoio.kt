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

/** Grava `last_server` e abre a MainActivity como o lançador abriria. */
fun iniciar(servidor: String): ActivityController<MainActivity> {
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("zalrato_private", Context.MODE_PRIVATE)
        .edit().putString("last_server", servidor).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Roda a fila principal até a condição valer, por no máximo [ms] milissegundos. */
fun esperar(ms: Long = 10_000, condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicao()) return
        check(System.currentTimeMillis() < fim) { "condição não chegou em $ms ms" }
        Thread.sleep(20)
    }
}

/** As vistas visíveis sob [raiz], em ordem de desenho. */
fun vistas(raiz: View): List<View> =
    if (raiz.visibility != View.VISIBLE) emptyList()
    else listOf(raiz) + ((raiz as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

fun textos(raiz: View): List<String> = vistas(raiz).mapNotNull { (it as? TextView)?.text?.toString() }

fun tela(activity: MainActivity): List<String> = textos(activity.window.decorView)

/** Toca a vista visível cujo texto ou descrição é [rotulo]. */
fun tocar(raiz: View, rotulo: String) {
    val alvo = vistas(raiz).firstOrNull {
        (it as? TextView)?.text?.toString() == rotulo || it.contentDescription?.toString() == rotulo
    } ?: error("sem \"$rotulo\" em ${textos(raiz)}")
    alvo.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun dialogo(): Dialog = ShadowDialog.getLatestDialog()
fun conteudoDialogo(): View = dialogo().window!!.decorView
fun aviso(): String? = ShadowToast.getTextOfLatestToast()?.toString()
