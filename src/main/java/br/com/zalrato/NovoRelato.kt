/*
 * Holds a report being submitted and turns it into a JSON object with English keys.
 */
package br.com.zalrato

import org.json.JSONObject

data class NovoRelato(
    val travessiaId: String,
    val lado: String,
    val categoria: String,
    val minutosEspera: Int?,
    val descricao: String,
    val latitude: Double,
    val longitude: Double,
) {
    /**
     * A null wait is written as JSONObject.NULL so the key stays present, and the description is
     * trimmed.
     */
    fun json(): JSONObject = JSONObject()
        .put("crossingId", travessiaId)
        .put("side", lado)
        .put("category", categoria)
        .put("waitMinutes", minutosEspera ?: JSONObject.NULL)
        .put("description", descricao.trim())
        .put("latitude", latitude)
        .put("longitude", longitude)
}
