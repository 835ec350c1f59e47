package com.example.ambientedeexamesapp

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

// A rewarded ad that could not be had; its message is fit to show.
class RewardedAdException(override val message: String) : Exception(message)

// A short buzz when lives are earned; a device without a vibrator stays still.
object VibratePattern {
    fun lifeEarned(context: Context) {
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (vibrator.hasVibrator()) runCatching { vibrator.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE)) }
    }
}

// What the server made of a rewarded-ad claim.
sealed class RewardedAdClaimResult {
    data class Granted(val earnedLives: Int) : RewardedAdClaimResult()
    object Duplicate : RewardedAdClaimResult()
    data class Rejected(val serverMessage: String?) : RewardedAdClaimResult()
}
