/*
 * Wraps one call to ExamApi.request with a fixed path, method, body and token, so run only needs
 * the base URL, which it passes as overrideUrl.
 */
package com.example.ambientedeexamesapp.data

private class ExamApiAccountRequester(
    private val path: String,
    private val method: String,
    private val body: String?,
    private val token: String?
) {
    suspend fun run(baseUrl: String): Any = ExamApi.request(
        path = path,
        method = method,
        body = body,
        overrideUrl = baseUrl,
        token = token
    )
}
