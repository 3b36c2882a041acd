package br.com.zalrato

/** Histórico de uma travessia (espera média por hora em A e em B). */
data class Historico(
    val travessiaId: String,
    val porHora: List<MediaPorHora>,
    val melhorA: Int?,   // hora com a menor espera em A
    val melhorB: Int?,   // hora com a menor espera em B
)
