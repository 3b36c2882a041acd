/*
 * Wait levels that nivelEspera returns, each with a display label and hex colour.
 */
package br.com.zalrato

enum class NivelEspera(val rotulo: String, val color: String) {
    BAIXA("Tranquila", "#15803D"),
    MEDIA("Moderada", "#B45309"),
    ALTA("Longa", "#B91C1C"),
    FECHADA("Sem operação", "#64748B"),
    DESCONHECIDA("Sem dados", "#64748B"),
}
