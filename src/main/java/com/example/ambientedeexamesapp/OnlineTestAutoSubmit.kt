/*
 * Runs the shared test submission as an automatic one, passing every state holder and callback
 * from the caller to onlineTestRunnerSubmit unchanged and setting autoSubmitted to true.
 */
package com.example.ambientedeexamesapp

import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.data.TestResult

/**
 * Keeps no state of its own, so any change onlineTestRunnerSubmit makes lands in the caller's
 * MutableState objects, list and preferences. It suspends until that call returns.
 */
suspend fun onlineTestAutoSubmit(
    durationSeconds: Int,
    test: ContentItem,
    student: StudentSession,
    answered: Int,
    accessId: MutableState<String>,
    submitting: MutableState<Boolean>,
    result: MutableState<TestResult?>,
    pendingResult: MutableState<Boolean>,
    operationLabel: MutableState<String>,
    startedAt: MutableLongState,
    alreadyResolved: MutableState<Boolean>,
    testMode: MutableState<String>,
    submitAction: suspend (List<String>, Int, String, String) -> TestResult,
    answers: SnapshotStateList<String>,
    prefs: SharedPreferences,
    key: String,
    onCompleted: (TestResult) -> Unit,
    onClose: () -> Unit,
    resultSummaryVisible: MutableState<Boolean>,
    wallet: MutableState<StudentWallet?>,
    operationError: MutableState<String?>,
    livesOpen: MutableState<Boolean>,
    message: MutableState<UserMessage?>
) {
    // Named arguments keep the same-typed holders (submitting, pendingResult, alreadyResolved,
    // resultSummaryVisible and livesOpen are all MutableState<Boolean>) tied to the right
    // parameters. A positional call could swap them and still compile. autoSubmitted is the only
    // argument not taken from this function's parameters.
    onlineTestRunnerSubmit(
        durationSeconds = durationSeconds,
        test = test,
        student = student,
        answered = answered,
        accessId = accessId,
        submitting = submitting,
        result = result,
        pendingResult = pendingResult,
        operationLabel = operationLabel,
        startedAt = startedAt,
        alreadyResolved = alreadyResolved,
        testMode = testMode,
        submitAction = submitAction,
        answers = answers,
        prefs = prefs,
        key = key,
        onCompleted = onCompleted,
        onClose = onClose,
        resultSummaryVisible = resultSummaryVisible,
        wallet = wallet,
        operationError = operationError,
        livesOpen = livesOpen,
        message = message,
        autoSubmitted = true
    )
}
