/*
 * Fetches the student's wallet from the exam API and writes it into shared Compose state, bumping
 * a retry counter on success when no access id is set, or reporting an error on failure.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import kotlinx.coroutines.CancellationException

/**
 * Refresh returns nothing and only writes to the state holders passed in here.
 */
private class OnlineTestRunnerWalletRefresh(
    private val student: StudentSession,
    private val wallet: MutableState<StudentWallet?>,
    private val accessId: MutableState<String>,
    private val openingRetry: MutableIntState,
    private val operationError: MutableState<String?>,
    private val livesOpen: MutableState<Boolean>,
    private val message: MutableState<UserMessage?>
) {
suspend fun refresh() {
    // runCatching also catches CancellationException, which is why the failure branch checks for
    // it.
    runCatching { ExamApi.wallet(student.email) }
        .onSuccess { fetchedWallet ->
            wallet.value = fetchedWallet
            // The counter grows only while accessId is blank, for example from 0 to 1.
            if (accessId.value.isBlank()) {
                openingRetry.intValue += 1
            }
        }
        .onFailure {
            // On failure the previous wallet value is kept; a cancellation is thrown on.
            if (it is CancellationException) throw it
            // Other failures are reported with a fixed message and the caught throwable.
            reportOperationError(
                operationError,
                livesOpen,
                message,
                "Não foi possível atualizar as vidas",
                it
            )
        }
}

}
