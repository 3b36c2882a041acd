/*
 * Immutable value of saltos as string pairs, label texts, conceptos and optional ms.
 */
package br.com.zalrato

data class PassoRastro(
    val saltos: List<Pair<String, String>>,
    val rotulo: String,
    val legenda: String,
    val conceitos: List<String>,
    val ms: Long?,
)
