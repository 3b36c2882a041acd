/*
 * Builds a horizontally scrolling row of tags with at most one highlighted, the one whose index
 * equals selecionada. Each redraw removes every tag and adds them again from rotulos. Tapping a
 * tag stores its index, redraws the row and then calls aoMudar.
 */
package br.com.zalrato

import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/** Escolha única entre etiquetas. */
class Escolha(
    private val ui: Ui,
    private var rotulos: List<String>,
    inicial: Int = 0,
    private val aoMudar: (Int) -> Unit = {},
) {
    private val linha = ui.linha()
    val view: HorizontalScrollView = HorizontalScrollView(ui.context).apply {
        isHorizontalScrollBarEnabled = false; addView(linha)
    }
    var selecionada = inicial; private set

    init { atualizarTela() }

    // selecionada is kept as it is, so a shorter list can leave no tag highlighted.
    fun trocarRotulos(values: List<String>) { rotulos = values; atualizarTela() }

    private fun atualizarTela() {
        linha.removeAllViews()
        rotulos.forEachIndexed { i, rotulo ->
            val etq = ui.etiqueta(rotulo, i == selecionada) {
                // The row is redrawn before aoMudar runs, so the new highlight is already in place
                // when the callback sees it.
                selecionada = i; atualizarTela(); aoMudar(i)
            }
            linha.addView(etq, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ui.context, 40)).apply {
                marginEnd = dp(ui.context, 8)
            })
        }
    }
}
