package br.com.zalrato

/** Estado de um processo do servidor. */
data class EstadoProcesso(
    /** Nome do processo. */
    val processo: String,
    /** O que faz, numa frase. */
    val papel: String,
    val vivo: Boolean,
    val idadeMs: Long,
    val celulares: Int?,
    val broker: Boolean?,
    val coletorOk: Boolean?,
)
