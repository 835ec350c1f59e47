/*
 * Groups loaded subjects, rows and an optional load failure.
 */
package com.example.ambientedeexamesapp.data

data class RankingSnapshot(
    val subjects: List<ApiOption>,
    val rows: List<RankingItem>,
    val error: Throwable?
)
