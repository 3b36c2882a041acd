// Início do app sem aparelho: o Robolectric faz aqui o papel do Android. Sobe o stand-in do servidor
// (stubs/servidor) com o arquivo de leituras, abre a MainActivity como o lançador abriria, com
// `last_server` apontando para ele, espera os dados e imprime o que a tela mostra.
// mvn -B test -Dtest=IniciarApp -Dsurefire.failIfNoSpecifiedTests=false [-Dleituras=arquivo.json]
package br.com.zalrato

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import br.com.zalrato.servidor.ServidorBalsas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IniciarApp {
    @Test
    fun iniciar() {
        ServidorBalsas(File(System.getProperty("leituras", "stubs/servidor/leituras.json"))).iniciar().use { servidor ->
            val activity = iniciar(servidor.url).get()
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
