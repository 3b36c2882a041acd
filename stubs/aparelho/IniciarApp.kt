// Início do app sem aparelho: o Robolectric faz aqui o papel do Android. Sobe o stand-in do servidor
// (stubs/servidor) com o arquivo de leituras, abre a MainActivity como o lançador abriria, com
// `last_server` apontando para ele, espera os dados e imprime o que a tela mostra.
// mvn -B test -Dtest=IniciarApp -Dsurefire.failIfNoSpecifiedTests=false [-Dleituras=arquivo.json]
package br.com.zalrato

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import br.com.zalrato.servidor.ServidorBalsas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IniciarApp {
    private fun textos(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun iniciar() {
        ServidorBalsas(File(System.getProperty("leituras", "stubs/servidor/leituras.json"))).iniciar().use { servidor ->
            RuntimeEnvironment.getApplication().getSharedPreferences("zalrato_private", Context.MODE_PRIVATE)
                .edit().putString("last_server", servidor.url).commit()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val raiz = activity.window.decorView
            val fim = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < fim && textos(raiz).none { it.startsWith("Atualizado") || it.startsWith("● Ao vivo") || it.startsWith("Sem conexão") }) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
            }
            println("Servidor: ${servidor.url}")
            println(textos(raiz).take(2).joinToString(" — "))
            fun cartoes(v: View): List<View> = if (v is LinearLayout && v.isClickable && v.contentDescription != null) listOf(v)
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { cartoes(g.getChildAt(it)) } } ?: emptyList()
            cartoes(raiz).filter { it.contentDescription.contains("⇄") }.forEach { println("  " + textos(it).joinToString(" | ")) }
        }
    }
}
