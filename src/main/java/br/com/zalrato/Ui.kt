/*
 * Builds Android views in code from one Context: rounded GradientDrawable backgrounds, text views,
 * vertical and horizontal LinearLayouts, buttons, chips, inputs, spanned number text and a bottom
 * sheet Dialog. Colors come from Paleta and every size passes through context.dp, so callers give
 * dp values. Most builders reuse arredondado for backgrounds and text for styled labels.
 */
package br.com.zalrato

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class Ui(val context: Context) {
    /**
     * Both the corner radius and the 1-dp stroke go through context.dp, and the stroke is added
     * only when borda is non-null, so arredondado(c) gives a borderless 16-dp rounded fill.
     */
    fun arredondado(color: Int, raio: Int = 16, borda: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = context.dp(raio).toFloat()
        if (borda != null) setStroke(context.dp(1), borda)
    }

    fun text(valor: CharSequence, size: Float = 15f, color: Int = Paleta.tinta, negrito: Boolean = false) = TextView(context).apply {
        text = valor; textSize = size; setTextColor(color); if (negrito) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); includeFontPadding = false
    }
    fun coluna() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    fun linha() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * Width 1 is raw pixels, height is in dp, and LinearLayout.LayoutParams take effect only
     * inside a LinearLayout parent.
     */
    fun espaco(height: Int) = View(context).apply { layoutParams = LinearLayout.LayoutParams(1, context.dp(height)) }

    /**
     * principal picks white text on Paleta.destaque, otherwise Paleta.tinta text on Paleta.suave,
     * and the 48-dp minimum height keeps the touch target usable.
     */
    fun botao(rotulo: String, principal: Boolean = false, aoTocar: () -> Unit) = TextView(context).apply {
        text = rotulo; textSize = 15f; gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(if (principal) Color.WHITE else Paleta.tinta)
        background = arredondado(if (principal) Paleta.destaque else Paleta.suave, 14)
        minHeight = context.dp(48); setPadding(context.dp(16), 0, context.dp(16), 0)
        isClickable = true; isFocusable = true; contentDescription = rotulo; setOnClickListener { aoTocar() }
    }
    /**
     * A selected chip turns white and medium-weight on a Paleta.tinta fill, the reverse of its
     * unselected colors, and radius 20 on a 40-dp height makes a pill.
     */
    fun etiqueta(rotulo: String, selecionada: Boolean, aoTocar: () -> Unit) = text(rotulo, 14f, if (selecionada) Color.WHITE else Paleta.tinta, selecionada).apply {
        gravity = Gravity.CENTER
        minHeight = context.dp(40)
        setPadding(context.dp(16), 0, context.dp(16), 0)
        background = arredondado(if (selecionada) Paleta.tinta else Paleta.suave, 20)
        isClickable = true
        isFocusable = true
        contentDescription = rotulo
        setOnClickListener { aoTocar() }
    }

    /**
     * With the default empty valor the field starts blank, so the hint shows.
     */
    fun entrada(dica: String, valor: String = "") = EditText(context).apply {
        hint = dica; setText(valor); textSize = 15f; setTextColor(Paleta.tinta); setHintTextColor(Paleta.apagado)
        background = arredondado(Paleta.suave, 12); setPadding(context.dp(14), context.dp(12), context.dp(14), context.dp(12))
    }

    /**
     * Returns the same TextView after adding 16 dp above and 8 dp below.
     */
    fun rotulo(valor: String) = text(valor, 13f, Paleta.apagado, true).also { it.setPadding(0, it.context.dp(16), 0, it.context.dp(8)) }
    /**
     * Null gives a plain dash with no spans. With valor 12 and size 32, "12" is drawn at 32 dp and
     * " min" at 16 dp, all in color. Odd sizes are halved by integer division, so 33 gives 16.
     */
    fun minutos(valor: Int?, color: Int, size: Int = 32): CharSequence {
        if (valor == null) return "—"
        val numero = valor.toString(); val t = SpannableStringBuilder("$numero min")
        t.setSpan(AbsoluteSizeSpan(size, true), 0, numero.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        t.setSpan(AbsoluteSizeSpan(size / 2, true), numero.length, t.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        t.setSpan(ForegroundColorSpan(color), 0, t.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return t
    }

    /**
     * Unlike minutos, the whole string gets one size and one color.
     */
    fun grande(valor: String, color: Int, size: Int): CharSequence = SpannableStringBuilder(valor).apply {
        setSpan(AbsoluteSizeSpan(size, true), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // Bottom-anchored dialog with rounded top corners and a drag handle
    fun painel(titulo: String, conteudo: View): Dialog = Dialog(context).apply {
        // cornerRadii holds x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded.
        val caixa = coluna().apply {
            setPadding(context.dp(24), context.dp(10), context.dp(24), context.dp(24))
            val r = context.dp(24).toFloat()
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f) }
        }
        // Inside Dialog.apply a bare context resolves to the Dialog's own, so the Ui context is
        // named explicitly.
        val alça = View(this@Ui.context).apply { background = arredondado(Paleta.linha, 2) }
        caixa.addView(alça, LinearLayout.LayoutParams(this@Ui.context.dp(40), this@Ui.context.dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = this@Ui.context.dp(18) })
        caixa.addView(text(titulo, 20f, Paleta.tinta, true)); caixa.addView(espaco(4)); caixa.addView(conteudo)
        // The ScrollView lets content taller than the screen scroll inside the sheet.
        setContentView(ScrollView(this@Ui.context).apply { addView(caixa) })
        // The transparent window background lets the rounded top corners show. ADJUST_RESIZE
        // shrinks the window for the keyboard instead of covering the inputs.
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM); setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setWindowAnimations(android.R.style.Animation_InputMethod); setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }
}
