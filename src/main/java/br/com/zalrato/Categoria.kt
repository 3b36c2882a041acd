package br.com.zalrato

/** Categoria com chave, rótulo, identificador de símbolo e cor. */
data class Categoria(val key: String, val rotulo: String, val simbolo: String, val color: String)
