/*
 * Parses the server's system-status JSON into EstadoSistema and turns one event trail into the
 * ordered steps the app narrates. lerSistema builds processes and trails from the JSON.
 * passosDoRastro picks a branch from the event's origin and type, adds the outbox and publish
 * steps, and stops early when the event is unpublished or has no deliveries. Step edges use keys
 * of explicacoesProcessos, reached from replica names through chaveReplica and chaveCelulares, and
 * step tags use keys of explicacoesConceitos. Durations come from milissegundos, which yields null
 * for any missing or unparseable timestamp.
 */
package br.com.zalrato

import org.json.JSONArray
import org.json.JSONObject

/** Estado do sistema informado pelo servidor. */
data class EstadoSistema(
    val atendidoPor: String,
    val processos: List<EstadoProcesso>,
    val brokerNoAr: Boolean,
    val pendentes: Int,
    val ultimaHora: Int,
    val reenvios: Int,
    val coletas24h: Int,
    val eventos: List<RastroEvento>,
)

/**
 * Cards keyed by the node names that step edges point to; the cel1 and cel2 cards have a null
 * seCair.
 */
val explicacoesProcessos = mapOf(
    "semil" to Explicacao(
        "Site SEMIL",
        "O painel p\u00fablico das Travessias Litor\u00e2neas. N\u00e3o \u00e9 nosso: o sistema precisa " +
            "conviver com ele lento, fora do ar ou mudando.",
        "HTTP", "O app continua mostrando o \u00faltimo dado, marcado como atrasado.",
    ),
    "col" to Explicacao(
        "Coletor",
        "Um \u00fanico processo l\u00ea o painel a cada minuto para todos os usu\u00e1rios. " +
            "Assim o site oficial n\u00e3o recebe um acesso por celular.",
        "Heartbeat", "Tenta de novo esperando cada vez mais, at\u00e9 10 minutos.",
    ),
    "db" to Explicacao(
        "Banco (PostgreSQL)",
        "A fonte da verdade. Tudo \u00e9 gravado aqui antes de qualquer aviso sair.",
        "Outbox", "As APIs recusam novos relatos at\u00e9 ele voltar: nada \u00e9 aceito sem ser salvo.",
    ),
    "wk" to Explicacao(
        "Worker",
        "L\u00ea a tabela outbox e publica os eventos pendentes no RabbitMQ, esperando a confirma\u00e7\u00e3o.",
        "Outbox", "Os eventos esperam na outbox at\u00e9 ele voltar.",
    ),
    "mq" to Explicacao(
        "RabbitMQ",
        "O broker de mensagens. Recebe cada evento uma vez e entrega uma c\u00f3pia para cada r\u00e9plica da API (exchange fanout).",
        "Pub/Sub", "Os relatos continuam sendo salvos; os avisos chegam quando ele voltar.",
    ),
    "nginx" to Explicacao(
        "Nginx (balanceador)",
        "A porta de entrada do servidor. Recebe todo acesso HTTPS e WebSocket dos celulares e " +
            "reparte entre as duas r\u00e9plicas da API.",
        "Balanceamento", "O app fica sem conex\u00e3o e mostra o \u00faltimo dado salvo at\u00e9 ele voltar.",
    ),
    "api1" to Explicacao(
        "API r\u00e9plica 1", "Uma de duas c\u00f3pias id\u00eanticas da API. O Nginx divide os celulares entre elas.",
        "Replica\u00e7\u00e3o", "Os celulares dela reconectam na outra r\u00e9plica, que continua atendendo.",
    ),
    "api2" to Explicacao(
        "API r\u00e9plica 2", "A outra c\u00f3pia da API, com o mesmo c\u00f3digo e o mesmo banco.",
        "Replica\u00e7\u00e3o", "Os celulares dela reconectam na outra r\u00e9plica, que continua atendendo.",
    ),
    "cel1" to Explicacao(
        "Celulares da r\u00e9plica 1",
        "Aparelhos com o canal ao vivo (WebSocket) aberto na r\u00e9plica 1.", "WebSocket", null,
    ),
    "cel2" to Explicacao(
        "Celulares da r\u00e9plica 2",
        "Aparelhos com o canal ao vivo (WebSocket) aberto na r\u00e9plica 2.", "WebSocket", null,
    ),
)

