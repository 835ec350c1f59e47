package com.example.ambientedeexamesapp

/**
 * Equality compares all three fields, not just key.
 */
internal data class SubjectGroup(
    val key: String,
    val label: String,
    val meta: String
)
