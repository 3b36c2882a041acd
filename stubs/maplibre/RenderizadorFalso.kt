// Stand-in do renderizador nativo (C++/OpenGL) do MapLibre, que não roda numa JVM de desktop. São shadows
// do Robolectric, registradas em robolectric.properties: o código Java do MapLibre (MapView, MapLibreMap,
// Style, gestos, ouvintes) continua rodando de verdade; aqui só se responde o que o lado nativo
// responderia: a superfície pronta, o estilo carregado, a câmera, uma projeção plana e as feições das
// fontes de uma camada que caem numa caixa. Nada é desenhado.
package br.com.zalrato.maplibre

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import kotlin.math.pow
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.renderer.MapRenderer
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Static
import org.robolectric.util.reflector.Reflector.reflector

/** O que o "renderizador" sabe: a fonte de cada camada e as feições de cada fonte. */
object Renderizador {
    val fonteDaCamada = mutableMapOf<String, String>()
    val feicoes = mutableMapOf<String, List<Feature>>()
}

/** A superfície GL "aparece" logo: o retorno de inicialização do MapView roda na fila principal. */
@Implements(MapRenderer::class)
class ShadowMapRenderer {
    @ForType(MapRenderer::class)
    interface Original {
        @Static @Direct
        fun create(options: MapLibreMapOptions, context: Context, initCallback: Runnable): MapRenderer
    }

    companion object {
        @JvmStatic @Implementation
        fun create(options: MapLibreMapOptions, context: Context, initCallback: Runnable): MapRenderer =
            reflector(Original::class.java).create(options, context, initCallback)
                .also { Handler(Looper.getMainLooper()).post(initCallback) }
    }
}

/** O mapa nativo: estilo, câmera e projeção plana (equirretangular, 512 px por volta no zoom 0). */
@Implements(className = "org.maplibre.android.maps.NativeMapView")
class ShadowNativeMapView {
    @RealObject private lateinit var real: Any
    private var largura = 0
    private var altura = 0
    private var camera = CameraPosition.Builder().target(LatLng(0.0, 0.0)).zoom(0.0).build()

    /** Chama, na fila principal, um dos retornos que o lado nativo daria ao Java. */
    private fun avisar(metodo: String, vararg argumentos: Any) {
        val tipos = argumentos.map { if (it is Boolean) Boolean::class.javaPrimitiveType!! else it.javaClass }.toTypedArray()
        Handler(Looper.getMainLooper()).post {
            real.javaClass.getDeclaredMethod(metodo, *tipos).apply { isAccessible = true }.invoke(real, *argumentos)
        }
    }

    /**
     * The JSON is ignored, and the style always finishes loading with none of its sources or
     * layers. MapLibre parses the style and can fail to load it.
     */
    @Implementation
    fun setStyleJson(json: String) = avisar("onDidFinishLoadingStyle")

    @Implementation
    fun resizeView(largura: Int, altura: Int) { this.largura = largura; this.altura = altura }

    /** A câmera vai direto ao destino; uma animação termina na hora, como se já tivesse acabado. */
    private fun mover(alvo: LatLng?, zoom: Double, animado: Boolean) {
        camera = CameraPosition.Builder(camera).apply {
            alvo?.let { target(it) }
            if (!zoom.isNaN() && zoom >= 0) zoom(zoom)
        }.build()
        avisar("onCameraDidChange", animado)
    }

    /**
     * Tilt, bearing and padding are dropped here and in easeTo and flyTo, so tilt and bearing
     * never change. MapLibre applies them.
     */
    @Implementation
    fun jumpTo(alvo: LatLng?, zoom: Double, inclinacao: Double, rumo: Double, margens: DoubleArray?) = mover(alvo, zoom, false)

    @Implementation
    fun easeTo(alvo: LatLng?, zoom: Double, rumo: Double, inclinacao: Double, margens: DoubleArray?, duracao: Long, facilitar: Boolean) =
        mover(alvo, zoom, true)

    @Implementation
    fun flyTo(alvo: LatLng?, zoom: Double, rumo: Double, inclinacao: Double, margens: DoubleArray?, duracao: Long) =
        mover(alvo, zoom, true)

    @Implementation
    fun getCameraPosition(): CameraPosition = camera

    /**
     * One scale on both axes, instead of MapLibre's Web Mercator, which stretches latitude away
     * from the equator: at zoom 2 this gives 512 × 4 / 360 ≈ 5.69 px per degree either way.
     */
    private fun pixelsPorGrau() = 512 * 2.0.pow(camera.zoom) / 360

    @Implementation
    fun pixelForLatLng(ponto: LatLng): PointF = PointF(
        (largura / 2 + (ponto.longitude - camera.target!!.longitude) * pixelsPorGrau()).toFloat(),
        (altura / 2 - (ponto.latitude - camera.target!!.latitude) * pixelsPorGrau()).toFloat(),
    )

    @Implementation
    fun latLngForPixel(pixel: PointF): LatLng = LatLng(
        camera.target!!.latitude - (pixel.y - altura / 2) / pixelsPorGrau(),
        camera.target!!.longitude + (pixel.x - largura / 2) / pixelsPorGrau(),
    )

    /**
     * Always empty, and so is the next method. MapLibre returns the ids of the annotations in the
     * box.
     */
    @Implementation
    fun queryPointAnnotations(caixa: RectF): LongArray = LongArray(0)

    @Implementation
    fun queryShapeAnnotations(caixa: RectF): LongArray = LongArray(0)

    /** Feições de ponto das fontes das camadas pedidas dentro da caixa, a mais perto do centro primeiro. */
    @Implementation
    fun queryRenderedFeatures(caixa: RectF, camadas: Array<String>?, filtro: Expression?): List<Feature> =
        (camadas ?: Renderizador.fonteDaCamada.keys.toTypedArray())
            .flatMap { Renderizador.feicoes[Renderizador.fonteDaCamada[it]].orEmpty() }
            .mapNotNull { f -> (f.geometry() as? Point)?.let { f to pixelForLatLng(LatLng(it.latitude(), it.longitude())) } }
            .filter { (_, p) -> caixa.contains(p.x, p.y) }
            .sortedBy { (_, p) -> (p.x - caixa.centerX()).pow(2) + (p.y - caixa.centerY()).pow(2) }
            .map { it.first }
}

/** Uma fonte GeoJSON guarda as feições que recebe, sob o seu id. */
@Implements(GeoJsonSource::class)
class ShadowGeoJsonSource {
    private var id = ""

    @Implementation
    protected fun initialize(id: String, opcoes: Any?) { this.id = id }

    @Implementation
    protected fun nativeSetFeatureCollection(colecao: FeatureCollection?) {
        Renderizador.feicoes[id] = colecao?.features().orEmpty()
    }
}

/** As camadas só dizem de que fonte leem. */
@Implements(CircleLayer::class)
class ShadowCircleLayer {
    @Implementation
    protected fun initialize(camada: String, fonte: String) { Renderizador.fonteDaCamada[camada] = fonte }
}

@Implements(LineLayer::class)
class ShadowLineLayer {
    @Implementation
    protected fun initialize(camada: String, fonte: String) { Renderizador.fonteDaCamada[camada] = fonte }
}
