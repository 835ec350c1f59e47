/*
 * Pairs one message string with a list of merit code items.
 */
package com.example.ambientedeexamesapp.data

data class MeritCodeBatch(
    val message: String,
    val codes: List<MeritCodeItem>,
)
