/*
 * Converts between the app's data objects and JSON text with org.json. Reports go both ways:
 * json() builds an object, codificarRelatos joins many into an array string, and lerRelato and
 * lerRelatos parse them back. Crossings and history are only read: lerTravessias and lerHistorico
 * parse the top-level text and call the private readers for terminals, status and community waits.
 * Inside arrays, itens drops entries that fail to parse instead of failing the whole list.
 * Malformed top-level text throws, except in lerRelatos, which returns an empty list.
 */
package br.com.zalrato

import org.json.JSONArray
import org.json.JSONObject

// --- Conversão entre objetos e JSON ---

private fun JSONObject.text(nome: String): String? = if (isNull(nome)) null else optString(nome)
/**
 * Gives null when the key is absent or holds JSON null; a value that cannot be read as an int
 * still makes getInt throw.
 */
private fun JSONObject.numero(nome: String): Int? = if (isNull(nome) || !has(nome)) null else getInt(nome)
/**
 * A null array gives an empty list, and any element that is not an object or whose reader throws
 * is skipped, so one bad entry shortens the list without aborting it.
 */
private fun <T> JSONArray?.itens(ler: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { indice ->
        runCatching { ler(getJSONObject(indice)) }.getOrNull()
    }
}

/**
 * A null wait is written as JSON null so the key stays present, and lerRelato reads it back as
 * null through numero.
 */
fun Relato.json(): JSONObject = JSONObject()
    .put("id", id)
    .put("authorId", autorId)
    .put("crossingId", travessiaId)
    .put("side", lado)
    .put("category", categoria)
    .put("waitMinutes", minutosEspera ?: JSONObject.NULL)
    .put("description", descricao)
    .put("latitude", latitude)
    .put("longitude", longitude)
    .put("status", situacao)
    .put("version", versao)
    .put("createdAt", criadoEm)
    .put("updatedAt", atualizadoEm)

/**
 * Every field except description and waitMinutes is read with a get call and throws if missing; a
 * missing description becomes an empty string through optString.
 */
fun lerRelato(o: JSONObject): Relato = Relato(
    id = o.getString("id"),
    autorId = o.getString("authorId"),
    travessiaId = o.getString("crossingId"),
    lado = o.getString("side"),
    categoria = o.getString("category"),
    minutosEspera = o.numero("waitMinutes"),
    descricao = o.optString("description"),
    latitude = o.getDouble("latitude"),
    longitude = o.getDouble("longitude"),
    situacao = o.getString("status"),
    versao = o.getInt("version"),
    criadoEm = o.getString("createdAt"),
    atualizadoEm = o.getString("updatedAt")
)

fun codificarRelatos(dados: List<Relato>): String =
    JSONArray().apply { dados.forEach { put(it.json()) } }.toString()

/**
 * Any error, including text that is not a JSON array, gives an empty list, so callers cannot tell
 * bad input from no reports.
 */
fun lerRelatos(text: String): List<Relato> =
    runCatching { JSONArray(text).itens { lerRelato(it) } }.getOrElse { emptyList() }

private fun lerTerminal(o: JSONObject): Terminal = Terminal(
    nome = o.getString("name"),
    endereco = o.optString("address"),
    latitude = o.getDouble("latitude"),
    longitude = o.getDouble("longitude")
)

/**
 * A null object gives null, but a present object missing either key throws.
 */
private fun lerComunidade(o: JSONObject?): EsperaComunidade? = o?.let {
    EsperaComunidade(it.getInt("waitMinutes"), it.getInt("reports"))
}

/**
 * Optional text fields go through text(), so JSON null becomes null; a missing "stale" reads as
 * false.
 */
private fun lerSituacao(o: JSONObject?): SituacaoTravessia? = o?.let {
    SituacaoTravessia(
        esperaA = it.getInt("waitA"),
        esperaB = it.getInt("waitB"),
        embarcacoes = it.getInt("boats"),
        operando = it.getBoolean("operating"),
        climaA = it.text("weatherA"),
        climaB = it.text("weatherB"),
        periodo = it.text("period"),
        aviso = it.text("notice"),
        fonte = it.getString("source"),
        coletadoEm = it.getString("collectedAt"),
        atrasadoNoServidor = it.optBoolean("stale")
    )
}

/** Lê uma travessia do JSON; sem "route", usa a rota da travessia de mesmo id no catálogo. */
fun lerTravessia(o: JSONObject): Travessia {
    val comunidade = o.optJSONObject("community")
    val identificador = o.getString("id")
    val rotaJson = o.optJSONArray("route")
    val rotaLida = if (rotaJson == null) {
        // With no "route" key, the route of the catalogue entry with the same id is used, or an
        // empty list if no entry matches.
        catalogoTravessias.find { it.id == identificador }?.rota ?: emptyList()
    } else {
        (0 until rotaJson.length()).map { indice ->
            val par = rotaJson.getJSONArray(indice)
            // Each point must be a nested array of at least two numbers; a bad point throws and
            // fails the whole crossing, which itens then drops.
            Pair(par.getDouble(0), par.getDouble(1))
        }
    }
    return Travessia(
        id = identificador,
        nome = o.getString("name"),
        tipo = o.getString("kind"),
        pontoA = lerTerminal(o.getJSONObject("pointA")),
        pontoB = lerTerminal(o.getJSONObject("pointB")),
        situacao = lerSituacao(o.optJSONObject("status")),
        comunidadeA = lerComunidade(comunidade?.optJSONObject("A")),
        comunidadeB = lerComunidade(comunidade?.optJSONObject("B")),
        relatosAtivos = o.optInt("activeReports"),
        relatosParada = o.optInt("stopReports"),
        rota = rotaLida
    )
}

fun lerTravessias(text: String): Pair<List<Travessia>, InfoFonte> {
    val o = JSONObject(text)
    // A missing "source" becomes an empty object, so InfoFonte gets nulls and false instead of an
    // exception; a missing "crossings" gives an empty list.
    val fonte = o.optJSONObject("source") ?: JSONObject()
    val travessias = o.optJSONArray("crossings").itens { lerTravessia(it) }
    val info = InfoFonte(
        modo = fonte.text("mode"),
        disponivel = fonte.optBoolean("available"),
        ultimoSucessoEm = fonte.text("lastSuccessAt"),
        ultimoErro = fonte.text("lastError")
    )
    return travessias to info
}

fun lerHistorico(text: String): Historico {
    val o = JSONObject(text)
    // Without "bestHour", the empty object makes both best values null, while "crossingId" is
    // still required.
    val melhor = o.optJSONObject("bestHour") ?: JSONObject()
    return Historico(
        travessiaId = o.getString("crossingId"),
        porHora = o.optJSONArray("hourly").itens {
            // Hourly entries missing any of the three keys are dropped by itens.
            MediaPorHora(it.getInt("hour"), it.getInt("waitA"), it.getInt("waitB"))
        },
        melhorA = melhor.numero("A"),
        melhorB = melhor.numero("B")
    )
}
