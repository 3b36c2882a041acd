/*
 * Builds a scrolling screen that draws the server's processes, keeps it filled with system state
 * fetched through fonte, and animates the route of the latest event across the diagram. While
 * visible, the page polls every 5 seconds. Each answer lands in estado and ultimoEvento, then
 * atualizarTela rebuilds the intro, diagram health, phone labels, timeline and metric cards, and
 * animarAutomatico decides whether to play the event. Animation steps are chained on the
 * main-thread handler under the passosAgendados token, so a single call cancels a whole run.
 * Lesson mode (aula) blocks automatic runs and swaps the action buttons until it ends. Polling
 * starts only after show, hide stops it, and reiniciar clears every loaded value.
 */
package br.com.zalrato

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.HandlerCompat
import java.time.Duration
import java.time.Instant

/**
 * Aba "Por dentro": desenha os processos do servidor, lê o estado atual do sistema
 * e anima o caminho de um evento entre eles.
 */
class PaginaBastidores(
    private val context: Context,
    private val ui: Ui
) {
    /** URL do servidor atual, mostrada no rótulo do servidor do diagrama. */
    var servidor: String = SERVIDOR_OFICIAL
        set(value) {
            field = value
            diagrama.rotuloServidor =
                if (value == SERVIDOR_OFICIAL) "VPS · SERVIDOR.EXAMPLE"
                else "SERVIDOR · ${value.substringAfter("://").uppercase()}"
        }

    /** Carrega o estado do sistema: recebe (aoSucesso, aoErro). Sem fonte, nada é consultado. */
    var fonte: (((EstadoSistema) -> Unit, (String) -> Unit) -> Unit)? = null

    /** Réplica que atende este celular, quando conhecida. */
    var minhaReplica: String? = null

    /**
     * Polling, delayed reloads and animation steps are all posted to this main-thread handler.
     */
    private val agendador = Handler(Looper.getMainLooper())
    /**
     * Gates the polling loop, the clearing of state on load errors, and every further animation
     * step.
     */
    private var visivel = false
    private var estado: EstadoSistema? = null
    private var ultimoEvento: RastroEvento? = null
    /**
     * Holds keys in the form "eventoId:published:deliveryCount", for example "e7:false:0".
     */
    private var ultimoAnimado: String? = null   // chave do último evento já animado
    /**
     * Set from the first step, or from the recovery pause, until the chain passes its last step or
     * the page hides. While it is set, repetir and animarAutomatico refuse to start a new run.
     */
    private var animando = false
    /**
     * Only the animation steps and the recovery pause carry this token. The consulta loop and the
     * delayed recarregar posts do not, so cancelling by this token leaves them scheduled.
     */
    private val passosAgendados = Any()   // marca os passos e a recuperação agendados, para cancelá-los juntos
    private var aula: List<PassoRastro>? = null   // null = fora do passo a passo
    /**
     * Index into aula, always clamped by irParaPasso to the list's bounds.
     */
    private var passoDaAula = 0
    /**
     * Maps each concept name to its chip, filled by init in the key order of explicacoesConceitos.
     * mostrarPasso recolours every entry.
     */
    private val etiquetas = mutableMapOf<String, TextView>()

    // ---------- Vistas ----------
    val view: ScrollView
    private val conteudo: LinearLayout = ui.coluna().apply {
        setPadding(context.dp(16), context.dp(4), context.dp(16), context.dp(96))
    }

    // Cabeçalho explicativo
    private val introducao = ui.text("", 14f, Paleta.apagado).apply { setLineSpacing(0f, 1.15f) }

    // Diagrama + rodapé do diagrama
    private val diagrama = DiagramaRede(context, ::explicarProcesso)

    // Painel de explicação
    private val etiquetaPasso = ui.text("", 11f, Paleta.destaque, negrito = true).apply { letterSpacing = 0.08f }
    private val legenda = ui.text("", 15f, Paleta.tinta).apply {
        setLineSpacing(0f, 1.2f)
        // Reserves at least three lines of height, so the caption box keeps its size as step
        // captions of different lengths replace each other.
        minLines = 3
    }

    // Ações: repetir / passo a passo
    private val acoes = ui.linha()

    // Linha do tempo do último evento
    private val tituloLinhaTempo = ui.text("", 13f, Paleta.apagado)
    /**
     * Emptied and refilled by mostrarLinhaTempo on every screen update.
     */
    private val linhaTempo = ui.coluna()

    // Métricas
    private val metricas = ui.linha()

    // Atualização periódica do estado
    private val consulta = object : Runnable {
        override fun run() {
            // The next poll is scheduled without waiting for fonte to answer, so slow answers can
            // overlap with later polls.
            recarregar()
            agendador.postDelayed(this, 5000)
        }
    }

    /**
     * Sections are added top to bottom in the order they appear on screen. The view is assigned
     * last because it has no initializer.
     */
    init {
        conteudo.addView(ui.text("SISTEMA DISTRIBUÍDO", 11f, Paleta.destaque, negrito = true)
            .apply { letterSpacing = 0.1f; setPadding(0, context.dp(8), 0, context.dp(6)) })
        conteudo.addView(ui.text("Por dentro do ZalraTo", 24f, Paleta.tinta, negrito = true))
        conteudo.addView(ui.espaco(6))
        conteudo.addView(introducao)
        conteudo.addView(ui.espaco(16))

        // Diagrama + legenda
        val blocoDiagrama = ui.coluna().apply {
            setPadding(context.dp(10), context.dp(12), context.dp(10), context.dp(14))
            background = ui.arredondado(Color.WHITE, 22)
            addView(diagrama)
            addView(ui.text(textoLegenda(), 12f, Paleta.apagado).apply {
                gravity = Gravity.CENTER
                setPadding(0, context.dp(10), 0, 0)
            })
        }
        conteudo.addView(blocoDiagrama)
        conteudo.addView(ui.espaco(12))

        // Explicação do passo atual
        val explicacao = ui.coluna().apply {
            setPadding(context.dp(18), context.dp(14), context.dp(18), context.dp(14))
            background = ui.arredondado(Paleta.suave, 18)
            addView(etiquetaPasso)
            addView(ui.espaco(6))
            addView(legenda)
        }
        conteudo.addView(explicacao)
        conteudo.addView(ui.espaco(12))

        // Conceitos (toda etiqueta abre explicação)
        val linhaEtiquetas = ui.linha()
        for (conceito in explicacoesConceitos.keys) {
            // Each chip opens the concept's explanation and is kept in etiquetas so steps can
            // highlight it.
            val etiqueta = ui.etiqueta(conceito, false) { explicarConceito(conceito) }
            etiquetas[conceito] = etiqueta
            linhaEtiquetas.addView(etiqueta, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, context.dp(36)).apply {
                marginEnd = context.dp(6)
            })
        }
        // The chip row scrolls sideways, so chips wider than the screen can still be reached.
        conteudo.addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(linhaEtiquetas)
        })
        conteudo.addView(ui.espaco(14))

        conteudo.addView(acoes)

        conteudo.addView(secao("O caminho de um evento"))
        conteudo.addView(tituloLinhaTempo)
        conteudo.addView(ui.espaco(8))
        conteudo.addView(linhaTempo)

        conteudo.addView(secao("Agora no servidor"))
        conteudo.addView(metricas)

        view = ScrollView(context)
        view.addView(conteudo)

        // Shows the reading guide and the default buttons before any state arrives. The intro text
        // stays empty until the first atualizarTela.
        legendaInicial()
        mostrarAcoes()
    }

    // ---------- Ciclo ----------

    fun show() {
        // Without this guard, a second show would post consulta again and double the polling rate.
        if (visivel) return
        visivel = true
        agendador.post(consulta)
    }

    fun hide() {
        visivel = false
        // Only the poll loop is removed here. A running animation stops at its next step, because
        // animarTudo checks visivel.
        agendador.removeCallbacks(consulta)
    }

    fun reiniciar() {
        // passoDaAula is not reset here. That is harmless, because aula is cleared and iniciarAula
        // starts again from step 0.
        estado = null; ultimoEvento = null; ultimoAnimado = null
        minhaReplica = null
        aula = null
        // Stops the drawing first, then drops queued steps and the recovery pause, then clears the
        // flag, so nothing resumes an old run.
        diagrama.stop(); agendador.removeCallbacksAndMessages(passosAgendados); animando = false
        atualizarTela()
        // Reloads after 300 ms only when visible. A hidden page reloads on its next show instead.
        if (visivel) agendador.postDelayed({ recarregar() }, 300)
    }

    /** Evento do canal ao vivo: guarda a réplica no "ready" e recarrega quando chega um evento. */
    fun aoEventoAoVivo(tipo: String, replica: String?, temEventoId: Boolean) {
        // Only a "ready" event that names a replica changes which replica is highlighted.
        if (tipo == "ready" && replica != null) {
            minhaReplica = replica
            atualizarTela()
        }
        if (temEventoId && visivel) {
            // Each event that carries an id posts its own reload, so three quick events cause
            // three reloads.
            agendador.postDelayed({ recarregar() }, 1200)
        }
    }

    private fun recarregar() {
        // Nothing happens while fonte is null. On an error, state is cleared only while visible,
        // which turns the intro back to "Conectando ao servidor…".
        fonte?.invoke(
            { dados ->
                estado = dados
                // Takes the first listed event. An empty list keeps the previous event, including
                // the example trace, on screen.
                dados.eventos.firstOrNull()?.let { ultimoEvento = it }
                atualizarTela()
                animarAutomatico()
            },
            { _ ->
                if (visivel) { estado = null; atualizarTela() }
            }
        )
    }

    private fun animarAutomatico() {
        val evento = ultimoEvento ?: return
        // A chave muda quando o evento é novo, quando é publicado ou quando ganha entregas.
        val chave = "${evento.eventoId}:${evento.publicadoEm != null}:${evento.entregas.size}"
        // When a run is refused, ultimoAnimado is left unchanged, so the same key is tried again
        // after the next reload.
        if (!visivel || aula != null || animando || chave == ultimoAnimado) return
        // True when the previous key was this same event while unpublished. For example,
        // "e7:false:0" followed by "e7:true:0" resumes from the publish step instead of replaying
        // from the start.
        val retomado = ultimoAnimado.orEmpty().startsWith("${evento.eventoId}:false")
        ultimoAnimado = chave
        val passos = passosDoRastro(evento)
        val cor = corDoEvento(evento)
        if (retomado) {
            // O evento estava parado na outbox e agora foi publicado: anima a partir do salto worker → broker.
            val inicio = passos.indexOfFirst { it.saltos == listOf("wk" to "mq") }.coerceAtLeast(0)
            etiquetaPasso.text = "RECUPERAÇÃO"
            legenda.text = "O broker voltou: o worker publica o evento que estava guardado na outbox."
            // mostrarPasso overwrites the caption, so the delay keeps the recovery text on screen
            // for 1.5 s before the first step replaces it. The run counts as started from here.
            animando = true
            HandlerCompat.postDelayed(agendador, { animarTudo(passos, cor, inicio) }, passosAgendados, 1500)
        } else {
            animarTudo(passos, cor)
        }
    }

    /**
     * Events whose type starts with "report" get the colour the legend labels "relato"; all other
     * events get the "leitura do painel" colour.
     */
    private fun corDoEvento(evento: RastroEvento): Int =
        Color.parseColor(if (evento.tipo.startsWith("report")) "#D85A30" else "#378ADD")

    /**
     * Recursive chain: it shows step indice, animates its hops, and when the diagram reports
     * completion it posts the next index 450 ms later. The label always counts against the full
     * list, so a recovery that starts at index 2 of 5 shows "Passo 3 de 5".
     */
    private fun animarTudo(passos: List<PassoRastro>, cor: Int, indice: Int = 0) {
        // Running past the end, or the page being hidden, ends the chain and releases animando.
        // With 4 steps, the call with indice 4 lands here.
        if (indice >= passos.size || !visivel) { animando = false; return }
        animando = true
        val passo = passos[indice]
        mostrarPasso(passo, "Passo ${indice + 1} de ${passos.size}")
        diagrama.animar(passo.saltos, cor) {
            HandlerCompat.postDelayed(agendador, { animarTudo(passos, cor, indice + 1) }, passosAgendados, 450)
        }
    }

    /**
     * Sets the step label in upper case and the caption. It then recolours every chip: concepts
     * listed in the step are highlighted and all others are reset.
     */
    private fun mostrarPasso(passo: PassoRastro, posicao: String) {
        etiquetaPasso.text = posicao.uppercase()
        legenda.text = passo.legenda
        // Realça as etiquetas dos conceitos do passo e apaga as demais.
        for ((conceito, etiqueta) in etiquetas) {
            val ativo = conceito in passo.conceitos
            etiqueta.background = ui.arredondado(if (ativo) Paleta.destaque else Paleta.suave, 20)
            etiqueta.setTextColor(if (ativo) Color.WHITE else Paleta.tinta)
        }
    }

    // ---------- Atualização da tela ----------

    private fun atualizarTela() {
        // A local copy lets the null checks below smart-cast.
        val dados = estado
        introducao.text = if (dados == null) {
            "Conectando ao servidor…"
        } else {
            // With no known replica, the intro falls back to a generic phrase.
            val minha = minhaReplica?.let { "réplica $it" } ?: "uma das réplicas"
            "Estes processos trabalham juntos no servidor. Seu celular está ligado à $minha, destacada no desenho."
        }

        // Semáforo e celulares do diagrama, vindos do estado do sistema.
        diagrama.saude = saude(dados)
        // Stays null while the replica is unknown.
        diagrama.voce = minhaReplica?.let { chaveReplica(it) }
        // Labels per replica: an unknown count gives "Você" or "Celulares". My replica with 3
        // phones gives "Você +2". Another replica with 1 phone gives "1 celular", and with 0 gives
        // "0 celulares".
        diagrama.rotulosCelulares = listOf("api1", "api2").associate { key ->
            val celulares = dados?.processos?.firstOrNull {
                it.papel == "api" && chaveReplica(it.processo) == key
            }?.celulares
            val minha = minhaReplica?.let { chaveReplica(it) } == key
            chaveCelulares(key) to when {
                celulares == null -> if (minha) "Você" else "Celulares"
                minha -> if (celulares > 1) "Você +${celulares - 1}" else "Você"
                else -> "$celulares celular${if (celulares == 1) "" else "es"}"
            }
        }

        mostrarLinhaTempo()
        if (aula == null) mostrarAcoes()   // nao sobrescreve o passo a passo em curso

        // Métricas (clicáveis: explicam o conceito por trás de cada número).
        metricas.removeAllViews()
        val metricaDefs = listOf(
            Triple("bolt", "eventos na última hora", dados?.ultimaHora),
            Triple("queue", "esperando na outbox", dados?.pendentes),
            Triple("repeat", "reenvios ignorados", dados?.reenvios)
        )
        metricaDefs.forEachIndexed { i, (nome, rotulo, valor) ->
            val card = ui.coluna().apply {
                setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
                background = ui.arredondado(Color.WHITE, 16)
                isClickable = true
                addView(icone(nome, 22, Paleta.destaque))
                addView(ui.text(valor?.toString() ?: "—", 22f, Paleta.tinta, negrito = true).apply {
                    setPadding(0, context.dp(10), 0, 0)
                })
                addView(ui.text(rotulo, 11f, Paleta.apagado).apply {
                    setPadding(0, context.dp(4), 0, 0)
                })
                // Index i ties each card to a concept: 0 Pub/Sub, 1 Outbox, 2 Idempotência. This
                // list must stay in the same order as metricaDefs.
                setOnClickListener { explicarConceito(listOf("Pub/Sub", "Outbox", "Idempotência")[i]) }
            }
            metricas.addView(card, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                if (i > 0) marginStart = context.dp(8)
            })
        }
    }

    /** Traduz o estado dos processos no semáforo do diagrama. */
    private fun saude(dados: EstadoSistema?): Map<String, DiagramaRede.Saude> {
        // With no state, the map is empty.
        if (dados == null) return emptyMap()
        val apis = dados.processos.filter { it.papel == "api" }
        val coletor = dados.processos.firstOrNull { it.papel == "collector" }
        fun api(id: String) = apis.firstOrNull { chaveReplica(it.processo) == id }
        // Because false turns into null, phone nodes are shown as up or unknown, never as down.
        fun conectado(tem: Boolean) = if (tem) true else null    // sem celulares, fica desconhecido
        // The db and nginx nodes are marked up whenever state exists. The broker node follows
        // brokerNoAr, and the semil node follows the collector's last reading.
        return mapOf(
            "api1" to saudeDe(api("api1")?.vivo),
            "api2" to saudeDe(api("api2")?.vivo),
            "wk" to saudeDe(dados.processos.firstOrNull { it.papel == "worker" }?.vivo),
            "col" to saudeDe(coletor?.vivo),
            "db" to DiagramaRede.Saude.NO_AR,
            "nginx" to DiagramaRede.Saude.NO_AR,
            "mq" to saudeDe(dados.brokerNoAr),
            "semil" to saudeDe(coletor?.coletorOk),
            "cel1" to saudeDe(conectado(api("api1")?.celulares?.let { it > 0 } == true)),
            "cel2" to saudeDe(conectado(api("api2")?.celulares?.let { it > 0 } == true))
        )
    }

    /**
     * Maps the three-valued flag onto the three health states; null means no data.
     */
    private fun saudeDe(vivo: Boolean?) = when (vivo) {
        true -> DiagramaRede.Saude.NO_AR
        false -> DiagramaRede.Saude.FORA_DO_AR
        null -> DiagramaRede.Saude.DESCONHECIDA
    }

    private fun mostrarLinhaTempo() {
        linhaTempo.removeAllViews()
        val evento = ultimoEvento
        if (evento == null) {
            tituloLinhaTempo.text = "Nenhum evento ainda. Publique um relato e volte aqui."
            return
        }
        // The example trace gets a fixed title. Real events show their type and how long ago they
        // were created.
        tituloLinhaTempo.text = if (evento.eventoId == "exemplo") "Exemplo · relato publicado"
            else "${tituloEvento(evento.tipo)} · ${haQuanto(evento.criadoEm)}"
        val card = ui.coluna().apply {
            setPadding(context.dp(16), context.dp(10), context.dp(16), context.dp(10))
            background = ui.arredondado(Color.WHITE, 18)
        }
        // One row per step: an icon, the label, and the step's "+N ms" offset, or blank when there
        // is none.
        for (passo in passosDoRastro(evento)) {
            val linha = ui.linha().apply {
                setPadding(0, context.dp(7), 0, context.dp(7))
            }
            // Ícone do destino do primeiro salto do passo.
            val nome = passo.saltos.firstOrNull()?.second?.let { DiagramaRede.iconeDe(it) }
                ?: if (passo.rotulo.startsWith("Entregue")) "repeat" else "clock"
            linha.addView(icone(nome, 18, Paleta.destaque).apply {
                background = ui.arredondado(Paleta.suave, 10)
                setPadding(context.dp(7), context.dp(7), context.dp(7), context.dp(7))
            }, LinearLayout.LayoutParams(context.dp(32), context.dp(32)).apply { marginEnd = context.dp(12) })
            linha.addView(ui.text(passo.rotulo, 14f, Paleta.tinta), LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            linha.addView(ui.text(passo.ms?.let { "+$it ms" } ?: "", 13f, Paleta.apagado))
            card.addView(linha)
        }
        // Resumo com o tempo total; só aparece quando já há entregas.
        tempoTotal(evento)?.takeIf { evento.entregas.isNotEmpty() }?.let { total ->
            card.addView(View(context).apply { setBackgroundColor(Paleta.linha) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1
                ).apply { topMargin = context.dp(6) })
            val resumo = ui.linha().apply {
                setPadding(0, context.dp(12), 0, context.dp(4))
            }
            resumo.addView(ui.text("Do banco até os celulares", 14f, Paleta.tinta, negrito = true),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            resumo.addView(ui.text("$total ms", 15f, Paleta.destaque, negrito = true))
            card.addView(resumo)
        }
        linhaTempo.addView(card)
    }

    // ---------- Ações ----------

    private fun mostrarAcoes() {
        acoes.removeAllViews()
        val emAula = aula
        // Outside a lesson the buttons are Watch and Step by step. Inside one they are Back and
        // Next, and Next becomes Finish on the last step.
        val opcoes = if (emAula == null) {
            listOf("▶  Assistir" to { repetir() }, "Passo a passo" to { iniciarAula() })
        } else {
            val ultimo = passoDaAula >= emAula.size - 1
            listOf(
                "Voltar" to { irParaPasso(passoDaAula - 1) },
                (if (ultimo) "Concluir" else "Próximo") to {
                    // Re-checks the current index at click time, instead of using the ultimo
                    // captured when the buttons were built.
                    if (passoDaAula >= emAula.size - 1) encerrarAula() else irParaPasso(passoDaAula + 1)
                }
            )
        }
        opcoes.forEachIndexed { i, (rotulo, acao) ->
            val principal = if (emAula == null) i == 0 else i == 1
            acoes.addView(ui.botao(rotulo, principal, acao), LinearLayout.LayoutParams(
                0, context.dp(46), 1f).apply { if (i > 0) marginStart = context.dp(8) })
        }
    }

    private fun repetir() {
        // Ignored during a run, so repeated taps cannot start overlapping chains.
        if (animando) return
        // With no real event yet, the example trace is stored and drawn, so the timeline shows
        // what is being animated.
        val evento = ultimoEvento ?: rastroExemplo().also { ultimoEvento = it; atualizarTela() }
        animarTudo(passosDoRastro(evento), corDoEvento(evento))
    }

    private fun iniciarAula() {
        val evento = ultimoEvento ?: rastroExemplo().also { ultimoEvento = it; atualizarTela() }
        // Stops any automatic run, including its queued next step, so it does not mix with the
        // lesson steps. Also, animarAutomatico stays blocked while aula is set.
        diagrama.stop(); agendador.removeCallbacksAndMessages(passosAgendados); animando = false
        // The steps are copied into aula, so later reloads do not change the lesson while it is
        // running.
        aula = passosDoRastro(evento)
        irParaPasso(0)
    }

    private fun irParaPasso(indice: Int) {
        val emAula = aula ?: return
        // Clamping keeps Back on the first step and Next on the last; with 5 steps, -1 becomes 0
        // and 7 becomes 4.
        passoDaAula = indice.coerceIn(0, emAula.size - 1)
        val passo = emAula[passoDaAula]
        mostrarPasso(passo, "Passo ${passoDaAula + 1} de ${emAula.size}")
        // The completion callback is empty, so a lesson step animates once and never chains to the
        // next one.
        ultimoEvento?.let { diagrama.animar(passo.saltos, corDoEvento(it)) {} }
        mostrarAcoes()
    }

    private fun encerrarAula() {
        // Clearing aula lets the next reload show the default buttons and animate automatically
        // again.
        aula = null
        legendaInicial()
        mostrarAcoes()
    }

    private fun legendaInicial() {
        etiquetaPasso.text = "COMO LER O DESENHO"
        legenda.text = "Cada quadro é um processo. As bolinhas que andam são mensagens. Toque num quadro para saber o que ele faz."
    }

    // ---------- Componentes ----------

    private fun secao(titulo: String) =
        ui.text(titulo, 17f, Paleta.tinta, negrito = true).apply {
            setPadding(0, context.dp(28), 0, context.dp(6))
        }

    private fun icone(nome: String, tamanho: Int, cor: Int) =
        ImageView(context).apply {
            // Square icon with each side set to tamanho dp.
            setImageDrawable(DesenhoIcone(nome, cor))
            layoutParams = LinearLayout.LayoutParams(context.dp(tamanho), context.dp(tamanho))
        }

    /** Legenda do diagrama ("● no ar   ● relato…"), com cada bolinha na sua cor. */
    private fun textoLegenda(): CharSequence {
        // Builds a one-line legend in which only each "●" is coloured. For example, the span for
        // the first item covers [0, 1) and the label text after it keeps the default colour.
        val texto = SpannableStringBuilder()
        listOf(
            Color.parseColor("#16A34A") to "no ar",
            Paleta.perigo to "fora do ar",
            Color.parseColor("#D85A30") to "relato",
            Color.parseColor("#378ADD") to "leitura do painel"
        )
            .forEachIndexed { i, (cor, rotulo) ->
                if (i > 0) texto.append("    ")
                val ini = texto.length
                texto.append("●")
                texto.setSpan(ForegroundColorSpan(cor), ini, texto.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                texto.append(" $rotulo")
            }
        return texto
    }

    // ---------- Explicações ----------

    private fun explicarProcesso(key: String) {
        // Keys with no entry in explicacoesProcessos do nothing. The panel lists the live status
        // (when state is loaded), the description, the optional "Se cair" note, and the concept
        // with its text.
        val info = explicacoesProcessos[key] ?: return
        val corpo = ui.coluna()
        situacaoAoVivo(key)?.let { (texto, cor) ->
            corpo.addView(ui.text(texto, 14f, cor, negrito = true).apply {
                setPadding(0, context.dp(4), 0, context.dp(10))
            })
        }
        corpo.addView(ui.text(info.oQue, 15f, Paleta.tinta).apply { setLineSpacing(0f, 1.2f) })
        info.seCair?.let {
            corpo.addView(ui.text("Se cair: $it", 14f, Paleta.apagado).apply {
                setPadding(0, context.dp(12), 0, 0)
                setLineSpacing(0f, 1.2f)
            })
        }
        corpo.addView(ui.espaco(14))
        corpo.addView(ui.text("Conceito: ${info.conceito}", 13f, Paleta.destaque, negrito = true))
        corpo.addView(ui.text(explicacoesConceitos[info.conceito] ?: "", 13f, Paleta.apagado).apply {
            setPadding(0, context.dp(4), 0, context.dp(8))
        })
        ui.painel(info.titulo, corpo).show()
    }

    /** Situação ao vivo do processo, a partir do último estado lido. */
    private fun situacaoAoVivo(key: String): Pair<String, Int>? {
        // With no state loaded, no live line is shown.
        val dados = estado ?: return null
        if (key == "mq") {
            return if (dados.brokerNoAr) "● Conectado às réplicas" to Paleta.destaque
            else "● Fora do ar · ${dados.pendentes} evento(s) esperando na outbox" to Paleta.perigo
        }
        // The database line is fixed whenever state exists.
        if (key == "db") return "● Respondendo" to Paleta.destaque
        // When the collector's reading is unknown, the semil node shows no live line.
        if (key == "semil") return when (dados.processos.firstOrNull { it.papel == "collector" }?.coletorOk) {
            true -> "● Última leitura OK" to Paleta.destaque
            false -> "● Última leitura falhou" to Paleta.alerta
            else -> null
        }
        // Keys with no matching process, or no branch here, get no live line.
        val processo = when (key) {
            "api1", "api2" -> dados.processos.firstOrNull {
                it.papel == "api" && chaveReplica(it.processo) == key
            }
            "wk" -> dados.processos.firstOrNull { it.papel == "worker" }
            "col" -> dados.processos.firstOrNull { it.papel == "collector" }
            else -> null
        } ?: return null
        return if (processo.vivo) {
            // Whole seconds, rounded down: 12500 ms is shown as "12 s".
            val s = processo.idadeMs / 1000
            "● Vivo · último sinal há $s s${processo.celulares?.let { " · $it celular(es)" } ?: ""}" to
                Paleta.destaque
        } else {
            "● Sem sinal há ${processo.idadeMs / 1000} s" to Paleta.perigo
        }
    }

    private fun explicarConceito(conceito: String) {
        val corpo = ui.coluna()
        corpo.addView(ui.text(explicacoesConceitos[conceito] ?: "", 15f, Paleta.tinta).apply {
            setLineSpacing(0f, 1.2f)
            setPadding(0, context.dp(4), 0, context.dp(8))
        })
        // Only the idempotence panel adds a live number, and only after state has been loaded.
        if (conceito == "Idempotência") {
            estado?.let {
                corpo.addView(ui.text("Reenvios ignorados até agora: ${it.reenvios}", 13f, Paleta.apagado))
            }
        }
        ui.painel(conceito, corpo).show()
    }

    private fun haQuanto(iso: String): String = runCatching {
        // Clamped at zero, so a timestamp in the future reads as "há 0 s".
        val s = Duration.between(Instant.parse(iso), Instant.now()).seconds.coerceAtLeast(0)
        // 59 s gives "há 59 s", 61 s gives "há 1 min", and 7200 s gives "há 2 h". A string that
        // does not parse as an Instant yields "".
        when {
            s < 60 -> "há $s s"
            s < 3600 -> "há ${s / 60} min"
            else -> "há ${s / 3600} h"
        }
    }.getOrDefault("")
}
