package com.example.ambientedeexamesapp.data

import java.io.IOException

internal fun studentAccountApiUrl(base: String, path: String): String {
    val root = base.trimEnd('/').removeSuffix("/api")
    return "$root/api/${path.trimStart('/').removePrefix("api/")}"
}

internal suspend fun <T> studentAccountRequest(
    directUrl: String,
    portalUrl: String,
    method: String,
    execute: suspend (String) -> T
): T {
    val primary = try {
        return execute(directUrl)
    } catch (failure: IOException) {
        failure
    }

    // GET falls back to the portal unless the server answered with a definitive status;
    // other methods only fall back when the direct endpoint does not exist or reject the method.
    val shouldRetry = if (method == "GET") {
        primary !is ApiHttpException || primary.status in setOf(404, 405, 502, 503, 504)
    } else {
        primary is ApiHttpException && primary.status in setOf(404, 405)
    }
    if (!shouldRetry || directUrl == portalUrl) throw primary

    return try {
        execute(portalUrl)
    } catch (fallback: IOException) {
        fallback.addSuppressed(primary)
        throw fallback
    }
}
