/*
 * Immutable snapshot of a student's lives, daily rewarded-video and free-life counters, test
 * counts and eligibility flags; the two countdown fields default to -1 and the time strings
 * default to empty.
 */
package com.example.ambientedeexamesapp.data

data class StudentWallet(
    val lives: Int,
    val rewardedVideosToday: Int,
    val rewardedVideosRemaining: Int,
    val scoredTests: Int,
    val practiceTests: Int,
    val olympiadEligible: Boolean,
    val megabytesEligible: Boolean,
    val scoredPoints: Int = 0,
    val freeLivesGrantedToday: Int = 0,
    val freeLivesRemainingToday: Int = 6,
    val freeLifeDailyLimit: Int = 6,
    val rewardedVideoDailyLimit: Int = 6,
    val secondsUntilNextFreeLife: Int = -1,
    val serverTime: String = "",
    val nextFreeLifeAt: String = "",
    val secondsUntilDailyReset: Int = -1
) {
    /**
     * Computed on each read, this alias returns olympiadEligible unchanged and stores no value of
     * its own.
     */
    val olympiadQualifiedToday: Boolean get() = olympiadEligible
}