/**
 * Os conceitos que o dedo pode marcar, explicados em uma frase (vocabulario que o app inteiro usa).
 */
val explicacoesConceitos: LinkedHashMap<String, String> = linkedMapOf(
    "HTTP" to
        "Pedido e resposta: o celular pede ou envia dados e a resposta volta na mesma conex\u00e3o.",
    "Outbox" to
        "O evento \u00e9 gravado na mesma transa\u00e7\u00e3o do dado. Se o broker cair, nada se " +
            "perde: o worker publica depois.",
    "Pub/Sub" to
        "Quem publica n\u00e3o sabe quem vai receber. O RabbitMQ entrega uma c\u00f3pia para " +
            "cada interessado.",
    "Balanceamento" to
        "Um \u00fanico endere\u00e7o na frente de v\u00e1rios servidores: o Nginx reparte os pedidos e, " +
            "se uma r\u00e9plica cai, manda tudo para a outra.",
    "Replica\u00e7\u00e3o" to
        "Duas c\u00f3pias iguais da API dividem os celulares. Se uma cair, a outra continua atendendo.",
    "WebSocket" to
        "Uma conex\u00e3o que fica aberta: o servidor avisa o celular na hora, sem o celular ficar " +
            "perguntando.",
    "Heartbeat" to
        "Cada processo avisa \"estou vivo\" a cada 5 segundos. Quem para de avisar aparece como fora do ar.",
    "Idempot\u00eancia" to
        "Enviar o mesmo relato de novo (por exemplo, ap\u00f3s falha de rede) n\u00e3o cria um relato duplicado.",
    "Toler\u00e2ncia a falhas" to
        "O sistema continua funcionando quando uma parte falha e se recupera sozinho quando ela volta.",
)

/** Interpreta o JSON do estado do sistema. Campos opcionais que faltam viram 0/vazio. */
fun lerSistema(text: String): EstadoSistema {
    // Malformed text makes JSONObject throw JSONException, which this function lets propagate.
    val raiz = JSONObject(text)
    // A missing array becomes an empty list, but any element that is not an object makes
    // getJSONObject throw.
    fun JSONArray?.objetos(): List<JSONObject> =
        this?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

    // node and role are read with getString, so a node lacking either aborts the whole parse;
    // alive and ageMs default to false and 0.
    val processos = raiz.optJSONArray("nodes").objetos().map { n ->
        val info = n.optJSONObject("info") ?: JSONObject()
        // The three info fields stay null when their key is absent, so "not reported" stays
        // distinct from 0 or false; lastOk also turns an explicit JSON null into null.
        EstadoProcesso(
            n.getString("node"),
            n.getString("role"),
            n.optBoolean("alive"),
            n.optLong("ageMs"),
            if (info.has("clients")) info.optInt("clients") else null,
            if (info.has("broker")) info.optBoolean("broker") else null,
            if (info.has("lastOk") && !info.isNull("lastOk")) info.optBoolean("lastOk") else null,
        )
    }
    // optString renders a JSON null as the text "null", hence the filter on origin, crossingId and
    // publishedAt; eventId, createdAt and each delivery's replica and deliveredAt are required.
    val eventos = raiz.optJSONArray("events").objetos().map { e ->
        RastroEvento(
            e.getString("eventId"),
            e.optString("type"),
            e.optString("origin").takeIf { it.isNotBlank() && it != "null" },
            e.optString("crossingId").takeIf { it.isNotBlank() && it != "null" },
            e.getString("createdAt"),
            e.optString("publishedAt").takeIf { it.isNotBlank() && it != "null" },
            e.optJSONArray("deliveries").objetos().map { d ->
                Entrega(d.getString("replica"), d.optInt("clients"), d.getString("deliveredAt"))
            },
        )
    }
    // A missing outbox object becomes an empty one, so pending and lastHour read as 0.
    val outbox = raiz.optJSONObject("outbox") ?: JSONObject()
    // brokerNoAr is true only when services.broker is exactly "up"; a missing services object
    // gives false.
    return EstadoSistema(
        raiz.optString("servedBy"),
        processos,
        raiz.optJSONObject("services")?.optString("broker") == "up",
        outbox.optInt("pending"),
        outbox.optInt("lastHour"),
        raiz.optJSONObject("counters")?.optInt("idempotentReplays") ?: 0,
        raiz.optJSONObject("collections")?.optInt("last24h") ?: 0,
        eventos,
    )
}

