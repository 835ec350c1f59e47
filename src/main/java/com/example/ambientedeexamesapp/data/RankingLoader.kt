/*
 * Loads ranking subjects and rows concurrently and merges them into one snapshot. Subject names
 * are compared through a normalized key, which is also used to filter rows and drop duplicates.
 * The other helpers build API URLs, decide when a direct read may be retried, and turn failures
 * into user messages.
 */
package com.example.ambientedeexamesapp.data

import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Any non-HTTP IOException allows a direct read; an HTTP error allows it only for the listed
 * statuses.
 */
fun canTryDirectRankingRead(error: IOException): Boolean =
    error !is ApiHttpException ||
        error.status in setOf(404, 405, 502, 503, 504)

/**
 * Both sides are stripped of "/api" so it appears once: base "host/api/" with path "/api/ranking"
 * gives "host/api/ranking".
 */
fun rankingApiUrl(base: String, path: String): String {
    val safeBase = base.trimEnd('/').removeSuffix("/api")
    val safePath = path.trimStart('/').removePrefix("api/")
    return "$safeBase/api/$safePath"
}

/**
 * For example, "  Matemática   A " becomes "matematica a".
 */
fun rankingSubjectKey(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{Mn}".toRegex(), "")
        .trim()
        .lowercase(Locale.ROOT)
        .replace("\\s+".toRegex(), " ")

private suspend fun <T> captureRankingLoad(load: suspend () -> T): Result<T> =
    try {
        Result.success(load())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

suspend fun loadRankingSnapshot(
    loadSubjects: suspend () -> List<ApiOption>,
    loadRows: suspend () -> List<RankingItem>
): RankingSnapshot = coroutineScope {
    val subjectsResult = async { captureRankingLoad(loadSubjects) }
    val rowsResult = async { captureRankingLoad(loadRows) }
    val subjectsLoad = subjectsResult.await()
    val rowsLoad = rowsResult.await()
    val rows = rowsLoad.getOrDefault(emptyList())
    // Row subjects are added so that subjects missing from the catalogue still appear.
    val subjects = subjectsLoad.getOrDefault(emptyList()) +
        rows.map { ApiOption(id = rankingSubjectKey(it.subject), name = it.subject) }
    val validSubjects = subjects
        .filter {
            it.id.isNotBlank() &&
                it.name.isNotBlank() &&
                rankingSubjectKey(it.name) != "geral"
        }
        .distinctBy { rankingSubjectKey(it.name) }
        .sortedBy { rankingSubjectKey(it.name) }
    // A catalogue failure is only reported when no subject could be derived from the rows.
    val individualFailure = rowsLoad.exceptionOrNull()
        ?: subjectsLoad.exceptionOrNull()?.takeIf { validSubjects.isEmpty() }
    RankingSnapshot(validSubjects, rows, individualFailure)
}

fun rankingRowsForSubject(
    rows: List<RankingItem>,
    period: String,
    subject: ApiOption?
): List<RankingItem> {
    // The "edition" period ignores the subject; any other period with a null subject yields no
    // rows.
    if (period == "edition") return rows
    if (subject == null) return emptyList()
    val keys = setOf(rankingSubjectKey(subject.name), rankingSubjectKey(subject.id))
    return rows.filter { rankingSubjectKey(it.subject) in keys }
}

fun rankingLoadMessage(error: Throwable): String {
    return when {
        // Non-HTTP errors and statuses other than 404 or 500 and above fall through to the
        // connectivity message.
        error is ApiHttpException && error.status == 404 ->
            "A classificação ainda não está disponível. Tente novamente mais tarde."
        error is ApiHttpException && error.status >= 500 ->
            "Não foi possível carregar a classificação agora. Tente novamente dentro de instantes."
        else -> "Não foi possível carregar a classificação. Verifique a ligação à internet e tente novamente."
    }
}
