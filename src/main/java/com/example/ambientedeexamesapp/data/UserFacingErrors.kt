/*
 * Turns exceptions and server texts into Portuguese messages fit to show users. userErrorMessage
 * walks an exception's cause chain, rethrows cancellation, then picks a text: UserFacingException
 * goes through safeDisplayMessage, ApiHttpException through friendlyHttpMessage, and known network
 * exceptions get fixed texts. friendlyHttpMessage keeps the server's own text only when it passes
 * safeDisplayMessage and contains a Portuguese keyword. Both regexes are built once and hold no
 * state.
 */
package com.example.ambientedeexamesapp.data

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

const val DEFAULT_USER_ERROR = "Não foi possível concluir agora. Tente novamente dentro de instantes."
const val CONNECTION_USER_ERROR = "Não foi possível ligar. Verifique a internet e tente novamente."

/** Deteta mensagens com detalhes técnicos (endereços, erros de rede, exceções) que não devem ser mostradas. */
private val technicalMessage = Regex(
    "https?\\s*:\\s*/|www\\.|\\b(?:[a-z0-9-]+\\.)+[a-z]{2,63}\\b|\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b|\\blocalhost\\b|[{}<>]|/[a-z0-9_.-]+/[a-z0-9_./?=&%-]+|\\b(?:api|v\\d+)/|exception|stacktrace|traceback|ECONN\\w+|ENOTFOUND|EHOSTUNREACH|ETIMEDOUT|software caused|connection (?:abort|reset|refused)|socket|timeout|\\bSSL\\b|\\bTLS\\b|certificate|handshake|cleartext|protocol|HTTP(?:/\\d|\\s*[45]\\d{2})|cannot (?:get|post|read)|unexpected|malformed|syntax|\\bSQL\\b|duplicate entry|queryfailed|validationerror|must be|should not|undefined|null pointer|failed to fetch|load failed|internal server error|bad gateway|service unavailable|network error|network request failed|fetch failed|TypeError|RangeError|ReferenceError|SyntaxError|\\b(?:api|jwt|bearer)\\b|%[0-9a-f]{2}|\\[[0-9a-f:]+\\]|\\b[a-z][a-z0-9]*(?:_[a-z0-9]+)+\\b",
    RegexOption.IGNORE_CASE
)

/** Palavras (sem acentos, em minúsculas) que indicam uma mensagem legível em português. */
private val readablePortuguese = Regex(
    "\\b(nao|ja|dados|invalido|invalida|invalidos|invalidas|confira|verifique|insuficiente|insuficientes|disponivel|disponiveis|precisa|deve|obrigatorio|obrigatoria|aguarde|conta|acesso|sessao|prova|teste|vidas|codigo|merito|premio|numero|palavra|inscricao|limite|ficheiro|selecione|informe|introduza|credenciais|confirmar|concluir|permissao|resultado|horario|respostas|pontos|estudante|utilizador|registo|categoria|prazo|encontrado|encontrada)\\b"
)

fun safeDisplayMessage(
    message: String?,
    fallback: String = DEFAULT_USER_ERROR
): String {
    // A null message becomes empty, so null and whitespace-only input both yield the fallback.
    val cleaned = message?.trim().orEmpty()
    // A match anywhere rejects the whole text: "Connection refused" hits the connection pattern
    // and "sessao_expirada" the underscore pattern, while "Código inválido" is returned trimmed.
    if (cleaned.isBlank() || cleaned.length > 600 || technicalMessage.containsMatchIn(cleaned)) return fallback
    return cleaned
}

fun friendlyHttpMessage(
    status: Int,
    message: String?,
    fallback: String = DEFAULT_USER_ERROR
): String = when (status) {
    // 400 and 422 share one text; unlisted codes such as 500 take the fallback.
    400, 422 -> "Confira os dados informados e tente novamente."
    401 -> "Não foi possível confirmar o acesso. Volte a entrar para continuar."
    403 -> "Esta ação não está disponível para a sua conta."
    404 -> "Esta informação não está disponível neste momento. Tente novamente mais tarde."
    409 -> "Este pedido já foi registado ou foi alterado. Atualize e tente novamente."
    410 -> "O prazo deste pedido terminou. Atualize para continuar."
    413 -> "O ficheiro é demasiado grande. Escolha um ficheiro menor."
    429 -> "Fez várias tentativas seguidas. Aguarde um pouco e tente novamente."
    503 -> "O serviço está temporariamente indisponível. Tente novamente mais tarde."
    else -> fallback
}.let { generic ->
    if (status !in setOf(400, 401, 403, 409, 422, 503)) return@let generic
    // Only 400, 401, 403, 409, 422 and 503 may show the server text; the generic text is passed as
    // fallback, so a rejected message gives that text, not the caller's.
    val safe = safeDisplayMessage(message, generic)
    // Accents are stripped and the text lowercased because the keyword regex is case-sensitive and
    // unaccented: "Sessão expirada" becomes "sessao expirada" and matches "sessao".
    val normalized = Normalizer.normalize(safe, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
    // An English text such as "Invalid data" has no keyword, so the generic text wins.
    if (readablePortuguese.containsMatchIn(normalized)) safe else generic
}

fun Throwable?.userErrorMessage(fallback: String = DEFAULT_USER_ERROR): String {
    // A null receiver gives an empty chain and so the fallback; take(8) bounds the walk, also when
    // causes form a loop.
    val chain = generateSequence(this) { it.cause }.take(8).toList()
    // Cancellation found in the chain is rethrown so coroutine cancellation keeps propagating
    // instead of becoming a message.
    chain.filterIsInstance<CancellationException>().firstOrNull()?.let { throw it }
    return when {
        // Only the receiver itself, not its causes, is tested for this type and ApiHttpException.
        this is UserFacingException -> safeDisplayMessage(message, fallback)
        this is ApiHttpException -> friendlyHttpMessage(status, message, fallback)
        chain.any { it is SocketTimeoutException } ->
            "A ligação demorou mais do que o esperado. Tente novamente."
        // Must come before the SocketException case, since ConnectException is a subclass of it.
        chain.any { it is UnknownHostException || it is ConnectException } -> CONNECTION_USER_ERROR
        chain.any { it is SSLException } -> "Não foi possível estabelecer a ligação. Tente novamente dentro de instantes."
        chain.any { it is SocketException } -> "A ligação foi interrompida. Verifique a internet e tente novamente."
        else -> fallback
    }
}

// The same message, for the callers that pass the error as an argument.
@JvmName("userErrorMessageOf")
fun userErrorMessage(error: Throwable?, fallback: String = DEFAULT_USER_ERROR): String = error.userErrorMessage(fallback)
