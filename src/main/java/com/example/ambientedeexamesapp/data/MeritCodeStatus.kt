/*
 * Gives a state string and a message, with a prize that may be null.
 */
package com.example.ambientedeexamesapp.data

data class MeritCodeStatus(
    val state: String,
    val message: String,
    val prize: MeritCodePrize?,
)
