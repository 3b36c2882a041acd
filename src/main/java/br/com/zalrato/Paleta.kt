/*
 * Holds shared colour constants as ARGB ints, parsed once when the object is first used;
 * PainelMapa draws its notice and locate button text with tinta.
 */
package br.com.zalrato

import android.graphics.Color

object Paleta {
    val marinho = Color.parseColor("#0B2E4F")
    val tinta = Color.parseColor("#0F172A")
    val destaque = Color.parseColor("#0B7A8A")
    val apagado = Color.parseColor("#64748B")
    val fundo = Color.parseColor("#F5F7FA")
    val suave = Color.parseColor("#EEF2F6")
    val linha = Color.parseColor("#E2E8F0")
    val alerta = Color.parseColor("#B45309")
    val perigo = Color.parseColor("#DC2626")
}
