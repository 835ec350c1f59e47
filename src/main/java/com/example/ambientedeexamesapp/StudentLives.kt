/*
 * Shows a student's lives balance, a countdown to the next free life and the daily limits, inside
 * a card that polls the wallet from the backend and offers a rewarded video for more lives.
 * StudentLivesCard owns the wallet state. It loads the wallet on entry and every 60 seconds, and
 * passes the snapshot to LivesBalanceSummary with its own reload as the onDue callback.
 * LivesBalanceSummary turns the snapshot's second counts into monotonic deadlines and ticks once a
 * second until a deadline passes, then asks for a reload. The video button runs, in this order:
 * load the ad, begin a backend session, show the ad, claim the reward, reload.
 */
package com.example.ambientedeexamesapp

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.data.userErrorMessage
import com.example.ambientedeexamesapp.ui.theme.Border
import com.example.ambientedeexamesapp.ui.theme.Muted
import com.example.ambientedeexamesapp.ui.theme.Primary
import com.example.ambientedeexamesapp.ui.theme.PrimaryDark
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LivesBalanceSummary(
    wallet: StudentWallet?,
    onDue: suspend () -> Unit = {}
) {
    // Holds the newest onDue so the long-running effect below calls the current callback without
    // restarting whenever a new lambda is passed on recomposition.
    val latestDue by rememberUpdatedState(onDue)
    // The backend is the time source. The monotonic deadline is computed once per
    // snapshot and then compared with SystemClock, so changing the Android clock
    // cannot move the next life earlier.
    val walletServerTime = wallet?.serverTime
    // Keyed on serverTime as well, so a fresh snapshot re-anchors the deadline even when its
    // seconds value is unchanged. For example, 90 seconds received at elapsedRealtime 1,000,000 ms
    // gives a deadline of 1,090,000 ms. A negative or missing value gives null.
    val lifeDeadline = remember(walletServerTime, wallet?.secondsUntilNextFreeLife) {
        wallet?.secondsUntilNextFreeLife
            ?.takeIf { it >= 0 }
            ?.let { SystemClock.elapsedRealtime() + it * 1_000L }
    }
    // Anchored the same way as the life deadline; only the effect below reads it, to raise
    // resetDue.
    val resetDeadline = remember(walletServerTime, wallet?.secondsUntilDailyReset) {
        wallet?.secondsUntilDailyReset
            ?.takeIf { it >= 0 }
            ?.let { SystemClock.elapsedRealtime() + it * 1_000L }
    }
    // Goes back to false only when a snapshot with a different serverTime arrives, so a passed
    // reset stays flagged until the backend answers.
    val resetDue = remember(walletServerTime) { mutableStateOf(false) }
    // Starts from the snapshot's raw seconds, or -1 when the wallet or value is absent; a negative
    // value hides the countdown text below.
    val remainingSeconds = remember(lifeDeadline) {
        mutableIntStateOf(wallet?.secondsUntilNextFreeLife ?: -1)
    }

    // Restarts whenever either deadline changes. With no life deadline it returns at once, so the
    // reset deadline is then not watched either.
    LaunchedEffect(lifeDeadline, resetDeadline) {
        val target = lifeDeadline ?: return@LaunchedEffect
        while (true) {
            // Rounds up to whole seconds: 1,500 ms left gives (1,500 + 999) / 1,000 = 2, 1 ms left
            // gives 1, and anything at or past the target gives 0.
            remainingSeconds.intValue = ((target - SystemClock.elapsedRealtime()).plus(999) / 1_000)
                .toInt()
                .coerceAtLeast(0)
            if (resetDeadline != null && SystemClock.elapsedRealtime() >= resetDeadline) {
                resetDue.value = true
            }
            // Once a life or reset is due, onDue runs about every 15 seconds instead of ticking
            // every second. This continues until a new snapshot changes a deadline and restarts
            // the effect.
            if (remainingSeconds.intValue == 0 || resetDue.value) {
                try {
                    latestDue()
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so the loop stops when the composable leaves or its
                    // keys change; other failures are swallowed.
                    throw exception
                } catch (_: Exception) {
                    // Keep retrying without freezing the visible backend countdown.
                }
                // Do not re-anchor here; the next backend snapshot is the authoritative source.
                delay(15_000)
            } else {
                delay(1_000)
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        if (wallet != null) {
            // While a reset is pending, 0 lives are shown until the new snapshot arrives.
            Text(
                "${if (resetDue.value) 0 else wallet.lives} vidas disponíveis",
                color = PrimaryDark,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold
            )
            if (remainingSeconds.intValue >= 0) {
                // For example, 3,725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
                // 01:02:05.
                val hours = remainingSeconds.intValue / 3_600
                val minutes = remainingSeconds.intValue / 60 % 60
                val seconds = remainingSeconds.intValue % 60
                val countdown = if (remainingSeconds.intValue == 0) {
                    "A atualizar as vidas..."
                } else {
                    "Próxima vida gratuita em %02d:%02d:%02d".format(hours, minutes, seconds)
                }
                Text(countdown, color = Primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(
                if (resetDue.value) {
                    "Novo ciclo diário. A atualizar as vidas…"
                } else {
                    "Gratuitas hoje: ${wallet.freeLivesGrantedToday}/${wallet.freeLifeDailyLimit} · Vídeos restantes: ${wallet.rewardedVideosRemaining}/${wallet.rewardedVideoDailyLimit}"
                },
                color = Muted,
                fontSize = 12.sp
            )
            // Shown only when no free lives remain today and no daily reset is pending.
            if (!resetDue.value && wallet.freeLivesRemainingToday <= 0) {
                Text(
                    "Atingiu o limite de vidas gratuitas de hoje. A geração continua no próximo dia.",
                    color = Muted,
                    fontSize = 12.sp
                )
            }
        }
        Text(
            "1 vida por hora · até 6 gratuitas por dia. Cada vídeo dá 3 vidas, até 6 vídeos por dia.",
            color = Muted,
            fontSize = 12.sp
        )
        Text(
            "As vidas não utilizadas expiram à meia-noite. O dia seguinte começa com um novo saldo.",
            color = Muted,
            fontSize = 12.sp
        )
    }
}

@Composable
fun StudentLivesCard(student: StudentSession) {
    val token = student.token
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept for as long as the context stays the same, so recomposition reuses the loaded ad
    // controller.
    val rewardedAd = remember(context) { RewardedAdController(context) }
    // Wallet, busy flag and message are keyed on the token and start fresh for a new session;
    // adOpen is not keyed.
    val walletState = remember(token) { mutableStateOf<StudentWallet?>(null) }
    val busy = remember(token) { mutableStateOf(false) }
    val adOpen = remember { mutableStateOf(false) }
    val message = remember(token) { mutableStateOf("") }

    PausePageRefresh(adOpen.value)

    // On failure the previous wallet stays on screen and only the message changes; cancellation is
    // rethrown so the polling loop can stop.
    suspend fun reload() {
        try {
            walletState.value = ExamApi.wallet(student.email)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            message.value = userErrorMessage(exception, "Não foi possível atualizar as vidas.")
        }
    }

    LaunchedEffect(token) {
        reload()
        while (true) {
            delay(60_000)
            // Polls are skipped while the video flow runs or the ad is on screen; the flow reloads
            // by itself after a claim.
            if (!busy.value && !adOpen.value) reload()
        }
    }

    // Nothing is drawn until the first wallet loads. With zero or fewer lives the whole card,
    // including the video button, is hidden.
    val wallet = walletState.value ?: return
    if (wallet.lives <= 0) return
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Border)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Vidas", color = PrimaryDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The summary's due callback is this card's reload, so a passed countdown fetches a
            // new snapshot that re-anchors both deadlines.
            LivesBalanceSummary(wallet = wallet, onDue = { reload() })
            val videoLabel = if (wallet.rewardedVideosRemaining > 0) {
                "Assistir vídeo (+3)"
            } else {
                "Limite de vídeos atingido"
            }
            // Disabled while busy so a second video flow cannot start before the first one's
            // finally block clears the flag.
            OutlinedButton(
                enabled = !busy.value && wallet.rewardedVideosRemaining > 0,
                onClick = {
                    busy.value = true
                    message.value = "A preparar um vídeo seguro..."
                    scope.launch {
                        try {
                            // Load the rewarded ad before requesting a backend session.
                            val reward = rewardedAd.load()
                            // Reached only after the ad loads; if loading throws, no backend
                            // session is begun.
                            val session = ExamApi.beginRewardedAd(rewardedAd.baseUrl())

                            // Raising adOpen pauses the 60-second polling while the ad shows. The
                            // inner finally lowers it even if show throws.
                            adOpen.value = true
                            val shown = try {
                                rewardedAd.show(requireEmpty = false, session = session)
                            } finally {
                                adOpen.value = false
                            }
                            // The claim is sent only for an ad that was shown, using the session
                            // id from beginRewardedAd.
                            if (!shown) {
                                message.value = "Nenhum anúncio está disponível agora."
                            } else when (val result = ExamApi.claimRewardedAd(student, session.sessionId)) {
                                is RewardedAdClaimResult.Granted -> {
                                    val earned = result.earnedLives
                                    message.value = "Recebeu mais ${earned} ${if (earned == 1) "vida" else "vidas"}."
                                    VibratePattern.lifeEarned(context)
                                    reload()
                                }
                                is RewardedAdClaimResult.Duplicate -> {
                                    // A duplicate claim still reloads, because the backend may
                                    // already have credited that session.
                                    message.value = "Este vídeo já tinha sido validado. O saldo foi atualizado."
                                    reload()
                                }
                                is RewardedAdClaimResult.Rejected ->
                                    message.value = result.serverMessage
                                        ?: "O servidor não confirmou o vídeo. Nenhuma vida foi creditada."
                            }
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: RewardedAdException) {
                            // Messages from RewardedAdException are shown as they are; any other
                            // failure goes through userErrorMessage with a generic fallback.
                            message.value = exception.message
                        } catch (exception: Exception) {
                            message.value = userErrorMessage(exception, "Não foi possível concluir a operação.")
                        } finally {
                            // Re-enables the button on every outcome, including failure; on
                            // cancellation it runs before the exception leaves the coroutine.
                            busy.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Icon(Icons.Default.PlayCircleOutline, null)
                Spacer(Modifier.width(8.dp))
                Text(videoLabel, fontWeight = FontWeight.SemiBold)
            }
            // The last message stays visible until the next flow or failed reload replaces it.
            if (message.value.isNotBlank()) {
                Text(message.value, color = Muted, fontSize = 12.sp)
            }
        }
    }
}
