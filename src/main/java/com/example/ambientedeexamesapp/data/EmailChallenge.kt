/*
 * Holds a challenge's id, message, and expiry and resend delays in seconds.
 */
package com.example.ambientedeexamesapp.data

data class EmailChallenge(
    val id: String,
    val message: String,
    val expiresInSeconds: Int,
    val resendAfterSeconds: Int = 0,
)
