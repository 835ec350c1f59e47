/*
 * One correction row per question, pairing the given answer with the correct one, with flags for
 * correct and unanswered.
 */
package com.example.ambientedeexamesapp.data

data class CorrectionItem(
    val question: Int,
    val answer: String,
    val correctAnswer: String,
    val correct: Boolean,
    val unanswered: Boolean
)
