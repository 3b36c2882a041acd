/*
 * Robolectric tests for the Mapa tab: they read feature colors from Renderizador.feicoes, tap
 * markers and hold long presses at screen points projected from coordinates, publish reports from
 * the map, and drive "Minha posição" through permission denial, disabled providers, recent and
 * stale fixes, and a timeout. abrirMapa waits for the MapView and its MapLibreMap before any tap,
 * since projection and camera come from that map. Touches are dispatched by hand and the main
 * looper is advanced so the gesture handlers run.
 */
package br.com.zalrato

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import br.com.zalrato.maplibre.Renderizador
import br.com.zalrato.servidor.ServidorBalsas
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapaTest {
    private var servidor: ServidorBalsas? = null

    @After fun fechar() { fecharAtividades(); servidor?.close() }

    private fun abrirMapa(activity: MainActivity): Pair<MapView, MapLibreMap> {
        tocar(activity.window.decorView, "Mapa")
        // The placeholder text goes away once the map view has been added.
        esperar { "Carregando mapa…" !in tela(activity) }
        val vista = vistas(activity.window.decorView).filterIsInstance<MapView>().single()
        var mapa: MapLibreMap? = null
        // The callback may run later; the wait below blocks until it has handed over the map.
        vista.getMapAsync { mapa = it }
        esperar { mapa != null }
        return vista to mapa!!
    }

    private fun toque(vista: MapView, mapa: MapLibreMap, ponto: LatLng, longo: Boolean = false) {
        // Projects the geographic point to screen pixels, so the touch lands on whatever is drawn
        // there.
        val p = mapa.projection.toScreenLocation(ponto)
        val t = SystemClock.uptimeMillis()
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        // Holds the press for 800 ms of looper time between DOWN and UP, long enough to count as a
        // long press.
        if (longo) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        vista.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0))
        // Lets the gesture's posted work run, such as opening a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun marcadoresRotasToquesEToqueLongo() {
        // Santos ⇄ Guarujá waits 15 and 35 minutes; Bertioga ⇄ Guarujá is not operating.
        servidor = servidorCom(leitura("santos-guaruja", 15, 35), leitura("bertioga-guaruja", 0, 0, operando = false))
        val url = servidor!!.url
        // The weather report lands at relatoDeOutro's fixed coordinates, which the first tap below
        // targets.
        val idRelato = relatoDeOutro(url, "santos-guaruja", "clima", 10)
        val activity = iniciar(url).get()
        esperarDados(activity)
        val (vista, mapa) = abrirMapa(activity)

        // Maps each point feature's "id" property to its "color".
        val cores = Renderizador.feicoes["ferry-points"]!!.associate { it.getStringProperty("id") to it.getStringProperty("color") }
        // 15 min shows as BAIXA, 35 min as MEDIA, and the crossing that is not operating as
        // FECHADA on side A.
        assertEquals(NivelEspera.BAIXA.color, cores["terminal:santos-guaruja:A"])
        assertEquals(NivelEspera.MEDIA.color, cores["terminal:santos-guaruja:B"])
        assertEquals(NivelEspera.FECHADA.color, cores["terminal:bertioga-guaruja:A"])
        // A report point takes the color of its category.
        assertEquals(infoCategoria("clima").color, cores["report:$idRelato"])
        // Route colors in feature order: the first two share one color and the third has another.
        assertEquals(listOf("#0B7A8A", "#0B7A8A", "#DC2626"), Renderizador.feicoes["ferry-routes"]!!.map { it.getStringProperty("color") })

        // Tapping the report's point opens its dialog with the category label.
        toque(vista, mapa, LatLng(-23.98, -46.29))
        assertTrue(textos(conteudoDialogo()).toString(), "Neblina ou mar agitado" in textos(conteudoDialogo()))
        dialogo().dismiss()

        // pontoB of the first catalog crossing; the dialog it opens names Santos ⇄ Guarujá.
        val guaruja = catalogoTravessias[0].pontoB
        toque(vista, mapa, LatLng(guaruja.latitude, guaruja.longitude))
        assertTrue("Melhor horário" in textos(conteudoDialogo()) && "Santos ⇄ Guarujá" in textos(conteudoDialogo()))
        dialogo().dismiss()

        val escolhido = LatLng(-23.95, -46.25)
        // A long press opens the report dialog already set to the pressed point.
        toque(vista, mapa, escolhido, longo = true)
        assertTrue("📍 Ponto escolhido no mapa" in textos(conteudoDialogo()))
        tocar(conteudoDialogo(), "Publicar")
        esperar { aviso() == "Relato publicado." }
        // Index 0 is the report just published; its coordinates match the pressed point to within
        // 1e-3 degrees.
        val publicado = relatosNoServidor(url).getJSONObject(0)
        assertEquals(escolhido.latitude, publicado.getDouble("latitude"), 1e-3)
        assertEquals(escolhido.longitude, publicado.getDouble("longitude"), 1e-3)

        tocar(activity.window.decorView, "Mapa")
        // Reporting from the map tab without a chosen point uses the camera's center.
        tocar(activity.window.decorView, "Relatar fila ou problema")
        tocar(conteudoDialogo(), "Publicar")
        // Two "Seu relato" entries show once both of this user's reports are listed.
        esperar { tela(activity).count { it == "Seu relato" } == 2 }
        val centro = mapa.cameraPosition.target!!
        // The center is stored exactly, so the tolerance is 1e-9.
        assertEquals(centro.latitude, relatosNoServidor(url).getJSONObject(0).getDouble("latitude"), 1e-9)

        // "Ver no mapa" leva a câmera até o relato.
        tocarDescricao(activity.window.decorView, "Neblina ou mar agitado")
        tocar(conteudoDialogo(), "Ver no mapa")
        assertEquals(-23.98, mapa.cameraPosition.target!!.latitude, 1e-9)
    }

    /**
     * Ages the fix on both clocks; with idadeMs = 100_000 the fix is 100 s old and
     * elapsedRealtimeNanos is 100_000_000_000 earlier.
     */
    private fun fixo(lat: Double, lng: Double, idadeMs: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis() - idadeMs
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - idadeMs * 1_000_000
    }

    @Test
    fun minhaPosicaoPedePermissaoEFocaOMapa() {
        servidor = servidorCom()
        val activity = iniciar(servidor!!.url).get()
        val (_, mapa) = abrirMapa(activity)
        val gps = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val permissoes = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

        tocar(activity.window.decorView, "Minha posição")
        // The first tap has no permission, so the app requests it with code 41; the test answers
        // by hand with both permissions denied.
        assertEquals(41, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(41, permissoes, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Sem problema: escolha o ponto no mapa.", aviso())

        // Permissions granted but every provider off gives the "turn on location" toast.
        shadowOf(activity.application).grantPermissions(*permissoes)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        tocar(activity.window.decorView, "Minha posição")
        assertEquals("Ative a localização ou escolha um ponto no mapa.", aviso())

        // Um fixo de até 2 minutos serve; um mais velho faz esperar por outro.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A fix 100 s old counts as recent, and the camera goes straight to it.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fixo(-23.96, -46.33, idadeMs = 100_000))
        tocar(activity.window.decorView, "Minha posição")
        assertEquals(LatLng(-23.96, -46.33), mapa.cameraPosition.target)

        // A fix 200 s old is too old: the app waits, and the fresh fix sent by simulateLocation
        // moves the camera.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fixo(-23.90, -46.20, idadeMs = 200_000))
        tocar(activity.window.decorView, "Minha posição")
        assertEquals("Buscando sua posição…", aviso())
        gps.simulateLocation(fixo(-23.91, -46.21))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LatLng(-23.91, -46.21), mapa.cameraPosition.target)

        // Same stale fix with no update after it; after 11 s of looper time the app gives up with
        // "Posição indisponível."
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fixo(-23.90, -46.20, idadeMs = 200_000))
        tocar(activity.window.decorView, "Minha posição")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals("Posição indisponível.", aviso())
    }
}
