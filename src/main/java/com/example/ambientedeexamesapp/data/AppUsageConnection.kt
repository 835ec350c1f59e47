/*
 * A plain holder that pairs a session token with a heartbeat URL and does no checks on either.
 */
package com.example.ambientedeexamesapp.data

class AppUsageConnection(
    val sessionToken: String,
    val heartbeatUrl: String
)
