package br.com.zalrato

/** Estado da fonte de dados. */
data class InfoFonte(
    val modo: String?,
    val disponivel: Boolean,
    val ultimoSucessoEm: String?,
    val ultimoErro: String?,
)
