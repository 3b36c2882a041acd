/*
 * Immutable event record; origem, travessiaId and publicadoEm may be null, timestamps stay
 * strings.
 */
package br.com.zalrato

data class RastroEvento(
    val eventoId: String,
    val tipo: String,
    val origem: String?,
    val travessiaId: String?,
    val criadoEm: String,
    val publicadoEm: String?,
    val entregas: List<Entrega>,
)
