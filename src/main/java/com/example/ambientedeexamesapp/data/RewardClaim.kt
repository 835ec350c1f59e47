/*
 * Holds one reward claim as plain values; rewardId defaults to empty and category to "points" when
 * omitted.
 */
package com.example.ambientedeexamesapp.data

data class RewardClaim(
    val id: String,
    val name: String,
    val code: String,
    val status: String,
    val amount: Double,
    val provider: String,
    val phone: String,
    val reference: String,
    val createdAt: String,
    val rewardId: String = "",
    val category: String = "points"
)
