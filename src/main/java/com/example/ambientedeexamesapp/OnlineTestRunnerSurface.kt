/*
 * Wraps the online test runner body in a Surface whose look depends on whether an access id has
 * been obtained. While accessId is blank, the surface is a white card with 24dp rounded corners
 * that takes only the available width. Once an id is set, it fills the screen with square corners
 * and the app background. Every other state holder passes straight through to
 * OnlineTestRunnerBody, so the caller owns all of that state and this function only reads
 * accessId. Because accessId is a MutableState read during composition, changing it recomposes
 * this surface and switches the layout.
 */
package com.example.ambientedeexamesapp

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.data.TestResult
import com.example.ambientedeexamesapp.ui.theme.appBackground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * This function creates no state of its own, so the caller must hoist and remember every holder
 * passed in, or their values reset on recomposition.
 */
@Composable
internal fun OnlineTestRunnerSurface(
    accessId: MutableState<String>,
    answers: SnapshotStateList<String>,
    test: ContentItem,
    questions: List<QuestionData>,
    answerAdvanceJob: MutableState<Job?>,
    page: MutableIntState,
    scope: CoroutineScope,
    onClose: () -> Unit,
    student: StudentSession,
    openingRetry: MutableIntState,
    context: Context,
    rewardedAd: RewardedAdController,
    opening: MutableState<Boolean>,
    openingError: MutableState<String?>,
    wallet: MutableState<StudentWallet?>,
    rewardedAdOpen: MutableState<Boolean>,
    operationError: MutableState<String?>,
    livesOpen: MutableState<Boolean>,
    message: MutableState<UserMessage?>,
    purchaseProvider: MutableState<String?>,
    timeLeft: MutableIntState,
    result: MutableState<TestResult?>,
    pendingResult: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    confirmation: MutableState<String?>,
    resultSummaryVisible: MutableState<Boolean>,
    correctionAccessOpen: MutableState<Boolean>,
    correctionViewerOpen: MutableState<Boolean>,
    allowCorrection: Boolean,
    operationLabel: MutableState<String>,
) {
    // isBlank also treats whitespace as missing, so an id of "  " still shows the card layout.
    val blockedBeforeAccess = accessId.value.isBlank()
    // All three properties key off the same flag, so the card style and the full-screen style
    // never mix.
    Surface(
        modifier = if (blockedBeforeAccess) Modifier.fillMaxWidth() else Modifier.fillMaxSize(),
        shape = RoundedCornerShape(if (blockedBeforeAccess) 24.dp else 0.dp),
        color = if (blockedBeforeAccess) Color.White else appBackground,
    ) {
        // The same holder objects are passed down, so writes made inside the body reach the
        // caller's state and can flip blockedBeforeAccess on the next recomposition.
        OnlineTestRunnerBody(
            accessId = accessId,
            answers = answers,
            test = test,
            questions = questions,
            answerAdvanceJob = answerAdvanceJob,
            page = page,
            scope = scope,
            onClose = onClose,
            student = student,
            openingRetry = openingRetry,
            context = context,
            rewardedAd = rewardedAd,
            opening = opening,
            openingError = openingError,
            wallet = wallet,
            rewardedAdOpen = rewardedAdOpen,
            operationError = operationError,
            livesOpen = livesOpen,
            message = message,
            purchaseProvider = purchaseProvider,
            timeLeft = timeLeft,
            result = result,
            pendingResult = pendingResult,
            submitting = submitting,
            checking = checking,
            confirmation = confirmation,
            resultSummaryVisible = resultSummaryVisible,
            correctionAccessOpen = correctionAccessOpen,
            correctionViewerOpen = correctionViewerOpen,
            allowCorrection = allowCorrection,
            operationLabel = operationLabel,
        )
    }
}
