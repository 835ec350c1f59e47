package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ambientedeexamesapp.data.CorrectionItem
import com.example.ambientedeexamesapp.data.OlympiadItem
import com.example.ambientedeexamesapp.data.TestResult
import com.example.ambientedeexamesapp.ui.theme.appBackground

@Composable
private fun LegacyMobileOlympiadRunner(
    olympiad: OlympiadItem,
    email: String,
    onClose: () -> Unit,
    onDone: () -> Unit
) {
    // Coroutines launched from this scope are cancelled when the runner leaves the composition.
    val scope = rememberCoroutineScope()
    // Not keyed on the olympiad, so the start time stays fixed for as long as this runner is
    // composed.
    val startedAt = remember { System.currentTimeMillis() }
    // One blank string per question, so an unanswered question stays at its index. The list is
    // rebuilt only when the olympiad id changes, which discards earlier answers.
    val answers = remember(olympiad.id) { mutableStateListOf<String>().apply { addAll(List(olympiad.questionCount) { "" }) } }
    var submitting by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<TestResult?>(null) }
    var correction by remember { mutableStateOf<List<CorrectionItem>>(emptyList()) }
    var message by remember { mutableStateOf<UserMessage?>(null) }
    // The runner cannot be dismissed while an answer sheet is being submitted.
    val dismissRunner = remember(onClose) { { if (!submitting) onClose() } }

    // Turning off the platform default width lets the Surface below fill the whole screen.
    Dialog(
        onDismissRequest = dismissRunner,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = appBackground) {
            LegacyMobileOlympiadRunnerContent(
                olympiad = olympiad,
                answers = answers,
                scope = scope,
                email = email,
                onClose = onClose,
                result = result,
                correction = correction,
                message = message,
                onDone = onDone,
                submitting = submitting,
                startedAt = startedAt,
            )
        }
    }

    UserMessagePopup(message = message, onDismiss = remember { { message = null } })
}
