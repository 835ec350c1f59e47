/*
 * Pairs a category id with its aggregated ProfileStats.
 */
package com.example.ambientedeexamesapp.data

data class ProfileCategorySummary(
    val id: String,
    val stats: ProfileStats
)
