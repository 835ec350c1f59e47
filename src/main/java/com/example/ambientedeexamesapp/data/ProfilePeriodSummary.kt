/*
 * Pairs a period label and its start and end date strings with ProfileStats.
 */
package com.example.ambientedeexamesapp.data

data class ProfilePeriodSummary(
    val period: String,
    val startDate: String,
    val endDate: String,
    val stats: ProfileStats
)
