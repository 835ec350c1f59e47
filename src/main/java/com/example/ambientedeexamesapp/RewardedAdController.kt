package com.example.ambientedeexamesapp

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.example.ambientedeexamesapp.data.RewardedAdSession
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Mantém um rewarded do AdMob em cache; onRewarded só é chamado quando o
 * callback de recompensa do SDK é recebido.
 */
class RewardedAdController(context: Context) {
    companion object {
        private const val REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID"
    }

    private val appContext = context.applicationContext
    private val hostContext = context
    private var rewardedAd: RewardedAd? = null
    private var loading = false

    init {
        preload()
    }

    fun preload() {
        // Skips while a load is in flight or an ad is cached, so at most one load runs.
        if (loading || rewardedAd != null) return
        loading = true
        RewardedAd.load(
            appContext,
            REWARDED_AD_UNIT_ID,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    loading = false
                    rewardedAd = ad
                }

                // A failed load only clears the flag; the next preload or show retries.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    loading = false
                }
            }
        )
    }

    // The ad unit shown, which names each rewarded view.
    fun baseUrl(): String = REWARDED_AD_UNIT_ID

    // Waits until an ad is cached; fails when none could be loaded.
    suspend fun load() {
        preload()
        while (loading) delay(50)
        if (rewardedAd == null) throw RewardedAdException("Nenhum anúncio está disponível agora.")
    }

    suspend fun awaitPrepared(activity: Activity) = load()

    // Shows the cached ad and tells whether its reward was earned before it closed.
    suspend fun awaitWatched(activity: Activity): Boolean = suspendCancellableCoroutine { continuation ->
        var earned = false
        show(
            activity,
            onRewarded = { earned = true },
            onUnavailable = { if (continuation.isActive) continuation.resume(false) },
            onClosed = { if (continuation.isActive) continuation.resume(earned) },
        )
    }

    // Shows the ad of a rewarded view over the host activity; true once its reward was earned.
    suspend fun show(requireEmpty: Boolean, session: RewardedAdSession): Boolean {
        val activity = hostContext.findActivity()
            ?: throw RewardedAdException("Não foi possível abrir o vídeo neste momento. Tente novamente.")
        return awaitWatched(activity)
    }

    fun show(
        activity: Activity,
        onRewarded: (String) -> Unit,
        onUnavailable: () -> Unit,
        onClosed: () -> Unit = {},
    ) {
        val ad = rewardedAd ?: run {
            preload()
            onUnavailable()
            return
        }

        // Cleared before showing so one loaded ad is never shown twice.
        rewardedAd = null
        var earned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                onClosed()
                preload()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                onClosed()
                preload()
                // Reports unavailable only when no reward was granted before the failure.
                if (!earned) onUnavailable()
            }
        }

        // onRewarded runs at most once per show, with an id of "admob-" plus a random UUID.
        ad.show(activity) { reward: RewardItem ->
            if (!earned) {
                earned = true
                onRewarded("admob-${UUID.randomUUID()}")
            }
        }
    }
}
