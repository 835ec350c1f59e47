/*
 * Holds one olympiad's details, registration and attempt flags, questions and optional result as
 * read-only properties.
 */
package com.example.ambientedeexamesapp.data

/**
 * Callers may omit optionCount (5), result (null) and eligible (false).
 */
data class OlympiadItem(
    val id: String,
    val name: String,
    val description: String,
    val subject: String,
    val examDate: String,
    val duration: String,
    val status: String,
    val questionCount: Int,
    val isRegistered: Boolean,
    val attemptAllowed: Boolean,
    val resultAvailable: Boolean,
    val fileUrl: String?,
    val questions: List<OlympiadQuestion>,
    val optionCount: Int = 5,
    val result: TestResult? = null,
    val eligible: Boolean = false,
)
