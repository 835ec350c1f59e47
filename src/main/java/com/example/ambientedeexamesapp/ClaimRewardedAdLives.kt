package com.example.ambientedeexamesapp

import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import kotlinx.coroutines.CancellationException

suspend fun claimRewardedAdLives(
    session: StudentSession,
    token: String,
    wallet: androidx.compose.runtime.MutableState<StudentWallet?>,
    accessId: androidx.compose.runtime.MutableState<String>,
    openingRetry: androidx.compose.runtime.MutableIntState,
    message: androidx.compose.runtime.MutableState<UserMessage?>,
    operationError: androidx.compose.runtime.MutableState<String?>,
    livesOpen: androidx.compose.runtime.MutableState<Boolean>
) {
    // runCatching routes any exception from the claim into onFailure, so no error escapes to the
    // caller; a cancellation is thrown on, so the cancelled caller ends there.
    val claim = runCatching {
        ExamApi.claimRewardedVideo(session.email, token, session.token)
    }
    claim.onSuccess { newWallet ->
        wallet.value = newWallet
        // With no access id yet, openingRetry is incremented instead of showing the lives message;
        // otherwise only the success message is set.
        if (accessId.value.isBlank()) openingRetry.intValue++
        else message.value = UserMessage("Recebeu 3 vidas. Pode continuar o teste.", MessageKind.SUCCESS)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        reportOperationError(operationError, livesOpen, message, "Não foi possível adicionar as vidas", error)
    }
}
