/*
 * Renders the merit-code entry form: a validated text field, a note about prize delivery, a button
 * that requests a shareable code, and a progress bar while busy. All state lives in MutableState
 * holders passed in by the caller, so edits and the busy flag are shared with the sibling buttons
 * that receive the same holders.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.data.MeritCodeBatch
import com.example.ambientedeexamesapp.data.StudentSession
import kotlinx.coroutines.CoroutineScope

@Composable
private fun CodeSection(
    inlineError: MutableState<String?>,
    code: MutableState<String>,
    submitted: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    pasteCategory: MutableState<String?>,
    scope: CoroutineScope,
    student: MutableState<StudentSession?>,
    authOpen: MutableState<Boolean>,
    generated: MutableState<MeritCodeBatch?>,
    message: MutableState<UserMessage?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        val onCodeChange: (String) -> Unit = remember(inlineError) {
            {
                // Trimming here means a pasted code with surrounding spaces or newlines is stored
                // without them, and any edit clears the previous inline error.
                code.value = it.trim()
                inlineError.value = null
            }
        }
        val requiredError = requiredField(code.value, "o código de mérito")
        // When requiredField returns a message it replaces inlineError; the inline error is shown
        // only when that result is null, and typing is blocked while busy.
        ValidatedTextField(code.value, onCodeChange, "Cole o seu código", requiredError ?: inlineError.value, submitted.value, !busy.value)
        Text("Se o seu código tiver sido premiado no sorteio, poderá indicar a carteira e o número para solicitar o envio manual do prémio.")
        // With no paste category selected the click does nothing; the lambda reads each holder's
        // value at click time, so remembering it without keys still sees the current state.
        val onSubmit: () -> Unit = remember { { pasteCategory.value?.let { category -> obtain(scope, busy, student, authOpen, generated, message, category) } ?: Unit } }
        TextButton(
            enabled = !busy.value,
            onClick = onSubmit
        ) { Text("Obter código para compartilhar") }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