/** Nomes de r\u00e9plica terminados em "2" vao para api2; os demais, para api1. */
fun chaveReplica(nome: String?) = if (nome?.endsWith("2") == true) "api2" else "api1"

/**
 * Any key other than "api2" maps to "cel1", matching the fallback in chaveReplica.
 */
fun chaveCelulares(chaveReplica: String) = if (chaveReplica == "api2") "cel2" else "cel1"

/**
 * Instant.parse throws on null or non-ISO text, and runCatching turns that into null. A start
 * later than the end clamps to 0; for example, 12:00:00.500Z to 12:00:00.400Z gives 0 instead of
 * -100.
 */
private fun milissegundos(de: String?, ate: String?): Long? = runCatching {
    java.time.Duration.between(java.time.Instant.parse(de), java.time.Instant.parse(ate))
        .toMillis().coerceAtLeast(0L)
}.getOrNull()

/** Transforma o rastro bruto de um evento nas frases que o app mostra, em ordem cronologica. */
fun passosDoRastro(evento: RastroEvento, now: java.time.Instant = java.time.Instant.now()): List<PassoRastro> {
    // A "crossing.updated" event with a null origin takes the collector branch. A "report.created"
    // event with a null origin takes the API branch.
    val viuOSite = evento.origem == "collector" || (evento.origem == null && !evento.tipo.startsWith("report"))
    val passos = mutableListOf<PassoRastro>()

    if (viuOSite) {
        passos += PassoRastro(
            listOf("semil" to "col"),
            "Painel oficial → coletor",
            "O coletor leu o painel oficial: um único acesso por minuto, para todos os usuários.",
            listOf("HTTP"),
            null,
        )
        passos += PassoRastro(
            listOf("col" to "db"),
            "Coletor → banco + outbox",
            "Algo mudou, então a leitura e o evento foram gravados juntos, numa transação.",
            listOf("Outbox"),
            null,
        )
    } else {
        // For example, origin "api-2" gives api2 and the edge cel2 → api2, while a null origin
        // gives api1 and the label "API".
        val api = chaveReplica(evento.origem)
        val nome = evento.origem ?: "API"
        passos += PassoRastro(
            listOf(chaveCelulares(api) to api),
            "Celular → Nginx → $nome",
            "Um celular enviou um relato por HTTPS. O Nginx, que reparte os acessos, o entregou à $nome.",
            listOf("HTTP", "Balanceamento"),
            null,
        )
        passos += PassoRastro(
            listOf(api to "db"),
            "$nome → banco + outbox",
            "A $nome gravou o relato e o evento juntos, numa transação: ou salva os dois, ou nenhum.",
            listOf("Outbox"),
            null,
        )
    }

    // The outbox step is shared by both branches.
    passos += PassoRastro(
        listOf("db" to "wk"),
        "Outbox → worker",
        "O worker encontrou o evento pendente na tabela outbox.",
        listOf("Outbox"),
        null,
    )

    // Without publicadoEm the trail ends at this waiting step, with no publish, fan-out or
    // delivery steps and no durations.
    if (evento.publicadoEm == null) {
        passos += PassoRastro(
            emptyList(),
            "Aguardando o RabbitMQ",
            "O evento ainda não foi publicado: espera na outbox. Nada se perde, mesmo com o broker fora do ar.",
            listOf("Outbox", "Tolerância a falhas"),
            null,
        )
        return passos
    }

    // Duration runs from criadoEm to publicadoEm; in rastroExemplo, 400 ms and 10 ms before now
    // give 390 ms.
    passos += PassoRastro(
        listOf("wk" to "mq"),
        "Worker → RabbitMQ",
        "O worker publicou no RabbitMQ e só marcou como enviado depois da confirmação.",
        listOf("Pub/Sub"),
        milissegundos(evento.criadoEm, evento.publicadoEm),
    )

    // Sorting by replica name fixes the order of edges and title, for example api-1 before api-2.
    val entregues = evento.entregas.sortedBy { it.replica }
    if (entregues.isEmpty()) {
        // Nenhuma entrega registrada: passados mais de 5 segundos da publicacao, conta como ressincronizacao.
        val aindaCega = milissegundos(evento.publicadoEm, now.toString())?.let { it > 5_000L } ?: false
        // Within the first 5 seconds, or if either time fails to parse, no step is added and the
        // trail ends after the publish step.
        if (aindaCega) {
            passos += PassoRastro(
                emptyList(),
                "Entregue por ressincronização",
                "As réplicas ainda reconectavam ao broker quando o evento saiu. Ao voltar, " +
                    "elas pedem aos celulares que busquem tudo de novo: ninguém fica desatualizado.",
                listOf("Tolerância a falhas"),
                null,
            )
        }
        return passos
    }

    // The fan-out time is the slowest delivery measured from publicadoEm, skipping unparseable
    // times, and it is null if none parse. In rastroExemplo, publishing 10 ms before now and
    // deliveries at 6 and 5 ms before now give max(4, 5) = 5 ms.
    val msFanout = entregues.mapNotNull { milissegundos(evento.publicadoEm, it.entregueEm) }.maxOrNull()
    passos += PassoRastro(
        entregues.map { "mq" to chaveReplica(it.replica) },
        "RabbitMQ → " + entregues.joinToString(" e ") { it.replica },
        "A exchange fanout entregou uma cópia para cada réplica: todas ficam sabendo do mesmo evento.",
        listOf("Pub/Sub", "Replicação"),
        msFanout,
    )

    // Clients are summed across replicas; 3 + 2 = 5 reads "5 conectados", and exactly 1 drops the
    // plural "s".
    val celulares = entregues.sumOf { it.celulares }
    passos += PassoRastro(
        entregues.map { chaveReplica(it.replica) to chaveCelulares(chaveReplica(it.replica)) },
        "Réplicas → celulares",
        "Cada réplica avisou na hora, pelo WebSocket, os celulares ligados a ela " +
            "($celulares conectado${if (celulares == 1) "" else "s"}).",
        listOf("WebSocket"),
        null,
    )
    return passos
}

