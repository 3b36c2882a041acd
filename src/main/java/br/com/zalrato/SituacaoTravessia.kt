package br.com.zalrato

import java.time.Duration
import java.time.Instant

/**
 * coletadoEm must parse as an ISO-8601 instant; a time ahead of the clock gives a negative gap,
 * never late.
 */
data class SituacaoTravessia(
    val esperaA: Int,
    val esperaB: Int,
    val embarcacoes: Int,
    val operando: Boolean,
    val climaA: String?,
    val climaB: String?,
    val periodo: String?,
    val aviso: String?,
    val fonte: String,
    val coletadoEm: String,
    val atrasadoNoServidor: Boolean
) {
    // Atrasado quando o servidor marca, quando a coleta passou de 10 minutos ou quando a data não pode ser lida.
    val atrasado: Boolean
        get() = atrasadoNoServidor || runCatching {
            Duration.between(Instant.parse(coletadoEm), Instant.now()) > Duration.ofMinutes(10)
        }.getOrDefault(true)
}
