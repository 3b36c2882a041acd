/*
 * Pairs a list of Double pairs with a color string, compared by value.
 */
package br.com.zalrato

data class RotaMapa(
    val pontos: List<Pair<Double, Double>>,
    val color: String
)
