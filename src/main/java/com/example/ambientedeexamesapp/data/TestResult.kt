/*
 * Outcome of one test attempt, with score, points, error and unanswered counts and correction
 * items, plus flags for official or training runs, result availability and locked corrections.
 */
package com.example.ambientedeexamesapp.data

data class TestResult(
    val attemptId: String = "",
    val score: Int,
    val total: Int,
    val percentage: Int,
    val points: Int,
    val errors: Int = 0,
    val unanswered: Int = 0,
    val position: Int? = null,
    val official: Boolean = true,
    val training: Boolean = false,
    val resultAvailable: Boolean = true,
    val availableAfter: String? = null,
    val correction: List<CorrectionItem> = emptyList(),
    val correctionLocked: Boolean = false,
    val lifeCost: Int = 0
)
