package br.com.zalrato

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Mapa da rede: cada processo do sistema é um quadro com ícone, nome e, quando conhecida, a sua saúde.
 *
 * A cor do quadro vem da saúde do processo: vermelha e tracejada (fora do ar), com bolinha verde (no ar)
 * ou neutra (saúde desconhecida).
 *
 * Mede [largura][PADRAO_LARGURA] x [altura][PADRAO_ALTURA] e escala tudo por
 * `largura disponível / PADRAO_LARGURA`, mantendo a proporção. A altura é calculada a partir da
 * largura, então o mapa respeita o espaço que lhe couber e as coordenadas continuam valendo.
 *
 * @param aoTocarProcesso chamado com a chave do quadro tocado.
 */
class DiagramaRede(
    context: Context,
    private val aoTocarProcesso: (String) -> Unit
) : View(context) {

    /** Saúde de cada processo, por chave; processo sem entrada fica com saúde desconhecida. */
    var saude: Map<String, Saude> = emptyMap()
        set(valor) { field = valor; invalidate() }

    /**
     * Chave do processo que for você. Quando informada, o seu quadro e o dos celulares correspondentes
     * ganham contorno destacado. Nula quando não há nenhum.
     */
    var voce: String? = null
        set(valor) { field = valor; invalidate() }

    /** Rótulo a mostrar no lugar do nome padrão, por chave de processo. */
    var rotulosCelulares: Map<String, String> = emptyMap()
        set(valor) { field = valor; invalidate() }

    /** Legenda da área da VPS. */
    var rotuloServidor: String = "VPS · SERVIDOR.EXAMPLE"
        set(valor) { field = valor; invalidate() }

    // Quadros: centro e legenda. Guardados por chave para que a saúde de cada serviço possa ser
    // mostrada no seu quadro.
    private data class Quadro(val x: Float, val y: Float, val rotulo: String)

    /**
     * Insertion order sets both the drawing order and which box wins a touch first.
     */
    private val processos: LinkedHashMap<String, Quadro> = linkedMapOf(
        "semil"  to Quadro(46f,  62f,  "Site SEMIL"),
        "cel1"   to Quadro(145f, 62f,  "Celulares"),
        "cel2"   to Quadro(255f, 62f,  "Celulares"),
        "nginx"  to Quadro(200f, 160f, "Nginx"),
        "api1"   to Quadro(110f, 252f, "API 1"),
        "mq"     to Quadro(200f, 252f, "RabbitMQ"),
        "api2"   to Quadro(290f, 252f, "API 2"),
        "wk"     to Quadro(200f, 338f, "Worker"),
        "col"    to Quadro(46f,  424f, "Coletor"),
        "db"     to Quadro(200f, 424f, "PostgreSQL")
    )

    /** Meia largura e meia altura de cada quadro. */
    private val metade = 34f to 28f

    /**
     * rotas picks these paths by index, so changing the order breaks the pulse routes.
     */
    private val seta: List<Path> = listOf(
        linha(46f, 90f, 46f, 396f),    // Site SEMIL -> Coletor (desce à esquerda)
        linha(145f, 90f, 180f, 132f),  // celular 1 -> Nginx
        linha(255f, 90f, 220f, 132f),  // celular 2 -> Nginx
        linha(180f, 188f, 125f, 224f), // Nginx -> API 1
        linha(220f, 188f, 275f, 224f), // Nginx -> API 2
        linha(166f, 252f, 144f, 252f), // RabbitMQ -> API 1
        linha(234f, 252f, 256f, 252f), // RabbitMQ -> API 2
        linha(200f, 310f, 200f, 280f), // Worker -> RabbitMQ
        linha(200f, 396f, 200f, 366f), // PostgreSQL -> Worker
        linha(110f, 280f, 170f, 396f), // API 1 -> PostgreSQL
        linha(290f, 280f, 230f, 396f), // API 2 -> PostgreSQL
        linha(80f, 424f, 166f, 424f)   // Coletor -> PostgreSQL
    )

    /** Caminho de cada fluxo, para a partícula segui-lo do emissor ao destino. */
    private val rotas: Map<Pair<String, String>, Path> = mapOf(
        ("semil" to "col") to seta[0],
        ("col" to "db") to seta[11],
        ("db" to "wk") to seta[8],
        ("wk" to "mq") to seta[7],
        ("api1" to "db") to seta[9],
        ("api2" to "db") to seta[10],
        ("mq" to "api1") to seta[5],
        ("mq" to "api2") to seta[6],
        ("cel1" to "api1") to Path().apply { moveTo(145f, 90f); lineTo(200f, 160f); lineTo(125f, 224f) },
        ("cel2" to "api2") to Path().apply { moveTo(255f, 90f); lineTo(200f, 160f); lineTo(275f, 224f) }
    )

    /** Pulsos em voo: o caminho a percorrer, se é percorrido ao contrário, e a cor. */
    private class Pacote(val medida: PathMeasure, val invertido: Boolean, val color: Int)

    private var pacotes: List<Pacote> = emptyList()
    private var inicio = 0L
    private var aoTerminar: (() -> Unit)? = null
    private val duracao = 800L

    private val density = resources.displayMetrics.density

    private val tintaLigacao = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.parseColor("#CBD5E1"); strokeCap = Paint.Cap.ROUND
    }
    private val zona = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bordaZona = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Paleta.linha }
    private val preenchimento = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borda = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val legenda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Paleta.apagado; letterSpacing = 0.08f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val bolinha = Paint(Paint.ANTI_ALIAS_FLAG)
    private val verde = Color.parseColor("#16A34A")

    private fun linha(x1: Float, y1: Float, x2: Float, y2: Float) = Path().apply { moveTo(x1, y1); lineTo(x2, y2) }

    /**
     * Dispara um pulso por [saltos] — cada um vai de um processo a outro, na cor [color], seguindo o
     * trecho do desenho. [concluir] roda quando todos terminam. Salto sem trecho correspondente é ignorado;
     * se nenhum tiver trecho, [concluir] roda na hora.
     */
    fun animar(saltos: List<Pair<String, String>>, color: Int, concluir: () -> Unit) {
        // The forward route wins. The reverse route is used only when the forward one is missing,
        // and a hop with neither is dropped.
        pacotes = saltos.mapNotNull { (de, para) ->
            val ida = rotas[de to para]
            val volta = rotas[para to de]
            (ida ?: volta)?.let { Pacote(PathMeasure(it, false), invertido = ida == null, color = color) }
        }
        // With no drawable hop, the callback runs synchronously, before animar returns.
        if (pacotes.isEmpty()) { concluir(); return }
        // A call made while pulses are still in flight replaces them, and the previous callback
        // never runs.
        aoTerminar = concluir
        // Every pulse measures time from this single start and shares the same 800 ms.
        inicio = SystemClock.uptimeMillis()
        postInvalidateOnAnimation()
    }

    /** Apaga os pulsos na hora, sem chamar a conclusão pendente. */
    fun stop() {
        pacotes = emptyList()
        aoTerminar = null
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val largura = MeasureSpec.getSize(widthMeasureSpec)
        // Height always follows width in the 340:474 ratio, and the height spec is ignored. A
        // width of 680 gives 948.
        val altura = (largura * PADRAO_ALTURA / PADRAO_LARGURA).toInt()
        setMeasuredDimension(largura, altura)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Scale factor from design units to pixels. For example, a width of 680 px gives 2, so the
        // point (200, 160) is drawn at (400, 320).
        val escala = width / PADRAO_LARGURA
        // Multiplying by d cancels the canvas scale, so text and strokes keep a fixed size in dp.
        // With a density of 2 and a width of 680, d is 1, and 10.5 * d comes out as 21 px, which
        // is 10.5 dp.
        val d = density / escala

        canvas.save()
        canvas.scale(escala, escala)

        legenda.textSize = 10f * d
        canvas.drawText("INTERNET", 12f, 20f, legenda)

        // Tudo abaixo da internet fica na caixa da VPS.
        zona.color = Paleta.fundo
        bordaZona.strokeWidth = 1f * d
        val areaVps = RectF(4f, 108f, 336f, 466f)
        // The fill is drawn before the stroke so the border stays visible on top.
        canvas.drawRoundRect(areaVps, 16f, 16f, zona)
        canvas.drawRoundRect(areaVps, 16f, 16f, bordaZona)
        Icones.draw(canvas, "servers", 22f, 124f, 13f, Paleta.apagado)
        canvas.drawText(rotuloServidor, 34f, 128f, legenda)

        tintaLigacao.strokeWidth = 1.6f * d
        for (path in seta) canvas.drawPath(path, tintaLigacao)

        text.textSize = 10.5f * d
        for ((chave, box) in processos) {
            val estado = saude[chave] ?: Saude.DESCONHECIDA
            // voce is a mutable property, so it cannot be smart-cast. The null check just before
            // it guards the !!.
            val meu = voce != null && (chave == voce || chave == chaveCelulares(voce!!))
            val caixa = RectF(box.x - metade.first, box.y - metade.second,
                box.x + metade.first, box.y + metade.second)

            // Processo fora do ar fica com contorno vermelho tracejado.
            preenchimento.color = if (estado == Saude.FORA_DO_AR) Color.parseColor("#FEF2F2") else Color.WHITE
            borda.color = when {
                estado == Saude.FORA_DO_AR -> Paleta.perigo
                meu -> Paleta.destaque
                else -> Paleta.linha
            }
            // The wider stroke marks your own box, and it stays at 2 dp whatever the scale.
            borda.strokeWidth = (if (meu) 2f else 1f) * d
            // The dash pattern is 5 units on and 4 off in design units, so it scales with the
            // view.
            borda.pathEffect = if (estado == Saude.FORA_DO_AR) DashPathEffect(floatArrayOf(5f, 4f), 0f) else null
            canvas.drawRoundRect(caixa, 12f, 12f, preenchimento)
            canvas.drawRoundRect(caixa, 12f, 12f, borda)

            // Sem saúde conhecida, o ícone fica neutro.
            val tom = when (estado) {
                Saude.FORA_DO_AR -> Paleta.perigo
                Saude.NO_AR -> Paleta.destaque
                Saude.DESCONHECIDA -> Paleta.apagado
            }
            Icones.draw(canvas, iconeDe(chave), box.x, box.y - 7f, 22f, tom)

            text.color = if (estado == Saude.FORA_DO_AR) Paleta.perigo else Paleta.tinta
            canvas.drawText(rotulosCelulares[chave] ?: box.rotulo, box.x, box.y + 19f, text)

            // Bolinha de saúde: verde no ar, vermelha fora do ar.
            if (estado != Saude.DESCONHECIDA) {
                bolinha.color = Color.WHITE
                // The white disc under the 3.4 dot leaves a 1.6-unit white ring.
                canvas.drawCircle(caixa.right - 7f, caixa.top + 7f, 5f, bolinha)
                bolinha.color = if (estado == Saude.NO_AR) verde else Paleta.perigo
                canvas.drawCircle(caixa.right - 7f, caixa.top + 7f, 3.4f, bolinha)
            }
        }

        // Pulsos em voo: cada um anda pelo seu trecho; terminam todos juntos e só então roda a conclusão.
        val t = ((SystemClock.uptimeMillis() - inicio).toFloat() / duracao).coerceIn(0f, 1f)
        // This is smoothstep. t = 0.25 gives s = 0.15625, and t = 0.5 gives 0.5, so the pulse
        // starts and stops slowly.
        val s = t * t * (3 - 2 * t) // suaviza a partida e a chegada
        val pos = FloatArray(2)
        for (pacote in pacotes) {
            // A route found only in the reverse direction is walked from its end back to its
            // start.
            pacote.medida.getPosTan((if (pacote.invertido) 1f - s else s) * pacote.medida.length, pos, null)
            bolinha.color = Color.WHITE
            // The 8-unit white disc gives the 6-unit pulse a 2-unit halo over the lines.
            canvas.drawCircle(pos[0], pos[1], 8f, bolinha)
            bolinha.color = pacote.color
            canvas.drawCircle(pos[0], pos[1], 6f, bolinha)
        }

        // The canvas is restored before the next frame is scheduled, so later drawing is unscaled.
        canvas.restore()

        if (pacotes.isNotEmpty()) {
            if (t < 1f) {
                postInvalidateOnAnimation()
            } else {
                pacotes = emptyList()
                // The callback is taken and cleared before it runs. If it calls animar again, the
                // new pulses and the new callback survive.
                val acabou = aoTerminar
                aoTerminar = null
                invalidate()
                acabou?.invoke()
            }
        }
    }

    override fun onTouchEvent(evento: MotionEvent): Boolean {
        // É preciso consumir o DOWN para receber o UP e tratar o toque como gesto.
        if (evento.action == MotionEvent.ACTION_DOWN) return true
        // Only DOWN and UP are consumed, and every other action is left to the parent.
        if (evento.action != MotionEvent.ACTION_UP) return false

        val escala = width / PADRAO_LARGURA
        // Touch coordinates are converted back to design units so they can be compared with the
        // box centres.
        val x = evento.x / escala
        val y = evento.y / escala
        processos.entries
            .firstOrNull { (_, box) -> abs(box.x - x) <= metade.first + 6f && abs(box.y - y) <= metade.second + 6f }
            ?.let {
                performClick()
                aoTocarProcesso(it.key)
            }
        // UP is consumed even when it lands outside every box.
        return true
    }

    /** O toque num quadro também conta como clique, para a acessibilidade. */
    override fun performClick(): Boolean {
        // The base call notifies the click listener and the accessibility services.
        super.performClick()
        return true
    }

    enum class Saude { DESCONHECIDA, NO_AR, FORA_DO_AR }

    companion object {
        private const val PADRAO_LARGURA = 340f
        private const val PADRAO_ALTURA = 474f

        /** Qual ícone representa cada processo. Chave sem ícone definido cai num raio neutro. */
        fun iconeDe(key: String): String = when (key) {
            "semil" -> "globe"
            "cel1", "cel2" -> "phone"
            "nginx" -> "balancer"
            "api1", "api2" -> "server"
            "wk" -> "gear"
            "mq" -> "queue"
            "db" -> "database"
            "col" -> "download"
            else -> "bolt"
        }
    }
}
