package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableState

import com.example.ambientedeexamesapp.data.ExamApi

// Heartbeat failures are ignored.
private suspend fun sendOnlineTestHeartbeat(sessionToken: MutableState<String>) {
    // runCatching keeps any exception from the heartbeat call out of the caller.
    runCatching {
        // The heartbeat always reports zero blur exits and an active session.
        ExamApi.heartbeatStudySession(
            sessionToken = sessionToken.value,
            blurExits = 0,
            active = true
        )
    }
}
