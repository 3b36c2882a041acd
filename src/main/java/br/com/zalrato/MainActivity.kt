/*
 * Main screen of a ferry-crossing app. It shows official wait times, community reports and a map,
 * and lets the user post and close reports and choose the data server. `ativar` builds a
 * `RepositorioRemoto` for the chosen server and shows its cached `Panorama` at once. It then opens
 * a live connection and fetches fresh data; the fetch repeats every 30 seconds while the activity
 * is started. Every result lands in `dados`, and `atualizarTela` rebuilds the status line, tab
 * highlight, lists and map markers from `dados` and `aba`. Each asynchronous call reads
 * `estado.geracao` first, and its callback acts only if `estado.aceita` accepts that value.
 */
package br.com.zalrato

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.time.Duration
import java.time.Instant

/**
 * Builds its whole view tree in code, with no layout resources. The four tabs share one
 * `FrameLayout`, and only the page at index `aba` is visible.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The key "last_server" holds the chosen server URL across launches; the same preferences
     * object is also handed to `RepositorioRemoto`.
     */
    private val prefs by lazy { getSharedPreferences("zalrato_private", Context.MODE_PRIVATE) }
    private val estado = EstadoApp()
    private lateinit var ui: Ui
    /**
     * Null until the first `ativar`, and briefly during a switch; every use goes through `?.`, so
     * calls made then do nothing.
     */
    private var remoto: RepositorioRemoto? = null
    private lateinit var painelMapa: PainelMapa
    private lateinit var listaTravessias: LinearLayout
    private lateinit var listaRelatos: LinearLayout
    private lateinit var bastidores: PaginaBastidores
    /**
     * Index order matters: 0 crossings, 1 map, 2 reports, 3 bastidores. The checks `aba == 1`,
     * `aba == 2` and `aba == 3` elsewhere rely on it, and `abas` uses the same order.
     */
    private lateinit var paginas: List<View>
    private lateinit var abas: List<TextView>
    private var aba = 0
    private lateinit var textoStatus: TextView
    /**
     * Starts with the built-in catalog, no reports and a source with no last success, so the
     * status line reads "Aguardando o painel oficial" until data arrives.
     */
    private var dados = Panorama(catalogoTravessias, emptyList(), InfoFonte(null, false, null, null))
    private val agendador = Handler(Looper.getMainLooper())
    /**
     * Set by the live-connection callback in `ativar`; it only changes the status text, and
     * `erroConexao` or an unavailable source outrank it.
     */
    private var aoVivo = false
    /**
     * Set by failed fetches and by `falha`, cleared by a successful fetch or a server switch;
     * while true it wins over every other status message.
     */
    private var erroConexao = false
    /**
     * Null means no baseline yet, so the first fetch after each server switch only records ids and
     * announces nothing.
     */
    private var relatosConhecidos: Set<String>? = null
    /**
     * Null shows reports from all crossings; otherwise it holds a crossing id taken from
     * `dados.travessias`.
     */
    private var filtroTravessia: String? = null
    /**
     * Holds the action to rerun once location permission is granted; it is cleared in
     * `onRequestPermissionsResult` whatever the answer.
     */
    private var localizacaoPendente: (() -> Unit)? = null
    private lateinit var botaoNovoRelato: View

    /**
     * Reposts itself 30 seconds after each run, so polling continues until `onStop` removes it.
     * `onStart` schedules only the first run.
     */
    private val atualizacaoPeriodica = object : Runnable {
        override fun run() { recarregar(); agendador.postDelayed(this, 30_000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        // Draws behind the system bars. The insets listener below pads the root by the bar sizes
        // so content stays clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.WHITE
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        val raiz = FrameLayout(this).apply { setBackgroundColor(Paleta.fundo) }
        // Padding the root also moves the floating button, because the button is a child of
        // `raiz`.
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { v, insets ->
            val barras = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(barras.left, barras.top, barras.right, barras.bottom)
            insets
        }
        setContentView(raiz)
        val tela = ui.coluna()
        raiz.addView(tela, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        tela.addView(ui.linha().apply {
            setPadding(dp(20), dp(18), dp(8), dp(12))
            addView(ui.coluna().apply {
                addView(ui.text("Balsas agora", 28f, Paleta.tinta, true))
                // The status line doubles as a manual retry button. `textoStatus` is assigned
                // here, before `ativar` first calls `atualizarStatus`.
                addView(ui.text("", 13f, Paleta.apagado).apply {
                    setPadding(0, dp(6), 0, 0)
                    setOnClickListener { recarregar() }
                    textoStatus = this
                })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ImageView(this@MainActivity).apply {
                setImageDrawable(DesenhoIcone("sliders", Paleta.tinta)); setPadding(dp(12), dp(12), dp(12), dp(12))
                contentDescription = "Ajustes"; isClickable = true; setOnClickListener { abrirAjustes() }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        val conteudo = FrameLayout(this)
        tela.addView(conteudo, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        listaTravessias = ui.coluna().apply { setPadding(dp(16), dp(4), dp(16), dp(96)) }
        listaRelatos = ui.coluna().apply { setPadding(dp(16), dp(4), dp(16), dp(96)) }
        // Three callbacks: a marker id goes to `abrirMarcador`, a pair of coordinates opens a new
        // report at that point with no preset crossing, and the locate action calls `localizar`.
        painelMapa = PainelMapa(this, savedInstanceState,
            ::abrirMarcador,
            { lat, lng -> abrirNovoRelato(null, lat, lng) },
            ::localizar)
        bastidores = PaginaBastidores(this, ui)
        // Both list pages are wrapped in `ScrollView`; the map and bastidores pages fill the area
        // themselves.
        paginas = listOf(ScrollView(this).apply { addView(listaTravessias) }, painelMapa, ScrollView(this).apply { addView(listaRelatos) }, bastidores.view)
        paginas.forEach { conteudo.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        val navegacao = ui.linha().apply { setBackgroundColor(Color.WHITE) }
        abas = listOf("Travessias", "Mapa", "Relatos", "Bastidores").mapIndexed { i, rotulo ->
            ui.text(rotulo, 13f, Paleta.apagado, true).apply {
                gravity = Gravity.CENTER; isClickable = true; contentDescription = rotulo
                // A tab click only changes `aba`; the redraw shows the matching page and recolors
                // the labels.
                setOnClickListener { aba = i; atualizarTela() }
                navegacao.addView(this, LinearLayout.LayoutParams(0, dp(60), 1f))
            }
        }
        tela.addView(View(this).apply { setBackgroundColor(Paleta.linha) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(1)))
        tela.addView(navegacao)
        botaoNovoRelato = ui.text("+", 30f, Color.WHITE).apply {
            gravity = Gravity.CENTER; background = ui.arredondado(Paleta.destaque, 30)
            elevation = dp(6).toFloat(); contentDescription = "Relatar fila ou problema"; isClickable = true
            // On the map tab the new report uses the map's current center. On other tabs no point
            // is passed, so the chosen terminal's coordinates are used on publish.
            setOnClickListener { if (aba == 1) painelMapa.centro().let { abrirNovoRelato(null, it.first, it.second) } else abrirNovoRelato(null) }
        }
        // The 80 bottom margin keeps the button above the 60-high navigation row and its 1-high
        // divider.
        raiz.addView(botaoNovoRelato, FrameLayout.LayoutParams(dp(60), dp(60), Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, dp(20), dp(80)) })
        // A missing or blank saved value falls back to the official server.
        val ultimo = prefs.getString("last_server", "").orEmpty().ifBlank { SERVIDOR_OFICIAL }
        // If activating the saved server throws, the official server is used for this session, but
        // the saved preference is left unchanged.
        runCatching { ativar(ultimo) }.onFailure { ativar(SERVIDOR_OFICIAL) }
    }

    /**
     * Switches the whole screen to a new server. The old repository is closed before any new state
     * is set, so its connection stops feeding this activity. All per-server flags and the report
     * baseline are reset.
     */
    private fun ativar(servidor: String) {
        remoto?.fechar()
        remoto = null
        estado.selecionar(servidor)
        aoVivo = false; erroConexao = false; relatosConhecidos = null
        // The lambda reads `remoto` each time it runs, so bastidores always queries the current
        // repository, not the one present at this moment.
        bastidores.fonte = { ok, falhou -> remoto?.sistema(ok, falhou) }
        bastidores.servidor = estado.servidor
        bastidores.reiniciar()
        val repositorio = RepositorioRemoto(prefs, estado.servidor)
        remoto = repositorio
        // Cached data, when present, is shown before any network reply. Otherwise the built-in
        // catalog fills the lists.
        dados = repositorio.emCache() ?: Panorama(catalogoTravessias, emptyList(), InfoFonte(null, false, null, null))
        atualizarTela()
        // Read after `estado.selecionar`, so this is the value the new connection's callbacks are
        // checked against.
        val token = estado.geracao
        // The first callback only triggers a full fetch; it carries no data itself. The second
        // toggles the live flag, and the third forwards raw events to bastidores.
        repositorio.conectar({ if (estado.aceita(token)) recarregar() },
            { on -> if (estado.aceita(token)) { aoVivo = on; atualizarTela() } },
            { tipo, replica, rastreavel -> if (estado.aceita(token)) bastidores.aoEventoAoVivo(tipo, replica, rastreavel) })
        recarregar()
    }

    /**
     * Both `buscar` callbacks check the generation captured before the request. The failure branch
     * does the same as `falha`.
     */
    private fun recarregar() {
        // respostas pedidas antes de uma troca de servidor são descartadas
        val token = estado.geracao
        remoto?.buscar({ if (estado.aceita(token)) { erroConexao = false; atualizar(it) } }, {
            if (estado.aceita(token)) { erroConexao = true; atualizarTela(); mostrarAviso(it) }
        })
    }

    /**
     * Replaces `dados` wholesale, then announces at most one new report. Only the first report in
     * list order that is new, active and not by this author gets a toast. Example: known {1, 2},
     * new list [1, 2, 3, 4] with 3 and 4 active from others gives one toast, for 3.
     */
    private fun atualizar(novo: Panorama) {
        dados = novo
        val ids = novo.relatos.map { it.id }.toSet()
        relatosConhecidos?.let { antigos ->
            novo.relatos.firstOrNull { it.id !in antigos && it.situacao == "active" && it.autorId != autorId() }?.let { mostrarAviso("Novo relato · ${tituloRelato(it)}") }
        }
        // The baseline becomes the full current id set, so ids that disappear are forgotten and
        // will count as new if they return.
        relatosConhecidos = ids
        atualizarTela()
    }

    /**
     * Status priority: connection error, then never fetched, then source offline, then live, then
     * plain "Atualizado". The `!!` uses are reached only after the branch that handles a null
     * `ultimoSucessoEm`.
     */
    private fun atualizarStatus() {
        val fonte = dados.fonte
        val (texto, cor) = when {
            erroConexao -> (fonte.ultimoSucessoEm?.let { "Sem conexão · dados de ${tempoRelativo(it)} · toque para tentar" } ?: "Sem conexão · toque para tentar de novo") to Paleta.perigo
            fonte.ultimoSucessoEm == null -> "Aguardando o painel oficial" to Paleta.apagado
            !fonte.disponivel -> "Painel oficial fora do ar · último dado ${tempoRelativo(fonte.ultimoSucessoEm!!)}" to Paleta.alerta
            aoVivo -> "● Ao vivo · atualizado ${tempoRelativo(fonte.ultimoSucessoEm!!)}" to Paleta.destaque
            else -> "Atualizado ${tempoRelativo(fonte.ultimoSucessoEm!!)}" to Paleta.apagado
        }
        textoStatus.text = texto
        textoStatus.setTextColor(cor)
    }

    /**
     * Full redraw from `dados`, not a diff. Crossing cards, map markers and the reports page are
     * rebuilt on every call, so every state change simply ends by calling this method.
     */
    private fun atualizarTela() {
        atualizarStatus()
        abas.forEachIndexed { i, v -> v.setTextColor(if (i == aba) Paleta.destaque else Paleta.apagado) }
        paginas.forEachIndexed { i, v -> v.visibility = if (i == aba) View.VISIBLE else View.GONE }
        botaoNovoRelato.visibility = if (aba == 3) View.GONE else View.VISIBLE
        // Keeps bastidores showing only while its tab is selected; `onStart` and `onStop` handle
        // the same thing for the activity lifecycle.
        if (aba == 3) bastidores.show() else bastidores.hide()
        listaTravessias.removeAllViews()
        dados.travessias.forEach {
            listaTravessias.addView(cartaoTravessia(it))
            listaTravessias.addView(ui.espaco(12))
        }
        val relatosAtivos = dados.relatos.filter { it.situacao == "active" }
        // Markers get string ids that `abrirMarcador` parses back: "terminal:<id>:A" and
        // "terminal:<id>:B" for the two terminals of each crossing, and "report:<id>" for each
        // active report. A crossing without `situacao` counts as operating because `null !=
        // false`.
        painelMapa.atualizar(
            dados.travessias.flatMap { c -> listOf("A", "B").map { lado ->
                MarcadorMapa("terminal:${c.id}:$lado", c.terminal(lado).latitude, c.terminal(lado).longitude, nivelEspera(espera(c, lado), c.situacao?.operando != false).color, true)
            } } + relatosAtivos.map { MarcadorMapa("report:${it.id}", it.latitude, it.longitude, infoCategoria(it.categoria).color, false) },
            dados.travessias.map { RotaMapa(it.rota, if (it.parada) "#DC2626" else "#0B7A8A") },
        )
        mostrarRelatos()
    }

    /**
     * Null when the crossing has no panel reading yet.
     */
    private fun espera(travessia: Travessia, lado: String) = travessia.situacao?.let { if (lado == "A") it.esperaA else it.esperaB }
    /**
     * Same level rule as the map markers, parsed into a color int.
     */
    private fun corDoNivel(c: Travessia, lado: String) = Color.parseColor(nivelEspera(espera(c, lado), c.situacao?.operando != false).color)
    /**
     * A stopped crossing shows "Parada" at three quarters of the size, using integer math: 32
     * gives 24 and 28 gives 21.
     */
    private fun valorDoLado(c: Travessia, lado: String, size: Int = 32): CharSequence = if (c.parada) ui.grande("Parada", Paleta.perigo, size * 3 / 4) else ui.minutos(espera(c, lado), corDoNivel(c, lado), size)

    /**
     * Active reports for one crossing, in the order they appear in `dados.relatos`.
     */
    private fun relatosRecentes(c: Travessia) = dados.relatos.filter { it.travessiaId == c.id && it.situacao == "active" }
    /**
     * Plural only above one: 1 gives "1 relato", 3 gives "3 relatos".
     */
    private fun textoRelatosParada(c: Travessia) = "⚠ ${c.relatosParada} relato${if (c.relatosParada > 1) "s" else ""} de travessia parada"

    /**
     * One tappable card per crossing, which opens `detalhesTravessia` without a preselected side.
     * The vessel count appears only when a panel reading exists, and reads 0 in the danger color
     * when the crossing is not operating.
     */
    private fun cartaoTravessia(c: Travessia): View {
        val s = c.situacao
        return ui.coluna().apply {
            setPadding(dp(20), dp(18), dp(20), dp(18))
            background = ui.arredondado(Color.WHITE, 20)
            isClickable = true
            isFocusable = true
            setOnClickListener { detalhesTravessia(c) }
            addView(ui.linha().apply {
                addView(ui.text(c.nome, 17f, Paleta.tinta, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                s?.let { addView(ui.text(if (it.operando) "⛴ ${it.embarcacoes}" else "⛴ 0", 13f, if (it.operando) Paleta.apagado else Paleta.perigo)) }
            })
            addView(ui.espaco(14))
            addView(ui.linha().apply {
                gravity = Gravity.TOP
                // Two equal-weight columns, A then B, with a thin divider added only before the
                // second.
                listOf("A", "B").forEachIndexed { indice, lado ->
                    if (indice > 0) addView(View(this@MainActivity).apply { setBackgroundColor(Paleta.linha) }, LinearLayout.LayoutParams(dp(1), dp(44)).apply { marginEnd = dp(16) })
                    addView(ui.coluna().apply {
                        addView(ui.text(c.terminal(lado).nome, 13f, Paleta.apagado).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                        addView(ui.espaco(4))
                        addView(ui.text(valorDoLado(c, lado), 15f, Paleta.tinta, true))
                        val comunidade = if (lado == "A") c.comunidadeA else c.comunidadeB
                        if (comunidade != null) addView(ui.text("~${comunidade.minutosEspera} min pela comunidade", 12f, Paleta.apagado).apply { setPadding(0, dp(4), 0, 0) })
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                }
            })
            // Shows one status line, chosen by precedence: no reading, stopped (the panel notice
            // or a default text), stale data, stop reports, then any notice. A blank notice is
            // treated as absent in both places it is checked.
            val (linhaSituacao, corSituacao) =
                when {
                    s == null -> "Sem leitura do painel ainda" to Paleta.apagado
                    c.parada -> (s.aviso?.ifBlank { null } ?: "Sem embarcação em operação") to Paleta.perigo
                    s.atrasado -> "Dado atrasado · ${tempoRelativo(s.coletadoEm)}" to Paleta.alerta
                    c.relatosParada > 0 -> textoRelatosParada(c) to Paleta.perigo
                    !s.aviso.isNullOrBlank() -> "⚠ ${s.aviso}" to Paleta.alerta
                    else -> null to Paleta.apagado
                }
            linhaSituacao?.let { addView(ui.text(it, 13f, corSituacao).apply { setPadding(0, dp(12), 0, 0); maxLines = 2; ellipsize = TextUtils.TruncateAt.END }) }
            // The category and age come from the first matching report in list order, while the
            // count covers all of them.
            relatosRecentes(c).takeIf { it.isNotEmpty() }?.let { recentes ->
                addView(ui.text("💬 ${recentes.size} relato${if (recentes.size > 1) "s" else ""} · ${infoCategoria(recentes.first().categoria).rotulo} ${tempoRelativo(recentes.first().criadoEm)}", 13f, Paleta.destaque).apply { setPadding(0, dp(10), 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            }
            // Spoken summary for accessibility. A missing wait is read as "sem dado" instead of a
            // number.
            contentDescription = if (c.parada) "${c.nome}: travessia parada. ${s?.aviso.orEmpty()}" else "${c.nome}. ${c.pontoA.nome}: ${espera(c, "A") ?: "sem dado"} minutos. ${c.pontoB.nome}: ${espera(c, "B") ?: "sem dado"} minutos."
        }
    }

    /**
     * `lado` is set when the dialog is opened from a terminal marker. It highlights that side's
     * box and presets the side in "Relatar", which otherwise defaults to A.
     */
    private fun detalhesTravessia(c: Travessia, lado: String? = null) {
        val s = c.situacao
        val corpo = ui.coluna()
        corpo.addView(ui.text(rotuloTipo(c.tipo), 13f, Paleta.apagado))
        corpo.addView(ui.espaco(18))
        corpo.addView(ui.linha().apply {
            listOf("A", "B").forEach { sd ->
                addView(ui.coluna().apply {
                    setPadding(dp(14), dp(12), dp(14), dp(12))
                    background = ui.arredondado(if (sd == lado) Paleta.suave else Paleta.fundo, 14)
                    addView(ui.text(c.terminal(sd).nome, 13f, Paleta.apagado).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                    addView(ui.espaco(4))
                    addView(ui.text(valorDoLado(c, sd, 28), 15f, Paleta.tinta, true))
                    // The level label is left out for stopped crossings, because `valorDoLado`
                    // already shows "Parada".
                    if (!c.parada) addView(ui.text(nivelEspera(espera(c, sd), s?.operando != false).rotulo, 12f, corDoNivel(c, sd)).apply { setPadding(0, dp(4), 0, 0) })
                    val comunidade = if (sd == "A") c.comunidadeA else c.comunidadeB
                    comunidade?.let { addView(ui.text("~${it.minutosEspera} min · ${it.relatos} relato${if (it.relatos > 1) "s" else ""}", 12f, Paleta.apagado).apply { setPadding(0, dp(4), 0, 0) }) }
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { if (sd == "B") marginStart = dp(10) })
            }
        })
        s?.let {
            corpo.addView(ui.espaco(16))
            // Null entries drop out, so only facts that apply are listed. Colors come from the
            // text: lines starting with ⛔ or containing "travessia parada" (the stop-report line)
            // use the danger color, and lines starting with ⚠ use the warning color.
            listOf(
                if (c.parada) "⛔ Travessia parada pelo painel oficial" else null,
                if (c.relatosParada > 0) textoRelatosParada(c) else null,
                if (it.operando) "${it.embarcacoes} ${if (it.embarcacoes == 1) "embarcação" else "embarcações"} em operação" else "Sem embarcação em operação",
                it.climaA?.ifBlank { null }?.let { "Tempo: $it" },
                it.aviso?.ifBlank { null }?.let { "⚠ $it" },
                "Painel oficial · ${tempoRelativo(it.coletadoEm)}",
            ).filterNotNull().forEach { linha -> corpo.addView(ui.text(linha, 14f, when { linha.startsWith("⛔") || linha.contains("travessia parada") -> Paleta.perigo; linha.startsWith("⚠") -> Paleta.alerta; else -> Paleta.tinta }).apply { setPadding(0, dp(5), 0, dp(5)) }) }
        }
        // Declared before assignment because the report cards below capture it in click handlers;
        // those handlers run only after `show`, when it is set.
        lateinit var painel: Dialog
        val recentes = relatosRecentes(c)
        if (recentes.isNotEmpty()) {
            corpo.addView(ui.rotulo("Relatos recentes"))
            // Shows at most three reports; tapping one closes this dialog before opening the
            // report's own.
            recentes.take(3).forEach { relato ->
                corpo.addView(cartaoRelato(relato).apply { setOnClickListener { painel.dismiss(); detalhesRelato(relato) } })
                corpo.addView(ui.espaco(6))
            }
        }
        corpo.addView(ui.espaco(20))
        // Built before the action buttons because their lambdas dismiss it.
        painel = ui.painel(c.nome, corpo)
        corpo.addView(ui.linha().apply {
            listOf(
                "Melhor horário" to { painel.dismiss(); historico(c) },
                "Relatar" to { painel.dismiss(); abrirNovoRelato(c.id, ladoInicial = lado ?: "A") },
            ).forEachIndexed { i, (rotulo, acao) ->
                addView(ui.botao(rotulo, i == 1, acao), LinearLayout.LayoutParams(0, dp(48), 1f).apply { if (i > 0) marginStart = dp(8) })
            }
        })
        painel.show()
    }

    /**
     * Rebuilt on every `atualizarTela`, including the filter selector itself. `filtros` and
     * `rotulos` are parallel lists, with index 0 meaning all crossings.
     */
    private fun mostrarRelatos() {
        listaRelatos.removeAllViews()
        val filtros = listOf<String?>(null) + dados.travessias.map { it.id }
        val rotulos = listOf("Todas") + dados.travessias.map { it.nome }
        // `indexOf` gives -1 when the stored id is not among the current crossings; that case is
        // coerced to 0, so "Todas" is shown as selected.
        listaRelatos.addView(Escolha(ui, rotulos, filtros.indexOf(filtroTravessia).coerceAtLeast(0)) { indice ->
            filtroTravessia = filtros[indice]
            atualizarTela()
        }.view)
        listaRelatos.addView(ui.espaco(14))
        val visivel = filtrarRelatos(dados.relatos, filtroTravessia, false)
        if (visivel.isEmpty()) {
            listaRelatos.addView(ui.text("Nenhum relato recente.\nEstá na fila? Toque em + e conte quanto está esperando.", 15f, Paleta.apagado).apply {
                gravity = Gravity.CENTER
                setPadding(dp(24), dp(48), dp(24), dp(24))
            })
        }
        visivel.forEach {
            listaRelatos.addView(cartaoRelato(it))
            listaRelatos.addView(ui.espaco(10))
        }
    }

    // Procura primeiro nos dados recebidos e, se não houver, no catálogo embutido
    private fun travessiaPorId(id: String) = dados.travessias.firstOrNull { it.id == id } ?: catalogoTravessias.first { it.id == id }

    /**
     * Formats the crossing name and the terminal on the report's side, for example "<crossing> ·
     * lado <terminal>".
     */
    private fun localDoRelato(item: Relato) = travessiaPorId(item.travessiaId).let { "${it.nome} · lado ${it.terminal(item.lado).nome}" }

    private fun tituloRelato(item: Relato) = "${infoCategoria(item.categoria).rotulo} · ${localDoRelato(item)}"

    /**
     * Compact report row: category symbol, label, a badge when the current author id matches,
     * location and summary. A tap opens `detalhesRelato`.
     */
    private fun cartaoRelato(item: Relato): View {
        val info = infoCategoria(item.categoria)
        val cor = Color.parseColor(info.color)
        return ui.linha().apply {
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = ui.arredondado(Color.WHITE, 18)
            isClickable = true
            isFocusable = true
            setOnClickListener { detalhesRelato(item) }
            addView(ui.text(info.simbolo, 18f, cor, true).apply {
                gravity = Gravity.CENTER
                background = ui.arredondado(Paleta.fundo, 20)
            }, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(14) })
            addView(ui.coluna().apply {
                addView(ui.linha().apply {
                    addView(ui.text(info.rotulo, 15f, Paleta.tinta, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    if (item.autorId == autorId()) addView(ui.text("Seu relato", 11f, Paleta.destaque, true).apply {
                        background = ui.arredondado(Paleta.suave, 10)
                        setPadding(dp(8), dp(3), dp(8), dp(3))
                    })
                })
                addView(ui.text(localDoRelato(item), 14f, Paleta.tinta).apply { setPadding(0, dp(4), 0, 0) })
                // The wait part is skipped when null. Only the first letter is capitalized, so
                // with no wait the text "enviado há 5 min" becomes "Enviado há 5 min".
                val resumo = listOfNotNull(item.minutosEspera?.let { "Espera de $it min" }, "enviado ${tempoRelativo(item.criadoEm)}")
                    .joinToString(" · ").replaceFirstChar { it.uppercase() }
                addView(ui.text(resumo, 13f, Paleta.apagado).apply { setPadding(0, dp(4), 0, 0) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            contentDescription = tituloRelato(item)
        }
    }

    /**
     * Read-only detail dialog. The last row's label switches between "Enviado" and "Encerrado"
     * according to the report's status, while the value stays the creation time.
     */
    private fun detalhesRelato(item: Relato) {
        val corpo = ui.coluna()
        val travessia = travessiaPorId(item.travessiaId)
        listOf(
            "Travessia" to travessia.nome,
            "Lado da fila" to travessia.terminal(item.lado).nome,
            "Espera informada" to (item.minutosEspera?.let { "$it min" } ?: "não informada"),
            (if (item.situacao == "active") "Enviado" else "Encerrado") to tempoRelativo(item.criadoEm),
        ).forEach { (rotulo, valor) ->
            corpo.addView(ui.linha().apply {
                setPadding(0, dp(7), 0, dp(7))
                addView(ui.text(rotulo, 14f, Paleta.apagado), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(ui.text(valor, 14f, Paleta.tinta, true))
            })
        }
        // The quoted description appears only when it is not blank.
        item.descricao.ifBlank { null }?.let {
            corpo.addView(ui.text("“$it”", 15f, Paleta.tinta).apply {
                setPadding(dp(14), dp(12), dp(14), dp(12))
                background = ui.arredondado(Paleta.suave, 12)
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
            })
        }
        corpo.addView(ui.text("Informação colaborativa, sem confirmação oficial.", 13f, Paleta.apagado).apply { setPadding(0, dp(14), 0, 0) })
        corpo.addView(ui.espaco(18))
        val painel = ui.painel(infoCategoria(item.categoria).rotulo, corpo)
        val acoes = ui.linha()
        // Switches to the map tab and redraws before focusing, so the map page is visible when it
        // moves.
        acoes.addView(ui.botao("Ver no mapa") {
            painel.dismiss()
            aba = 1
            atualizarTela()
            painelMapa.focar(item.latitude, item.longitude)
        }, LinearLayout.LayoutParams(0, dp(48), 1f))
        // The close action is offered only for the user's own reports that are still active.
        if (item.situacao == "active" && item.autorId == autorId()) {
            acoes.addView(ui.botao("Encerrar", true) {
                painel.dismiss()
                val token = estado.geracao
                // On success the list is refetched, not edited locally, so the closed report drops
                // out when the server reply arrives.
                remoto?.encerrar(item.id, {
                    if (estado.aceita(token)) { recarregar(); mostrarAviso("Relato encerrado.") }
                }, { if (estado.aceita(token)) falha(it) })
            }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(8) })
        }
        corpo.addView(acoes)
        painel.show()
    }

    /**
     * Reverses the id formats built in `atualizarTela`. Report ids open details only if the report
     * is still in `dados`. Terminal ids pass the side in `partes[2]`, so the dialog highlights it.
     */
    internal fun abrirMarcador(id: String) {
        val partes = id.split(":")
        if (partes[0] == "report") dados.relatos.firstOrNull { it.id == partes[1] }?.let(::detalhesRelato)
        else detalhesTravessia(travessiaPorId(partes[1]), partes[2])
    }

    /**
     * Fetches history for one crossing and shows it in a dialog. With no hourly data only a
     * message is shown. Otherwise a chart appears, plus one row per side that has a best hour.
     */
    private fun historico(c: Travessia) {
        val token = estado.geracao
        remoto?.historico(c.id, { h ->
            if (!estado.aceita(token)) return@historico
            val corpo = ui.coluna()
            if (h.porHora.isEmpty()) {
                corpo.addView(ui.text("Ainda não há leituras suficientes. Volte mais tarde.", 15f, Paleta.apagado).apply { setPadding(0, dp(12), 0, dp(12)) })
            } else {
                corpo.addView(ui.text("Espera média por hora, últimos 7 dias", 13f, Paleta.apagado))
                corpo.addView(ui.espaco(16))
                corpo.addView(GraficoHistorico(this, h))
                corpo.addView(ui.espaco(16))
                listOf("A" to h.melhorA, "B" to h.melhorB).forEach { (lado, hora) ->
                    if (hora != null) {
                        // The wait shown is the hourly entry that matches the best hour, read from
                        // A or B according to the side.
                        val dado = h.porHora.first { it.hora == hora }
                        val espera = if (lado == "A") dado.esperaA else dado.esperaB
                        corpo.addView(ui.linha().apply {
                            setPadding(0, dp(6), 0, dp(6))
                            addView(ui.text("■", 14f, if (lado == "A") Paleta.marinho else Paleta.destaque).apply { setPadding(0, 0, dp(10), 0) })
                            addView(ui.text("Saindo de ${c.terminal(lado).nome}", 15f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                            // Always uses the low-level color, whatever the wait value.
                            addView(ui.text("${hora}h · ~${espera} min", 15f, Color.parseColor(NivelEspera.BAIXA.color), true))
                        })
                    }
                }
            }
            ui.painel("Melhor horário", corpo).show()
        }, { if (estado.aceita(token)) falha(it) })
    }

    /**
     * The form always offers the built-in catalog, not `dados`. An unknown or null
     * `travessiaPreferida` falls back to the first catalog entry.
     */
    private fun abrirNovoRelato(travessiaPreferida: String?, latitude: Double? = null, longitude: Double? = null, ladoInicial: String = "A") {
        // Both are `lateinit` because the crossing selector's callback relabels `lado`, which is
        // created afterwards.
        lateinit var travessia: Travessia
        lateinit var lado: Escolha
        val corpo = ui.coluna()
        travessia = catalogoTravessias.firstOrNull { it.id == travessiaPreferida } ?: catalogoTravessias.first()
        corpo.addView(ui.rotulo("Travessia"))
        corpo.addView(Escolha(ui, catalogoTravessias.map { it.nome }, catalogoTravessias.indexOf(travessia)) { indice ->
            travessia = catalogoTravessias[indice]
            // A new crossing replaces the side labels with its own terminal names.
            lado.trocarRotulos(listOf("Em ${travessia.pontoA.nome}", "Em ${travessia.pontoB.nome}"))
        }.view)
        corpo.addView(ui.rotulo("Onde você está"))
        lado = Escolha(ui, listOf("Em ${travessia.pontoA.nome}", "Em ${travessia.pontoB.nome}"), if (ladoInicial == "B") 1 else 0)
        corpo.addView(lado.view)
        corpo.addView(ui.rotulo("O que está acontecendo"))
        val categoria = Escolha(ui, categorias.map { it.rotulo })
        corpo.addView(categoria.view)
        corpo.addView(ui.rotulo("Detalhes (opcional)"))
        // At most three digits, so a valid wait is at most 999.
        val espera = ui.entrada("Minutos de espera").apply { inputType = InputType.TYPE_CLASS_NUMBER; filters = arrayOf(InputFilter.LengthFilter(3)) }
        corpo.addView(espera)
        corpo.addView(ui.espaco(8))
        val descricao = ui.entrada("Ex.: a fila chega até o canal 6").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; filters = arrayOf(InputFilter.LengthFilter(400)) }
        corpo.addView(descricao)
        latitude?.let { corpo.addView(ui.text("📍 Ponto escolhido no mapa", 13f, Paleta.apagado).apply { setPadding(0, dp(12), 0, 0) }) }
        corpo.addView(ui.espaco(24))
        val painel = ui.painel("Novo relato", corpo)
        corpo.addView(ui.botao("Publicar", true) {
            // Index 1 maps to side B and anything else to A; the same mapping is repeated for
            // validation and for the request.
            val terminal = travessia.terminal(if (lado.selecionada == 1) "B" else "A")
            // texto que não é número vira -1 para a validação recusar
            val textoEspera = espera.text.toString().trim()
            // Trimmed first, so " 15 " gives 15 and an empty field gives null (no wait given).
            val minutos = if (textoEspera.isEmpty()) null else textoEspera.toIntOrNull() ?: -1
            // The map point is used only when both coordinates were given; otherwise the chosen
            // terminal's coordinates are used.
            val ponto = if (latitude != null && longitude != null) latitude to longitude else terminal.latitude to terminal.longitude
            val erro = validarRelato(travessia.id, if (lado.selecionada == 1) "B" else "A", categorias[categoria.selecionada].key, minutos, descricao.text.toString(), ponto.first, ponto.second)
            // On a validation error the dialog stays open and the message is shown as a toast.
            if (erro != null) { mostrarAviso(erro); return@botao }
            val token = estado.geracao
            // The report is sent only after validation passes. On success `aba` becomes the
            // reports tab, but the screen shows it only when `recarregar`'s callback calls
            // `atualizarTela`.
            remoto?.criar(NovoRelato(travessia.id, if (lado.selecionada == 1) "B" else "A", categorias[categoria.selecionada].key, minutos, descricao.text.toString(), ponto.first, ponto.second),
                { if (estado.aceita(token)) { painel.dismiss(); aba = 2; recarregar(); mostrarAviso("Relato publicado.") } },
                { if (estado.aceita(token)) mostrarAviso(it) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
        painel.show()
    }

    /**
     * Server picker with two options. Index 0 is the official server and index 1 a custom address.
     * `personalizado` tracks the choice, and `pintar` restyles the options and shows the address
     * field only for the custom option.
     */
    private fun abrirAjustes() {
        val corpo = ui.coluna()
        corpo.addView(ui.text("De onde o app busca os dados", 13f, Paleta.apagado))
        corpo.addView(ui.espaco(14))
        val salvo = prefs.getString("last_server", SERVIDOR_OFICIAL).orEmpty()
        // Opens on the custom option whenever the saved URL differs from the official one.
        var personalizado = salvo != SERVIDOR_OFICIAL
        val endereco: EditText = ui.entrada("http://192.168.0.10:8080", if (personalizado) salvo else "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine(true)
        }
        val erro = ui.text("", 13f, Paleta.perigo).apply { visibility = View.GONE; setPadding(dp(4), dp(8), 0, 0) }
        val opcoes = mutableListOf<LinearLayout>()
        fun pintar() {
            opcoes.forEachIndexed { i, linha ->
                val ativa = (i == 1) == personalizado
                linha.background = ui.arredondado(if (ativa) Paleta.suave else Color.WHITE, 14, if (ativa) Paleta.destaque else Paleta.linha)
            }
            endereco.visibility = if (personalizado) View.VISIBLE else View.GONE
            erro.visibility = View.GONE
        }
        listOf(
            Triple("servers", "Servidor oficial", "${SERVIDOR_OFICIAL.substringAfter("://")} · dados reais e relatos de todos"),
            Triple("server", "Outro servidor", "O sistema rodando no seu computador (Rodar local)"),
        ).forEach { (icone, titulo, detalhe) ->
            val linha = ui.linha().apply {
                setPadding(dp(14), dp(14), dp(14), dp(14))
                isClickable = true
                contentDescription = titulo
                addView(ImageView(this@MainActivity).apply { setImageDrawable(DesenhoIcone(icone, Paleta.destaque)) }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(14) })
                addView(ui.coluna().apply {
                    addView(ui.text(titulo, 15f, Paleta.tinta, true))
                    addView(ui.text(detalhe, 13f, Paleta.apagado).apply { setPadding(0, dp(3), 0, 0) })
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }
            opcoes.add(linha)
            corpo.addView(linha, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        opcoes.forEachIndexed { i, linha -> linha.setOnClickListener { personalizado = i == 1; pintar() } }
        corpo.addView(endereco)
        corpo.addView(erro)
        pintar()
        corpo.addView(ui.espaco(12))
        corpo.addView(ui.text("Dados: painel das Travessias Litorâneas (SEMIL-SP). Relatos são colaborativos. Mapa © OpenStreetMap.", 12f, Paleta.apagado))
        corpo.addView(ui.espaco(20))
        val painel = ui.painel("Ajustes", corpo)
        corpo.addView(ui.botao("Aplicar", true) {
            // `normalizarServidor` may throw; its message is shown in the dialog, which stays
            // open.
            val url = if (personalizado) runCatching { normalizarServidor(endereco.text.toString()) }.getOrElse { erro.text = it.message; erro.visibility = View.VISIBLE; return@botao }
            else SERVIDOR_OFICIAL
            // Saved before `ativar`, so the next launch starts on this server.
            prefs.edit().putString("last_server", url).apply()
            painel.dismiss(); ativar(url)
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
        painel.show()
    }

    /**
     * The author id of the current repository, used to mark and recognise the user's own reports.
     */
    private fun autorId() = remoto?.autorId.orEmpty()

    /**
     * Shared failure path for actions other than the fetch, such as closing a report and loading
     * history. It marks the connection as failed, redraws and shows the message.
     */
    internal fun falha(mensagem: String) {
        erroConexao = true
        atualizarTela()
        mostrarAviso(mensagem)
    }

    private fun mostrarAviso(valor: String) = Toast.makeText(this, valor, Toast.LENGTH_LONG).show()
    /**
     * Parses an ISO-8601 instant and rounds down to whole units. Times in the future clamp to 0,
     * giving "agora". Examples: 45 min gives "há 45 min", 150 gives "há 2 h", 3000 gives "há 2
     * dias". Text that fails to parse gives "—".
     */
    private fun tempoRelativo(valor: String) = runCatching {
        val minutos = Duration.between(Instant.parse(valor), Instant.now()).toMinutes().coerceAtLeast(0)
        when { minutos < 1 -> "agora"; minutos < 60 -> "há $minutos min"; minutos < 1440 -> "há ${minutos / 60} h"; else -> "há ${minutos / 1440} dias" }
    }.getOrDefault("—")

    /**
     * The one pending location request. The timeout compares against it by identity to know
     * whether a fix already arrived.
     */
    internal var ouvinteLocalizacao: LocationListener? = null

    /**
     * Either location permission is enough. Without one, the method stores itself as the retry and
     * asks for both with request code 41.
     */
    @SuppressLint("MissingPermission")
    internal fun localizar() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            localizacaoPendente = ::localizar
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 41)
            return
        }
        val gerenciador = getSystemService(LOCATION_SERVICE) as LocationManager
        // Network comes before GPS, so when both are enabled the live request below uses network.
        val provedores = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).filter {
            runCatching { gerenciador.isProviderEnabled(it) }.getOrDefault(false)
        }
        // Age is elapsed time in milliseconds. For example, a fix taken 90 000 000 000 ns ago
        // gives 90 000 ms before `localizacaoRecente` checks it. The newest accepted fix wins.
        val recente = provedores.mapNotNull { provedor -> runCatching { gerenciador.getLastKnownLocation(provedor) }.getOrNull() }
            .filter { localizacaoRecente((SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000) }
            .maxByOrNull { it.time }
        if (recente != null) {
            painelMapa.focar(recente.latitude, recente.longitude)
            return
        }
        if (provedores.isEmpty()) {
            mostrarAviso("Ative a localização ou escolha um ponto no mapa.")
            return
        }
        mostrarAviso("Buscando sua posição…")
        // Cancels any earlier request, so at most one listener is registered.
        ouvinteLocalizacao?.let(gerenciador::removeUpdates)
        val ouvinte = object : LocationListener {
            override fun onLocationChanged(local: Location) {
                // One-shot: the listener unregisters itself on the first fix.
                gerenciador.removeUpdates(this)
                ouvinteLocalizacao = null
                painelMapa.focar(local.latitude, local.longitude)
            }
        }
        ouvinteLocalizacao = ouvinte
        runCatching { gerenciador.requestLocationUpdates(provedores.first(), 0, 0f, ouvinte, Looper.getMainLooper()) }
            .onFailure { mostrarAviso("Não foi possível obter a posição.") }
        // After 10 seconds without a fix, the request is dropped. The identity check skips this if
        // the fix came first or a newer request replaced this one.
        agendador.postDelayed({
            if (ouvinteLocalizacao === ouvinte) { gerenciador.removeUpdates(ouvinte); ouvinteLocalizacao = null; mostrarAviso("Posição indisponível.") }
        }, 10_000)
    }

    /**
     * Ignores other request codes. Any granted permission reruns the stored action, and the action
     * is cleared in every case.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        if (code != 41) return
        if (results.any { it == PackageManager.PERMISSION_GRANTED }) localizacaoPendente?.invoke() else mostrarAviso("Sem problema: escolha o ponto no mapa.")
        localizacaoPendente = null
    }

    /**
     * The first periodic fetch comes 30 seconds later, because `onResume` already fetches
     * immediately.
     */
    override fun onStart() { super.onStart(); painelMapa.start(); agendador.postDelayed(atualizacaoPeriodica, 30_000); if (aba == 3) bastidores.show() }
    override fun onResume() { super.onResume(); painelMapa.resume(); recarregar() }
    override fun onPause() { painelMapa.pause(); super.onPause() }
    /**
     * Stops polling and the bastidores page while not visible; `onStart` restarts both.
     */
    override fun onStop() { agendador.removeCallbacks(atualizacaoPeriodica); bastidores.hide(); painelMapa.stop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); painelMapa.lowMemory() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); painelMapa.save(outState) }

    /**
     * Closes the repository and drops every pending handler task, including the location timeout,
     * before removing any location listener that is still registered.
     */
    override fun onDestroy() {
        remoto?.fechar()
        agendador.removeCallbacksAndMessages(null)
        ouvinteLocalizacao?.let { runCatching { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(it) } }
        painelMapa.destroy()
        super.onDestroy()
    }
}
