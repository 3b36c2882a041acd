/*
 * Immutable record with ids, Double coordinates, optional minutosEspera and an Int versao;
 * data-class equality compares every field.
 */
package br.com.zalrato

data class Relato(
    val id: String,
    val autorId: String,
    val travessiaId: String,
    val lado: String,
    val categoria: String,
    val minutosEspera: Int?,
    val descricao: String,
    val latitude: Double,
    val longitude: Double,
    val situacao: String,
    val versao: Int,
    val criadoEm: String,
    val atualizadoEm: String,
)
