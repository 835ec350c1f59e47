/*
 * Describes one reward with its point and test thresholds; any field left out takes a default,
 * such as category "points", rewardMode "direct" or minimumScorePercent 30.
 */
package com.example.ambientedeexamesapp.data

data class RewardItem(
    val id: String,
    val name: String,
    val description: String,
    val requiredPoints: Int,
    val quantity: Int,
    val status: String,
    val category: String = "points",
    val amount: Double = 0.0,
    val requiredTests: Int = 0,
    val rewardMode: String = "direct",
    val minimumScorePercent: Int = 30,
    val subjectName: String = ""
)
