/*
 * Holds one attempt's metadata; score, question count, percentage and points are nullable,
 * alongside the official and resultAvailable flags.
 */
package com.example.ambientedeexamesapp.data

data class ProfileAttempt(
    val id: String,
    val category: String,
    val title: String,
    val subject: String,
    val createdAt: String,
    val official: Boolean,
    val resultAvailable: Boolean,
    val score: Int?,
    val totalQuestions: Int?,
    val percentage: Double?,
    val points: Long?
)
