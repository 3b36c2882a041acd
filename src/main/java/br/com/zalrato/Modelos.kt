/*
 * Holds the fixed category list and the ferry crossing catalogue, plus helpers over them that map
 * a wait in minutes to a level, label crossing types, judge location age, validate a new report
 * and filter reports. validarRelato checks ids and keys against these same two lists, so adding an
 * entry there makes it accepted input.
 */
package br.com.zalrato

/**
 * Order matters: infoCategoria returns the first entry for any unknown key.
 */
val categorias = listOf(
    Categoria("fila", "Fila grande", "≡", "#C2410C"),
    Categoria("embarque_lento", "Embarque lento", "◷", "#B45309"),
    Categoria("interrompida", "Travessia parada", "■", "#B91C1C"),
    Categoria("clima", "Neblina ou mar agitado", "≈", "#1D4ED8"),
    Categoria("acidente", "Acidente no acesso", "!", "#7C3AED"),
)

/**
 * Each rota begins at the first terminal's coordinates and ends at the second's.
 */
val catalogoTravessias = listOf(
    Travessia(
        "santos-guaruja",
        "Santos ⇄ Guarujá",
        "veiculos",
        Terminal("Santos", "Praça Gago Coutinho, 525 - Ponta da Praia", -23.98692, -46.29379),
        Terminal("Guarujá", "Av. Ademar de Barros, 3300", -23.98832, -46.28944),
        null,
        null,
        null,
        0,
        rota = listOf(
            -23.98692 to -46.29379,
            -23.98832 to -46.28944,
        ),
    ),
    Travessia(
        "santos-vicente-de-carvalho",
        "Santos ⇄ Vicente de Carvalho",
        "pedestres",
        Terminal("Santos", "Praça da República - Centro", -23.93171, -46.32451),
        Terminal("Vicente de Carvalho", "Av. Thiago Ferreira", -23.93964, -46.30827),
        null,
        null,
        null,
        0,
        rota = listOf(
            -23.93171 to -46.32451,
            -23.93075 to -46.32423,
            -23.93068 to -46.32406,
            -23.93152 to -46.31825,
            -23.93313 to -46.31383,
            -23.93512 to -46.31194,
            -23.94001 to -46.31023,
            -23.93963 to -46.30835,
            -23.93964 to -46.30827,
        ),
    ),
    Travessia(
        "bertioga-guaruja",
        "Bertioga ⇄ Guarujá",
        "veiculos",
        Terminal("Bertioga", "Av. Henrique Costabile, 50 - Jardim Veleiros", -23.85639, -46.14465),
        Terminal("Guarujá", "Estrada Guarujá-Bertioga, km 29", -23.86028, -46.14337),
        null,
        null,
        null,
        0,
        rota = listOf(
            -23.85639 to -46.14465,
            -23.86028 to -46.14337,
        ),
    ),
)

fun infoCategoria(key: String) =
    categorias.find { it.key == key } ?: categorias.first()

/**
 * A closed crossing wins over missing minutes, and the bounds are inclusive, so 20 gives BAIXA, 21
 * and 45 give MEDIA, and 46 gives ALTA.
 */
fun nivelEspera(minutos: Int?, operando: Boolean = true) = when {
    !operando -> NivelEspera.FECHADA
    minutos == null -> NivelEspera.DESCONHECIDA
    minutos <= 20 -> NivelEspera.BAIXA
    minutos <= 45 -> NivelEspera.MEDIA
    else -> NivelEspera.ALTA
}

/**
 * Any value other than "pedestres" gets the vehicles label.
 */
fun rotuloTipo(tipo: String): String =
    if (tipo == "pedestres") "Pedestres e ciclistas" else "Veículos e pedestres"

/**
 * True only for ages from 0 to 120 000 ms inclusive, so a negative age is not recent.
 */
fun localizacaoRecente(idadeMillis: Long): Boolean =
    (0L..120_000L).contains(idadeMillis)

/**
 * Checks run in order and the first failure's message is returned; null means every field passed.
 */
fun validarRelato(
    travessiaId: String,
    lado: String,
    categoria: String,
    minutosEspera: Int?,
    descricao: String,
    latitude: Double,
    longitude: Double,
): String? = when {
    catalogoTravessias.none { it.id == travessiaId } -> "Escolha a travessia."
    lado !in listOf("A", "B") -> "Escolha de que lado você está."
    categorias.none { it.key == categoria } -> "Escolha o tipo de relato."
    // A missing wait is allowed.
    minutosEspera != null && minutosEspera !in 0..600 ->
        "A espera deve ficar entre 0 e 600 minutos."
    // Length is counted after trimming, matching what NovoRelato.json sends.
    descricao.trim().length > 400 -> "Use no máximo 400 caracteres."
    // NaN fails isFinite before the range test runs.
    !latitude.isFinite() || latitude !in -90.0..90.0 ||
        !longitude.isFinite() || longitude !in -180.0..180.0 ->
        "Escolha um ponto válido no mapa."
    else -> null
}

/**
 * A null travessiaId keeps every crossing; unless incluirEncerrados is set, only reports whose
 * situacao is "active" remain.
 */
fun filtrarRelatos(
    dados: List<Relato>,
    travessiaId: String?,
    incluirEncerrados: Boolean,
): List<Relato> =
    dados.filter { report ->
        (travessiaId == null || report.travessiaId == travessiaId) &&
            (incluirEncerrados || report.situacao == "active")
    }
