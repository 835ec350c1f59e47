/*
 * Describes a prize by id and name, with a Double amount.
 */
package com.example.ambientedeexamesapp.data

data class MeritCodePrize(
    val id: String,
    val name: String,
    val amount: Double,
)
