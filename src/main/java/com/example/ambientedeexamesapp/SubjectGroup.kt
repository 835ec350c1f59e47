package com.example.ambientedeexamesapp

/**
 * Private to this file. Equality compares all three fields, not just key.
 */
private data class SubjectGroup(
    val key: String,
    val label: String,
    val meta: String
)
