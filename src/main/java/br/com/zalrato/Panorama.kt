/*
 * Groups a list of Travessia, a list of Relato and an InfoFonte into one data-class value.
 */
package br.com.zalrato

data class Panorama(
    val travessias: List<Travessia>,
    val relatos: List<Relato>,
    val fonte: InfoFonte,
)
