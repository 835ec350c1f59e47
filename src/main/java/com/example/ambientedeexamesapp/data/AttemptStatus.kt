package com.example.ambientedeexamesapp.data

/**
 * Only resolved must be given; points, score and total are zero when omitted.
 */
data class AttemptStatus(
    val resolved: Boolean,
    val points: Int = 0,
    val score: Int = 0,
    val total: Int = 0
)
