// Início do app sem aparelho: o Robolectric faz aqui o papel do Android. Sobe o stand-in do servidor
// (stubs/servidor) com o arquivo de leituras, abre a MainActivity como o lançador abriria, com
// `last_server` apontando para ele, espera os dados e imprime o que a tela mostra.
// mvn -B test -Dtest=IniciarApp -Dsurefire.failIfNoSpecifiedTests=false [-Dleituras=arquivo.json]
package br.com.zalrato

import android.widget.LinearLayout
import br.com.zalrato.servidor.ServidorBalsas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IniciarApp {
    @Test
    fun iniciar() {
        ServidorBalsas(File(System.getProperty("leituras", "stubs/servidor/leituras.json"))).iniciar().use { servidor ->
            val activity = iniciar(servidor.url).get()
            val raiz = activity.window.decorView
            // Sem resposta em 15 s, imprime mesmo assim o que a tela mostra.
            runCatching { esperar(15_000) { textos(raiz).any { it.startsWith("Atualizado") || it.startsWith("● Ao vivo") || it.startsWith("Sem conexão") } } }
            println("Servidor: ${servidor.url}")
            println(textos(raiz).take(2).joinToString(" — "))
            vistas(raiz).filter { it is LinearLayout && it.isClickable && it.contentDescription?.contains("⇄") == true }
                .forEach { println("  " + textos(it).joinToString(" | ")) }
        }
    }
}
