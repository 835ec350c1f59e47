/*
 * Immutable record of one draw entry; category defaults to "tests" when omitted.
 */
package com.example.ambientedeexamesapp.data

data class StudentDrawEntry(
    val id: String,
    val name: String,
    val code: String,
    val status: String,
    val amount: Double,
    val closesAt: String,
    val category: String = "tests"
)
