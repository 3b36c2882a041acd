package br.com.zalrato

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

    fun aceita(senha: Int): Boolean = senha == geracao
}
