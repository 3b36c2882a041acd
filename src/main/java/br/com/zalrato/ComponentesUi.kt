package br.com.zalrato

import android.content.Context

// ---------------- Utilitários visuais ----------------
fun Context.dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()

// Mesma conta, para quem passa o contexto como argumento; o nome na JVM evita o choque com a extensão.
@JvmName("dpDoContexto")
fun dp(context: Context, valor: Int): Int = context.dp(valor)
