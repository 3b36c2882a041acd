package br.com.zalrato

import android.content.Context

// ---------------- Utilitários visuais ----------------
fun Context.dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()
