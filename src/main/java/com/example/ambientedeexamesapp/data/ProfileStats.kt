package com.example.ambientedeexamesapp.data

/**
 * Counts are non-null while accuracy is nullable; callers must handle missing accuracy.
 */
data class ProfileStats(
    val attempts: Int,
    val officialAttempts: Int,
    val practiceAttempts: Int,
    val pendingResults: Int,
    val points: Long,
    val accuracy: Double?,
    // The best single result of the period, in percent.
    val bestPercentage: Double? = null
)
