/*
 * Holds a required test count, prize amount, and minimum score percent that defaults to 30.
 */
package com.example.ambientedeexamesapp.data

data class FinanceOptions(
    val requiredTests: Int,
    val prizeAmount: Double,
    val minimumScorePercent: Int = 30,
)
