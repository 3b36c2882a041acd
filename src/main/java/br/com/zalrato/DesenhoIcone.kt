package br.com.zalrato

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Drawable transparente que desenha o glifo `nome` de Icones, centralizado
 *  nos limites e na cor dada. */
class DesenhoIcone(private val nome: String, private val color: Int) : Drawable() {
    override fun draw(canvas: Canvas) {
        val b = bounds
        // Uses the smaller side so the glyph fits non-square bounds, e.g. 48x32 gives size 32.
        Icones.draw(canvas, nome, b.exactCenterX(), b.exactCenterY(), minOf(b.width(), b.height()).toFloat(), color)
    }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    /**
     * Translucent because only the glyph is painted and the rest stays transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
