/*
 * Draws the action row at the bottom of an olympiad attempt, with a close button and, until a
 * result exists, a submit button. All state lives in objects shared with the caller, so this row
 * only reads it and hands it on. Whether result is null decides which button shows and what
 * closing means. While submitting is true, both buttons are disabled.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ambientedeexamesapp.data.OlympiadItem
import com.example.ambientedeexamesapp.data.TestResult
import com.example.ambientedeexamesapp.ui.theme.accent
import com.example.ambientedeexamesapp.ui.theme.primaryDark

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the callbacks and shared state for the row. Calling the instance like a function draws the
 * row.
 */
internal class OlympiadRunnerButtonRow(
    private val onClose: () -> Unit,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val olympiad: OlympiadItem,
    private val email: String,
    private val answers: SnapshotStateList<String>,
    private val result: MutableState<TestResult?>,
    private val submitting: MutableState<Boolean>,
    private val startedAt: Long,
    private val message: MutableState<UserMessage?>,
) {
    /**
     * Reading result.value and submitting.value during composition makes the row redraw whenever
     * the caller or the submit call changes them.
     */
    @Composable
    operator fun invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Before submission this cancels the attempt; afterwards it finishes it.
            OutlinedButton(
                onClick = { if (result.value == null) onClose() else onDone() },
                enabled = !submitting.value
            ) { Text("Fechar") }

            // Once a result is set, the submit button is removed and Fechar calls onDone instead
            // of onClose.
            if (result.value == null) {
                // Disabled while submitting is true, so this button cannot launch a second
                // submission during that time.
                Button(
                    onClick = {
                        scope.launch {
                            // Passes the shared state holders themselves, so anything this call
                            // writes to submitting, result or message shows up in the row on the
                            // next redraw.
                            submitOlympiadAttempt(
                                startedAt,
                                submitting,
                                olympiad,
                                email,
                                answers,
                                result,
                                message
                            )
                        }
                    },
                    modifier = Modifier.padding(start = 8.dp),
                    enabled = !submitting.value,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = primaryDark
                    )
                ) { OlympiadRunnerDoneLabel(submitting) }
            }
        }
    }
}
