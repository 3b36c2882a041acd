/*
 * Holds one map marker's id, coordinates, color and terminal flag.
 */
package br.com.zalrato

data class MarcadorMapa(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val color: String,
    val terminal: Boolean
)
