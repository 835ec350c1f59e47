package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import kotlinx.coroutines.CancellationException

suspend fun claimRewardedAdLives(
    session: StudentSession,
    token: String,
    wallet: MutableState<StudentWallet?>,
    accessId: MutableState<String>,
    openingRetry: MutableIntState,
    message: MutableState<UserMessage?>,
    operationError: MutableState<String?>,
    livesOpen: MutableState<Boolean>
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
