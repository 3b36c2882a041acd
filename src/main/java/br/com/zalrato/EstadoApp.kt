package br.com.zalrato

import java.net.URI

const val SERVIDOR_OFICIAL = "https://servidor.example"

/** Guarda o servidor escolhido e qual geração de escolha ainda vale. */
class EstadoApp {
    var servidor = ""
        private set

    // Cresce a cada troca de servidor; respostas de uma geração anterior deixam de ser aceitas.
    var geracao = 0
        private set

    fun selecionar(servidor: String) {
        this.servidor = normalizarServidor(servidor)
        // Normalizing throws first on a bad address, leaving servidor and geracao unchanged.
        geracao++
    }

    fun aceita(token: Int): Boolean = token == geracao
}

/**
 * Valida e normaliza o endereço do servidor: só http ou https com host, sem senha, parâmetros nem fragmento.
 * Esquema e host ficam em minúsculas e o caminho perde as barras finais.
 */
fun normalizarServidor(valor: String): String {
    val uri = URI(valor.trim())
    val esquema = uri.scheme?.lowercase()
    val host = uri.host
    require(esquema in listOf("http", "https") && !host.isNullOrBlank()) {
        "Use um endereço completo, começando com http:// ou https://."
    }

    // A port of -1 means none was given.
    require(
        uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null &&
            uri.port in -1..65535
    ) {
        "O endereço não deve conter senha, parâmetros ou fragmentos."
    }

    return URI(
        esquema,
        null,
        host.lowercase(),
        uri.port,
        (uri.path ?: "").trimEnd('/'),
        null,
        null
    ).toString()
}
