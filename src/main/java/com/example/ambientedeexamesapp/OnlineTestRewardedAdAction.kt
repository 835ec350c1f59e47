/*
 * Packs a call to watchRewardedAd into a no-argument function that a button or other () -> Unit
 * callback can take, capturing the context, scope and state holders when it is built.
 */
package com.example.ambientedeexamesapp

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet

import kotlinx.coroutines.CoroutineScope

/**
 * Building the lambda runs nothing; each invocation calls watchRewardedAd once, with the state
 * holders read as they stand then.
 */
internal fun rewardedAdAction(
    context: Context,
    scope: CoroutineScope,
    rewardedAdOpen: MutableState<Boolean>,
    operationError: MutableState<String?>,
    livesOpen: MutableState<Boolean>,
    message: MutableState<UserMessage?>,
    student: StudentSession,
    rewardedAd: RewardedAdController,
    wallet: MutableState<StudentWallet?>,
    accessId: MutableState<String>,
    openingRetry: MutableIntState
): () -> Unit = {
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
        openingRetry = openingRetry
    )
}
