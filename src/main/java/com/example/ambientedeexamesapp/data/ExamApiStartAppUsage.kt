/*
 * Posts a JSON body to start app usage and turns the reply into an AppUsageConnection carrying a
 * session token and a heartbeat URL.
 */
package com.example.ambientedeexamesapp.data

import org.json.JSONObject

private class ExamApiStartAppUsage(
    private val path: String,
    private val body: JSONObject,
    private val token: String?
) {
    suspend fun run(baseUrl: String): AppUsageConnection {
        // The cast throws ClassCastException if the request yields anything but a JSONObject.
        val response = ExamApi.request(
            path = path,
            method = "POST",
            body = body.toString(),
            overrideUrl = baseUrl,
            quickRead = true,
            token = token
        ) as JSONObject
        // For example, "api/usage/start" gives "api/usage/heartbeat". A base URL without "/start"
        // just gets "/heartbeat" appended. getString throws if "sessionToken" is absent.
        return AppUsageConnection(
            sessionToken = response.getString("sessionToken"),
            heartbeatUrl = baseUrl.removeSuffix("/start") + "/heartbeat"
        )
    }
}
