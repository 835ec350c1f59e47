/*
 * Pairs a RewardItem with an eligible flag, a reason, and point and test counts; action and
 * claimId default to empty.
 */
package com.example.ambientedeexamesapp.data

data class RewardEligibility(
    val reward: RewardItem,
    val eligible: Boolean,
    val reason: String,
    val points: Int,
    val completedTests: Int,
    val meritCode: String,
    val action: String = "",
    val claimId: String = ""
)
