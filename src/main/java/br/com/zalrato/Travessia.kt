/*
 * Models a crossing between two terminals, optionally carrying live status, community waits and
 * report counts.
 */
package br.com.zalrato

data class Travessia(
    val id: String,
    val nome: String,
    val tipo: String,
    val pontoA: Terminal,
    val pontoB: Terminal,
    val situacao: SituacaoTravessia?,
    val comunidadeA: EsperaComunidade?,
    val comunidadeB: EsperaComunidade?,
    val relatosAtivos: Int,
    val relatosParada: Int = 0,
    val rota: List<Pair<Double, Double>> = emptyList()
) {
    /**
     * Any value other than exactly "A", even "a" or null, returns pontoB.
     */
    fun terminal(lado: String): Terminal = if (lado == "A") pontoA else pontoB
    /**
     * No situacao means the crossing is not counted as stopped.
     */
    val parada: Boolean get() = situacao?.let { !it.operando } ?: false
}
