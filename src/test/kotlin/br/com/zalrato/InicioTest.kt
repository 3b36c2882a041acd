/*
 * Opens MainActivity with no ServidorBalsas started and checks the header, the five tab labels and
 * every crossing name from the built-in catalog.
 */
package br.com.zalrato

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @org.junit.After fun fechar() = fecharAtividades()

    @Test
    fun abreComCabecalhoAbasECatalogo() {
        // Nothing answers at this address, so the screen shows only the catalog built into the
        // app.
        val activity = iniciar("http://127.0.0.1:9").get()
        val t = tela(activity)
        assertTrue(t.toString(), "Balsas agora" in t)
        listOf("Travessias", "Mapa", "Relatos", "Bastidores", "+").forEach { assertTrue(it, it in t) }
        catalogoTravessias.forEach { assertTrue(it.nome, it.nome in t) }
    }
}
