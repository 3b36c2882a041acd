/*
 * Draws a bar chart of average wait per hour from a Historico, with two adjacent bars in each of
 * 24 hour slots: one for A and one for B. A bar whose hour equals melhorA or melhorB is painted in
 * the BAIXA color instead of its usual color. onMeasure fixes the height at 170dp, and onDraw
 * scales every bar against the largest wait.
 */
package br.com.zalrato

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Espera média por hora do dia, A e B lado a lado. */
class GraficoHistorico(context: Context, private val historico: Historico) : View(context) {

    private val barraA = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Paleta.marinho }
    private val barraB = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Paleta.destaque }
    /**
     * The highlight color is parsed from a color string, and Color.parseColor throws
     * IllegalArgumentException if it can't parse it.
     */
    private val melhor = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(NivelEspera.BAIXA.color) }
    private val rotulo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Paleta.apagado; textSize = context.dp(10).toFloat(); textAlign = Paint.Align.CENTER
    }
    private val grade = Paint().apply { color = Paleta.linha; strokeWidth = context.dp(1).toFloat() }

    init {
        // The accessibility text is built once at construction.
        contentDescription = "Espera média por hora. " + historico.porHora.joinToString("; ") {
            "${it.hora}h: ${it.esperaA} e ${it.esperaB} minutos"
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored, and the width takes the spec's size whatever its mode.
        setMeasuredDimension(w, context.dp(170))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The baseline sits 18dp above the bottom, and the labels are drawn 4dp above the bottom,
        // below the baseline.
        val altura = height - dp(context, 18f)          // reserva espaço para os rótulos
        val topo = dp(context, 8f)
        // The floor of 10 keeps an empty list or small waits from dividing by zero or filling the
        // height. For example, a maximum of 4 minutes scales to 10, so a 4-minute bar fills 40%.
        val maximo = (historico.porHora.maxOfOrNull { maxOf(it.esperaA, it.esperaB) } ?: 0).coerceAtLeast(10)
        // For example, at a width of 480px each slot is 20px and each bar is 7.2px, with the first
        // bar starting 2.4px into its slot.
        val larguraHora = width / 24f
        val largura = larguraHora * 0.36f

        // linha de base
        canvas.drawLine(0f, altura, width.toFloat(), altura, grade)

        historico.porHora.forEach { hora ->
            val x = hora.hora * larguraHora + larguraHora * 0.12f
            val altA = (altura - topo) * hora.esperaA / maximo
            val altB = (altura - topo) * hora.esperaB / maximo

            // A null melhorA never equals an hour, so no bar is highlighted.
            canvas.drawRect(x, altura - altA, x + largura, altura,
                if (historico.melhorA == hora.hora) melhor else barraA)
            canvas.drawRect(x + largura, altura - altB, x + 2 * largura, altura,
                if (historico.melhorB == hora.hora) melhor else barraB)
        }
        // rótulos de hora a cada 3
        (0..23 step 3).forEach { h ->
            canvas.drawText("${h}h", h * larguraHora + larguraHora / 2, height - dp(context, 4f), rotulo)
        }
    }

    private fun dp(context: Context, valor: Float): Float =
        valor * context.resources.displayMetrics.density
}
