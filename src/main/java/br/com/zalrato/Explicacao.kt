package br.com.zalrato

/** Um cartão: o assunto, o que faz, o conceito e o que acontece se cair. */
data class Explicacao(
    val titulo: String,
    val oQue: String,
    val conceito: String,
    val seCair: String?,
)
