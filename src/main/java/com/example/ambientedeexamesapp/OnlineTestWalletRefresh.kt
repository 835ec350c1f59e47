/*
 * Reloads the wallet for the student's email and bumps openingRetry when it shows two or more
 * lives.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet

internal suspend fun refreshOnlineTestWallet(
    student: StudentSession,
    wallet: MutableState<StudentWallet?>,
    openingRetry: MutableIntState
) {
    // A throw leaves wallet and openingRetry as they were; a null wallet counts as zero lives.
    wallet.value = ExamApi.wallet(student.email)
    // With enough lives, retry opening the test.
    if ((wallet.value?.lives ?: 0) >= 2) openingRetry.intValue = openingRetry.intValue + 1
}
