/*
 * Immutable value pairing a terminal's name and address with coordinates.
 */
package br.com.zalrato

data class Terminal(val nome: String, val endereco: String, val latitude: Double, val longitude: Double)
