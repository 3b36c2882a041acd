package br.com.zalrato

/** Estado do sistema informado pelo servidor. */
data class EstadoSistema(
    val atendidoPor: String,
    val processos: List<EstadoProcesso>,
    val brokerNoAr: Boolean,
    val pendentes: Int,
    val ultimaHora: Int,
    val reenvios: Int,
    val coletas24h: Int,
    val eventos: List<RastroEvento>,
)
