package com.example.ambientedeexamesapp.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts either a bare array or an object wrapping one under "data"; any other value, or an
 * object without "data", yields an empty array rather than throwing.
 */
private fun Any.asArray(): JSONArray = when (this) {
    is JSONArray -> this
    is JSONObject -> optJSONArray("data") ?: JSONArray()
    else -> JSONArray()
}

/**
 * Blank entries are dropped, so positions in the result may not match indices in the source array.
 */
private fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/**
 * Absent keys fall back to defaults: 0 for counts, "points" category, "direct" mode, 30 percent
 * minimum score.
 */
private fun JSONObject.toRewardItem(): RewardItem = RewardItem(
    optString("id"),
    optString("name"),
    optString("description"),
    optInt("requiredPoints"),
    optInt("availableQuantity"),
    optString("status"),
    optString("category", "points"),
    optDouble("amount", 0.0),
    optInt("requiredTests"),
    optString("rewardMode", "direct"),
    optInt("minimumScorePercent", 30),
    optString("subjectName"),
)

private fun JSONObject.toContentItem(): ContentItem {
    // JSON nulls come back from optString as the literal text "null"
    val fileUrl = optString("fileUrl").takeIf {
        !isNull("fileUrl") && it.isNotBlank() && it != "null"
    }
    val correctionFileUrl = optString("correctionFileUrl").takeIf {
        !isNull("correctionFileUrl") && it.isNotBlank() && it != "null"
    }
    return ContentItem(
        optString("id"),
        optString("title"),
        optString("institution"),
        optString("institutionId"),
        optString("className"),
        optString("pathId"),
        optString("subject"),
        optString("subjectId"),
        optString("year"),
        optString("meta"),
        optString("status"),
        optString("action"),
        fileUrl,
        correctionFileUrl,
        optInt("questionCount", 0),
        optInt("optionCount", 4),
        optString("questions").takeIf { it.isNotBlank() },
        optString("testNumber").takeIf { it.isNotBlank() },
        optBoolean("hasAnswerKey", false),
    )
}

/**
 * Countdown fields default to -1 when the key is absent.
 */
private fun JSONObject.toStudentWallet(): StudentWallet {
    // A missing "daily" block reads as zero counts and false eligibility.
    val daily = optJSONObject("daily") ?: JSONObject()
    return StudentWallet(
        optInt("lives"),
        optInt("rewardedVideosToday"),
        optInt("rewardedVideosRemaining"),
        daily.optInt("scoredTests"),
        daily.optInt("practiceTests"),
        daily.optBoolean("olympiadEligible"),
        daily.optBoolean("megabytesEligible"),
        daily.optInt("scoredPoints"),
        optInt("freeLivesGrantedToday"),
        optInt("freeLivesRemainingToday", 6),
        optInt("freeLifeDailyLimit", 6),
        optInt("rewardedVideoDailyLimit", 6),
        optInt("secondsUntilNextFreeLife", -1),
        optString("serverTime"),
        optString("nextFreeLifeAt"),
        optInt("secondsUntilDailyReset", -1),
    )
}
