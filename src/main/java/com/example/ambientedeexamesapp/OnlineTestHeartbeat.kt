package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableState

import com.example.ambientedeexamesapp.data.ExamApi

// Heartbeat failures are ignored.
internal suspend fun sendOnlineTestHeartbeat(sessionToken: MutableState<String>) {
    // runCatching keeps any exception from the heartbeat call out of the caller.
    runCatching {
        // Each heartbeat reports the 30 s of activity since the last one.
        ExamApi.heartbeatStudySession(
            token = sessionToken.value,
            activeSeconds = 30
        )
    }
}
