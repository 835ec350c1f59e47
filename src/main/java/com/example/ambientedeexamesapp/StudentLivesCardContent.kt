/*
 * Renders the student's lives card in Compose: a balance summary, progress and status text, a
 * button that earns lives by watching a rewarded video, and a button that re-reads the balance.
 * The wallet, message, busy and adOpen states come from the caller and are written by coroutines
 * launched in the caller's scope, so the card recomposes as each step updates them. The video flow
 * runs in a fixed order: prepare the ad, wait for it to be watched, then claim the reward from the
 * server. Each exit after busy is set clears both busy and adOpen.
 */
package com.example.ambientedeexamesapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.userErrorMessage
import java.util.UUID
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.ui.theme.Muted
import com.example.ambientedeexamesapp.ui.theme.Primary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.StudentLivesCardContent(
    wallet: MutableState<StudentWallet?>,
    student: StudentSession,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    rewardedAd: RewardedAdController,
    adOpen: MutableState<Boolean>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("AS MINHAS VIDAS", color = Primary, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        val currentWallet = wallet.value
        // The remembered suspend lambda is rebuilt only when the student, wallet or message
        // objects change. A failed fetch is shown in message instead of being thrown. The trailing
        // Unit gives the lambda a Unit result instead of a Result.
        val refreshLives = remember(student, wallet, message) {
            suspend {
                runCatching {
                    wallet.value = ExamApi.wallet(student.email)
                }.onFailure { message.value = userErrorMessage(it) }
                Unit
            }
        }
        // The summary gets the refresh lambda, so it can reload the wallet itself.
        LivesBalanceSummary(currentWallet, refreshLives)
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (message.value.isNotBlank()) Text(message.value, color = Muted, fontSize = 13.sp)
        // A null wallet counts as 0 videos left, so the button stays disabled until a wallet with
        // rewardedVideosRemaining > 0 is loaded and nothing is in progress.
        val rewardedEnabled = !busy.value && !adOpen.value && (currentWallet?.rewardedVideosRemaining ?: 0) > 0
        val onWatchRewardedAd = remember(scope, busy, message, student, wallet, context, rewardedAd) {
            {
                scope.launch {
                    // Both ad calls need the activity. Without one, the flow stops before setting
                    // busy, so nothing has to be reset.
                    val activity = context.findActivity()
                    if (activity == null) {
                        message.value = "Não foi possível abrir o vídeo neste momento. Tente novamente."
                        return@launch
                    }
                    // Setting busy and adOpen before any await disables both buttons, so a second
                    // tap cannot start a parallel flow.
                    busy.value = true
                    adOpen.value = true
                    message.value = "A carregar vídeo…"
                    val adResult = runCatching { rewardedAd.awaitPrepared(activity) }
                    if (adResult.isFailure) {
                        busy.value = false
                        adOpen.value = false
                        message.value = "Não foi possível abrir o vídeo neste momento. Tente novamente."
                        return@launch
                    }
                    message.value = "A aguardar visualização…"
                    // An exception while watching is treated the same as not earning the reward.
                    val earned = runCatching { rewardedAd.awaitWatched(activity) }.getOrElse { false }
                    if (!earned) {
                        busy.value = false
                        adOpen.value = false
                        message.value = "Visualização cancelada."
                        return@launch
                    }
                    message.value = "A creditar uma vida…"
                    // Each claim sends a new random id with the "admob-" prefix, along with the
                    // session token. On success, the server's returned wallet replaces the local
                    // one.
                    val claim = runCatching { ExamApi.claimRewardedVideo(student.email, "admob-${UUID.randomUUID()}", student.token) }
                    // Both flags are cleared before the result is checked, so success and failure
                    // both re-enable the buttons.
                    busy.value = false
                    adOpen.value = false
                    claim.onSuccess { claimed ->
                        wallet.value = claimed
                        message.value = "Recebeu 3 vidas."
                    }.onFailure { message.value = userErrorMessage(it) }
                }
                Unit
            }
        }
        Button(
            onClick = onWatchRewardedAd,
            modifier = Modifier.fillMaxWidth(),
            enabled = rewardedEnabled,
        ) {
            AdButtonLabel(wallet)
        }
        Text("Cada prova: 2 vidas · Correção completa: 1 vida", color = Muted, fontSize = 12.sp)
        val onRestoreLife = remember(scope, wallet, student, message) {
            {
                scope.launch {
                    runCatching {
                        // Free lives come back on the server's countdown; restoring reads the balance.
                        wallet.value = ExamApi.wallet(student.email)
                        message.value = ""
                    }.onFailure { message.value = userErrorMessage(it) }
                }
                Unit
            }
        }
        TextButton(
            onClick = onRestoreLife,
            enabled = !busy.value && !adOpen.value,
        ) {
            Text("Restaurar vida", fontSize = 12.sp)
        }
    }
}

// The rewarded-video button's label, with the videos left today.
@Composable
private fun AdButtonLabel(wallet: MutableState<StudentWallet?>) {
    // Reads wallet.value here, so the label recomposes on its own when the wallet changes; a null
    // wallet shows 0.
    Text("Ver vídeo (+3 vidas) · ${wallet.value?.rewardedVideosRemaining ?: 0} restantes")
}