/**
 * The end point is the largest deliveredAt compared as strings, not as parsed instants, falling
 * back to publicadoEm when there are no deliveries. In rastroExemplo, creation 400 ms before now
 * and the latest delivery 5 ms before now give 395 ms. The result is null when the chosen end is
 * missing or unparseable.
 */
fun tempoTotal(evento: RastroEvento): Long? =
    milissegundos(evento.criadoEm, evento.entregas.maxOfOrNull { it.entregueEm } ?: evento.publicadoEm)

/**
 * Any unknown type falls back to the generic title "Evento".
 */
fun tituloEvento(tipo: String) = when (tipo) {
    "report.created" -> "Relato publicado"
    "report.resolved" -> "Relato encerrado"
    "source.status" -> "Fonte oficial mudou de estado"
    "crossing.updated" -> "Nova leitura do painel"
    else -> "Evento"
}

/** Um rastro de exemplo, no mesmo formato dos rastros reais. */
fun rastroExemplo(now: java.time.Instant = java.time.Instant.now()): RastroEvento {
    // Times are offsets from now: publishing comes 390 ms after creation, and deliveries 4 and 5
    // ms after publishing. The origin "api-2" routes the sample through the API branch to api2.
    val criado = now.minusMillis(400).toString()
    val publicado = now.minusMillis(10).toString()
    return RastroEvento(
        "exemplo",
        "report.created",
        "api-2",
        "santos-guaruja",
        criado,
        publicado,
        listOf(
            Entrega("api-1", 3, now.minusMillis(6).toString()),
            Entrega("api-2", 2, now.minusMillis(5).toString()),
        ),
    )
}
