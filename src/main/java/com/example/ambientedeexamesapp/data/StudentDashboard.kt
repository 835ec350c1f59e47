package com.example.ambientedeexamesapp.data

data class StudentDashboard(
    val name: String,
    val email: String,
    val username: String,
    val period: String,
    val category: String,
    val startDate: String,
    val endDate: String,
    val summary: ProfileStats,
    val categories: List<ProfileCategorySummary>,
    val history: List<ProfileAttempt>,
    val historyTotal: Int,
    val periods: List<ProfilePeriodSummary> = emptyList(),
    val overallTrend: ProfileTrend = ProfileTrend(null)
)

// How the accuracy moved from the first half of the period to the second, in points.
data class ProfileTrend(val delta: Double?)
