package com.example.ambientedeexamesapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import kotlinx.coroutines.CoroutineScope

/**
 * Holds state owned by the caller; every handler writes back through these shared holders, not
 * local copies.
 */
private class OnlineTestRunnerContent(
    private val student: StudentSession,
    private val context: Context,
    private val scope: CoroutineScope,
    private val rewardedAd: RewardedAdController,
    private val accessId: MutableState<String>,
    private val openingRetry: MutableIntState,
    private val wallet: MutableState<StudentWallet?>,
    private val submitting: MutableState<Boolean>,
    private val rewardedAdOpen: MutableState<Boolean>,
    private val livesOpen: MutableState<Boolean>,
    private val operationError: MutableState<String?>,
    private val message: MutableState<UserMessage?>,
    private val purchaseProvider: MutableState<String?>
) {
@Composable
operator fun invoke() {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LivesBalanceSummary(
            currentWallet = wallet.value,
            onRefresh = remember(student) {
                suspend {
                    wallet.value = ExamApi.wallet(student.email)
                }
            },
        )
        Text("Cada prova custa 2 vidas. A correção completa custa 1 vida.")
        Button(
            onClick = remember(context, scope, student, rewardedAd, accessId, openingRetry) {
                {
                    // Closes the lives panel before the ad starts so the two are not shown
                    // together.
                    livesOpen.value = false
                    watchRewardedAd(
                        context = context,
                        scope = scope,
                        rewardedAdOpen = rewardedAdOpen,
                        operationError = operationError,
                        livesOpen = livesOpen,
                        message = message,
                        student = student,
                        rewardedAd = rewardedAd,
                        wallet = wallet,
                        accessId = accessId,
                        openingRetry = openingRetry,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting.value &&
                !rewardedAdOpen.value &&
                (wallet.value?.rewardedVideosRemaining ?: 0) > 0,
        ) { OnlineTestsText("Assistir vídeo recompensado") }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = remember {
                    {
                        // Closes the panel first, then records the chosen provider for whatever
                        // reacts to purchaseProvider.
                        livesOpen.value = false
                        purchaseProvider.value = "mpesa"
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = false,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD71920)),
            ) { OnlineTestsText("Carregar M-Pesa (105MT)") }
            Button(
                onClick = remember {
                    {
                        livesOpen.value = false
                        purchaseProvider.value = "emola"
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = false,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF58220)),
            ) { OnlineTestsText("Carregar e-Mola (105MT)") }
        }
    }
}

}
