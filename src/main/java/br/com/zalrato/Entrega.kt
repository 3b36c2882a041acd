/*
 * Records one event delivery: replica name, client count and delivery time.
 */
package br.com.zalrato

data class Entrega(val replica: String, val celulares: Int, val entregueEm: String)
