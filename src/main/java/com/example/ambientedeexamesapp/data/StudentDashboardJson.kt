/*
 * Builds a StudentDashboard from the dashboard JSON object: student, range, summary, per-category
 * stats, attempt history, trend and period summaries. One private helper reads every stats block,
 * so all summaries are parsed the same way. Required keys are read with get calls and throw
 * JSONException when missing. Name, username and subject fall back to empty strings.
 */
package com.example.ambientedeexamesapp.data

import org.json.JSONObject

/**
 * The counts and points are required. accuracy and bestPercentage become null when the key is
 * absent or holds JSON null.
 */
private fun JSONObject.toProfileStats() =
    ProfileStats(
        attempts = getInt("attempts"),
        officialAttempts = getInt("officialAttempts"),
        practiceAttempts = getInt("practiceAttempts"),
        pendingResults = getInt("pendingResults"),
        points = getLong("points"),
        accuracy = if (isNull("accuracy")) null else getDouble("accuracy"),
        bestPercentage = if (isNull("bestPercentage")) null else optDouble("bestPercentage")
    )

fun JSONObject.toStudentDashboard(): StudentDashboard {
    val student = getJSONObject("student")
    val range = getJSONObject("range")
    val categoriesJson = getJSONArray("categories")
    val historyJson = getJSONArray("history")
    // periods is optional, unlike categories and history, which must be present as arrays.
    val periodsJson = optJSONArray("periods")
    return StudentDashboard(
        name = student.optString("name"),
        email = student.getString("email"),
        username = student.optString("username"),
        period = range.getString("period"),
        category = getString("category"),
        startDate = range.getString("startDate"),
        endDate = range.getString("endDate"),
        summary = getJSONObject("summary").toProfileStats(),
        categories = List(categoriesJson.length()) { index ->
            val item = categoriesJson.getJSONObject(index)
            ProfileCategorySummary(item.getString("id"), item.toProfileStats())
        },
        history = List(historyJson.length()) { index ->
            val item = historyJson.getJSONObject(index)
            // Score, total and points are read only when the result is available and stay null
            // otherwise. percentage has its own null check.
            val available = item.getBoolean("resultAvailable")
            ProfileAttempt(
                id = item.getString("id"),
                category = item.getString("category"),
                title = item.getString("title"),
                subject = item.optString("subject"),
                createdAt = item.getString("createdAt"),
                official = item.getBoolean("official"),
                resultAvailable = available,
                score = if (available) item.getInt("score") else null,
                totalQuestions = if (available) item.getInt("totalQuestions") else null,
                percentage = if (item.isNull("percentage")) null else item.getDouble("percentage"),
                points = if (available) item.getLong("points") else null
            )
        },
        historyTotal = getInt("historyTotal"),
        overallTrend = ProfileTrend(optJSONObject("overallTrend")?.let { if (it.isNull("delta")) null else it.optDouble("delta") }),
        // Without a "periods" array, the overall range and summary form the single period.
        periods = if (periodsJson == null) {
            // Here summary is parsed a second time into the lone period, so periods is never empty
            // in this branch.
            listOf(
                ProfilePeriodSummary(
                    period = range.getString("period"),
                    startDate = range.getString("startDate"),
                    endDate = range.getString("endDate"),
                    stats = getJSONObject("summary").toProfileStats()
                )
            )
        } else {
            // Each period item keeps its dates in a nested object, for example {"period":…,
            // "range":{"startDate":…, "endDate":…}, "summary":{…}}.
            List(periodsJson.length()) { index ->
                val item = periodsJson.getJSONObject(index)
                val itemRange = item.getJSONObject("range")
                ProfilePeriodSummary(
                    period = item.getString("period"),
                    startDate = itemRange.getString("startDate"),
                    endDate = itemRange.getString("endDate"),
                    stats = item.getJSONObject("summary").toProfileStats()
                )
            }
        }
    )
}
