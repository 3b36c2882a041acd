package br.com.zalrato

/** Espera estimada a partir dos relatos da comunidade. */
data class EsperaComunidade(
    val minutosEspera: Int,
    /** Quantos relatos compõem a estimativa. */
    val relatos: Int,
)
