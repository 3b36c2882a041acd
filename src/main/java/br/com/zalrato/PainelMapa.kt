/*
 * Embeds a MapLibre map in a frame layout that draws route lines and circle markers, with a
 * loading or error notice and a locate button on top. The constructor creates the MapView, then
 * loads an inline style asynchronously and only then creates the two GeoJSON sources and their
 * layers. atualizar stores marker and route lists, and desenharMarcadores pushes them into
 * whichever sources already exist, so data given early is drawn once the style callback runs.
 * Taps, long presses and the locate button report through the three constructor callbacks, and the
 * host must forward its lifecycle events to the wrappers at the end.
 */
package br.com.zalrato

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class PainelMapa(
    context: Context,
    estadoSalvo: Bundle?,
    private val aoTocarMarcador: (String) -> Unit,
    private val aoEscolherPonto: (Double, Double) -> Unit,
    private val aoLocalizar: () -> Unit,
) : FrameLayout(context) {
    /**
     * Null until getMapAsync delivers the map; centro falls back to the initial constants and
     * focar does nothing while it is null.
     */
    private var mapa: MapLibreMap? = null
    /**
     * Both sources are created inside the style callback, so they stay null until the style loads
     * and desenharMarcadores skips them until then.
     */
    private var fonte: GeoJsonSource? = null
    private var fonteRotas: GeoJsonSource? = null
    /**
     * Last data passed to atualizar, kept so it can be redrawn once the sources exist.
     */
    private var itens: List<MarcadorMapa> = emptyList()
    private var rotas: List<RotaMapa> = emptyList()
    private val ui = Ui(context)
    private val aviso = ui.text("Carregando mapa…", 13f, Paleta.tinta)
    private val vistaMapa: MapView

    init {
        setBackgroundColor(Color.parseColor("#E8EEF2"))
        // MapLibre must be initialised before the MapView is created
        MapLibre.getInstance(context)
        vistaMapa = MapView(context)
        addView(vistaMapa, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Forwards the saved state to the map view; the later lifecycle events reach it through
        // the wrappers at the end of the class.
        vistaMapa.onCreate(estadoSalvo)
        aviso.background = ui.arredondado(Color.WHITE, 12)
        aviso.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
        addView(
            aviso,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                setMargins(dp(context, 10), dp(context, 10), dp(context, 10), 0)
            },
        )
        val localizar = ui.text("◎", 28f, Paleta.tinta).apply {
            gravity = Gravity.CENTER
            background = ui.arredondado(Color.WHITE, 24)
            elevation = dp(context, 3).toFloat()
            contentDescription = "Minha posição"
            isClickable = true
            setOnClickListener { aoLocalizar() }
        }
        addView(
            localizar,
            LayoutParams(dp(context, 48), dp(context, 48), Gravity.TOP or Gravity.END).apply {
                setMargins(0, dp(context, 12), dp(context, 12), 0)
            },
        )
        // If loading fails, the notice that the style callback hides is shown again with an
        // offline message.
        vistaMapa.addOnDidFailLoadingMapListener { _ ->
            aviso.visibility = VISIBLE
            aviso.text = "Mapa indisponível sem internet"
        }
        vistaMapa.getMapAsync { carregado ->
            mapa = carregado
            carregado.uiSettings.isCompassEnabled = false
            carregado.uiSettings.isLogoEnabled = false
            carregado.uiSettings.isAttributionEnabled = true
            carregado.cameraPosition = CameraPosition.Builder()
                .target(LatLng(LAT_INICIAL, LNG_INICIAL))
                .zoom(10.4)
                .build()
            // The routes source and layer are added before the markers, so circles are drawn on
            // top of the lines.
            carregado.setStyle(Style.Builder().fromJson(ESTILO)) { style ->
                fonteRotas = GeoJsonSource("ferry-routes", FeatureCollection.fromFeatures(emptyList()))
                style.addSource(fonteRotas!!)
                style.addLayer(
                    LineLayer("ferry-lines", "ferry-routes").withProperties(
                        PropertyFactory.lineColor(Expression.toColor(Expression.get("color"))),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineWidth(
                            Expression.interpolate(
                                Expression.linear(),
                                Expression.zoom(),
                                Expression.stop(9, 2.5f),
                                Expression.stop(15, 6.0f),
                            ),
                        ),
                    ),
                )
                fonte = GeoJsonSource("ferry-points", FeatureCollection.fromFeatures(emptyList()))
                style.addSource(fonte!!)
                // Radius comes from each feature's radius property and is scaled to 45% at zoom 9,
                // so a terminal's 14 becomes 6.3 at zoom 9, 10.15 at zoom 12 and 14 at zoom 15.
                val raio = Expression.toNumber(Expression.get("radius"))
                style.addLayer(
                    CircleLayer("ferry-markers", "ferry-points").withProperties(
                        PropertyFactory.circleRadius(
                            Expression.interpolate(
                                Expression.linear(),
                                Expression.zoom(),
                                Expression.stop(9, Expression.product(Expression.literal(0.45f), raio)),
                                Expression.stop(15, raio),
                            ),
                        ),
                        PropertyFactory.circleColor(Expression.toColor(Expression.get("color"))),
                        PropertyFactory.circleStrokeColor(Color.WHITE),
                        PropertyFactory.circleStrokeWidth(2.5f),
                    ),
                )
                aviso.visibility = GONE
                // Bounds cover both end points of every crossing in the catalogue, so all of them
                // are framed on first load.
                val limites = LatLngBounds.Builder()
                    .includes(catalogoTravessias.flatMap { listOf(it.pontoA, it.pontoB) }.map { LatLng(it.latitude, it.longitude) })
                    .build()
                // Fitting bounds needs the view's measured size, so the move is posted to run
                // after layout; any failure is discarded and the camera stays at the initial
                // position.
                post {
                    runCatching { carregado.moveCamera(CameraUpdateFactory.newLatLngBounds(limites, dp(context, 56))) }
                }
                // Draws whatever atualizar stored before the sources existed.
                desenharMarcadores()
            }
            carregado.addOnMapLongClickListener { ponto ->
                aoEscolherPonto(ponto.latitude, ponto.longitude)
                // Returning true consumes the long press.
                true
            }
            carregado.addOnMapClickListener { ponto ->
                val tela = carregado.projection.toScreenLocation(ponto)
                // The hit test checks a 48 dp square centred on the tap against the marker layer
                // only; the first hit's id goes to aoTocarMarcador and consumes the click,
                // otherwise false lets the map handle it.
                val raio = dp(context, 24).toFloat()
                val caixa = RectF(tela.x - raio, tela.y - raio, tela.x + raio, tela.y + raio)
                carregado.queryRenderedFeatures(caixa, "ferry-markers").firstOrNull()
                    ?.getStringProperty("id")?.let {
                        aoTocarMarcador(it)
                        true
                    } ?: false
            }
        }
    }

    /**
     * Replaces both lists and redraws at once; before the style loads, the lists are only stored.
     */
    fun atualizar(dados: List<MarcadorMapa>, linhas: List<RotaMapa>) {
        itens = dados
        rotas = linhas
        desenharMarcadores()
    }

    /**
     * Returns the camera target as latitude to longitude, or the initial constants while the map
     * is not ready.
     */
    fun centro(): Pair<Double, Double> {
        val alvo = mapa?.cameraPosition?.target
        return (alvo?.latitude ?: LAT_INICIAL) to (alvo?.longitude ?: LNG_INICIAL)
    }

    fun focar(latitude: Double, longitude: Double) {
        mapa?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15.0))
    }

    private fun desenharMarcadores() {
        fonteRotas?.setGeoJson(
            FeatureCollection.fromFeatures(
                rotas.filter { it.pontos.size >= 2 }.map { rota ->
                    Feature.fromGeometry(
                        LineString.fromLngLats(rota.pontos.map { Point.fromLngLat(it.second, it.first) }),
                    ).apply { addStringProperty("color", rota.color) }
                },
            ),
        )
        fonte?.setGeoJson(
            FeatureCollection.fromFeatures(
                itens.map { item ->
                    Feature.fromGeometry(Point.fromLngLat(item.longitude, item.latitude)).apply {
                        addStringProperty("id", item.id)
                        addStringProperty("color", item.color)
                        addNumberProperty("radius", if (item.terminal) 14f else 9f)
                    }
                },
            ),
        )
    }

    /**
     * The host calls these in step with its own lifecycle so the MapView's rendering and resources
     * follow the screen.
     */
    fun start() = vistaMapa.onStart()
    fun resume() = vistaMapa.onResume()
    fun pause() = vistaMapa.onPause()
    fun stop() = vistaMapa.onStop()
    fun destroy() = vistaMapa.onDestroy()
    fun lowMemory() = vistaMapa.onLowMemory()
    fun save(bundle: Bundle) = vistaMapa.onSaveInstanceState(bundle)

    companion object {
        private const val LAT_INICIAL = -23.925
        private const val LNG_INICIAL = -46.215
        // Inline style with one raster tile source over a background layer, so no remote style
        // document is fetched.
        private const val ESTILO = """{"version":8,"name":"ZalraTo","sources":{"osm":{"type":"raster","tiles":["https://tile.openstreetmap.org/{z}/{x}/{y}.png"],"tileSize":256,"attribution":"© OpenStreetMap contributors"}},"layers":[{"id":"background","type":"background","paint":{"background-color":"#E8EEF2"}},{"id":"streets","type":"raster","source":"osm"}]}"""
    }
}
