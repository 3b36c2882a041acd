/*
 * Holds one hour's wait values for sides A and B.
 */
package br.com.zalrato

data class MediaPorHora(
    val hora: Int,
    val esperaA: Int,
    val esperaB: Int
)
