package com.example.ambientedeexamesapp.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object ExamApi {
    const val siteBase = "https://portal.example"

    suspend fun request(
        path: String,
        method: String = "GET",
        body: String? = null,
        overrideUrl: String? = null,
        quickRead: Boolean = false,
        token: String?,
    ): Any = withContext(Dispatchers.IO) {
        val requestId = UUID.randomUUID().toString()
        // Matches only whole path segments, e.g. "/api/engagement?x=1" but not "/engagements".
        val isFinancialAuthoritativeRead = Regex("(?:^|/)(?:finance-settings|engagement|premios)(?:/|\\?|$)")
            .containsMatchIn(path)
        val baseUrl = overrideUrl ?: absoluteUrl(path)
        // Financial GETs get a unique query parameter so no cache can serve them.
        val requestUrl = if (
            isFinancialAuthoritativeRead &&
            method == "GET"
        ) {
            // Uses "&" when a query already exists, e.g. "a?b=1" becomes "a?b=1&_fresh=<id>".
            val separator = if (baseUrl.contains('?')) "&" else "?"
            "$baseUrl${separator}_fresh=$requestId"
        } else {
            baseUrl
        }
        val connection = URL(requestUrl).openConnection() as HttpURLConnection
        withCancellableConnection(connection) {
            try {
                connection.useCaches = false
                connection.requestMethod = method
                // Quick reads use a 6 s connect and 12 s read timeout, others 12 s and 45 s.
                connection.connectTimeout = if (quickRead) 6_000 else 12_000
                connection.readTimeout = if (quickRead) 12_000 else 45_000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Request-ID", requestId)
                // Cache headers apply to every method on financial paths; the unique query
                // parameter only to GETs.
                if (isFinancialAuthoritativeRead) {
                    connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                    connection.setRequestProperty("Pragma", "no-cache")
                }
                val requestToken = token
                // A null or blank token sends no Authorization header.
                if (!requestToken.isNullOrBlank()) {
                    connection.setRequestProperty("Authorization", "Bearer $requestToken")
                }
                connection.setRequestProperty("User-Agent", "AmbienteDeExamesApp/1.0 (Android)")
                connection.setRequestProperty("Origin", siteBase)
                connection.setRequestProperty("Referer", "$siteBase/")
                if (body != null) {
                    val payload = body.toByteArray(Charsets.UTF_8)
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Content-Length", payload.size.toString())
                    // The fixed length must be the UTF-8 byte count, not body.length, since one
                    // character can take several bytes.
                    connection.setFixedLengthStreamingMode(payload.size)
                    connection.outputStream.use { it.write(payload) }
                }
                val code = connection.responseCode
                // errorStream can be null, leaving raw empty and the generic message.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    // The "message" field may be a string or an array joined with ". ". It falls
                    // back to "error", then to the generic text. A non-JSON body gives "".
                    val message = runCatching {
                        val json = JSONObject(raw)
                        json.opt("message").let { m ->
                            when (m) {
                                is JSONArray -> (0 until m.length()).joinToString(". ") { m.optString(it) }
                                else -> m?.toString().orEmpty()
                            }
                        }.ifBlank { json.optString("error") }
                    }.getOrDefault("")
                    val publicCode = runCatching { JSONObject(raw).optString("code") }.getOrDefault("")
                    throw ApiHttpException(
                        statusCode = code,
                        path = path,
                        serverMessage = message.ifBlank { "O servidor respondeu com erro HTTP $code." },
                        serverCode = publicCode
                    )
                }
                val result = when {
                    raw.trim().startsWith("[") -> JSONArray(raw.trim())
                    raw.trim().startsWith("{") -> JSONObject(raw.trim())
                    // An empty 2xx body becomes an empty array, except on quick reads, where it is
                    // rejected.
                    raw.trim().isEmpty() && !quickRead -> JSONArray()
                    else -> throw IOException("O servidor devolveu uma resposta inválida. Tente novamente.")
                }
                result
            } catch (error: Exception) {
                // If the coroutine was cancelled, this rethrows cancellation rather than a
                // user-facing error.
                this@withContext.coroutineContext.ensureActive()
                if (
                    error is CancellationException ||
                    error is ApiHttpException
                ) {
                    throw error
                }
                // Everything else, including the invalid-response IOException, is wrapped with a
                // readable message.
                throw UserFacingException(userErrorMessage(error), error)
            } finally {
                // Runs on success and on every throw.
                connection.disconnect()
            }
        }
    }
}
