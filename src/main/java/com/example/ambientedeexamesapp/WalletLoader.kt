/*
 * Fetches the student's wallet from ExamApi by email and publishes it into the shared state.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet

internal suspend fun loadWallet(
    student: StudentSession,
    wallet: MutableState<StudentWallet?>,
) {
    // Assignment happens only after the call returns, so a throwing call leaves the previous
    // wallet unchanged.
    wallet.value = ExamApi.wallet(student.email)
}
