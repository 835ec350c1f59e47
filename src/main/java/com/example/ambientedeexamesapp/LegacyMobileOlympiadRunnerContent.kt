/*
 * Draws a full-screen olympiad runner: a fixed header with the olympiad name and a close action, a
 * scrolling list, and a pinned bottom bar. The list shows a file header only when fileUrl is
 * non-null, then one question item per question, then a result item once resultState holds a
 * value. All state is hoisted and passed in as mutable holders, so the child composables read and
 * write the same answers, result, corrections, message and submitting flag, and a write to
 * resultState recomposes this screen to show the result.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.CorrectionItem
import com.example.ambientedeexamesapp.data.OlympiadItem
import com.example.ambientedeexamesapp.data.TestResult
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter is forwarded to a child and nothing is remembered here, so the caller owns the
 * state holders and must keep them across recompositions; startedAt is only passed on to the
 * button row.
 */
@Composable
internal fun LegacyMobileOlympiadRunnerContent(
    olympiad: OlympiadItem,
    answers: SnapshotStateList<String>,
    scope: CoroutineScope,
    email: String,
    onClose: () -> Unit,
    resultState: MutableState<TestResult?>,
    correctionState: MutableState<List<CorrectionItem>>,
    messageState: MutableState<UserMessage?>,
    onDone: () -> Unit,
    submittingState: MutableState<Boolean>,
    startedAt: Long
) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title column the width left after the close button is
                    // measured, so a long olympiad name wraps instead of pushing "Fechar" off the
                    // row.
                    Column(Modifier.weight(1f)) {
                        Text("OLIMPÍADA", color = primaryDark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(olympiad.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    }
                    TextButton(onClick = onClose) { Text("Fechar") }
                }
                // weight(1f) limits the list to the height left after the header row and the
                // bottom bar are measured, which keeps the bar on screen.
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    olympiad.fileUrl?.let { fileUrl ->
                        item {
                            OlympiadFileHeader(fileUrl = fileUrl, olympiad = olympiad)
                        }
                    }
                    // Each question is addressed only by its position, which OlympiadQuestionItem
                    // uses together with the shared answers list.
                    items(olympiad.questions.size) { index ->
                        OlympiadQuestionItem(
                            olympiad = olympiad,
                            answers = answers,
                            index = index
                        )
                    }
                    // Reading resultState.value here makes this list recompose when a result is
                    // stored, appending the result item at the end; while it is null no item is
                    // added.
                    resultState.value?.let { result ->
                        item {
                            OlympiadResultItem(
                                result = result,
                                scope = scope,
                                email = email,
                                correctionState = correctionState,
                                resultState = resultState,
                                messageState = messageState
                            )
                        }
                    }
                }
                // The bar sits outside the LazyColumn, so the controls in OlympiadRunnerButtonRow stay
                // visible at any scroll position.
                Surface(color = Color.White, shadowElevation = 10.dp) {
                    // OlympiadRunnerButtonRow returns a composable lambda that the trailing ()
                    // invokes at once; it receives resultState as result and submittingState as
                    // submitting.
                    OlympiadRunnerButtonRow(
                        onClose = onClose,
                        onDone = onDone,
                        scope = scope,
                        olympiad = olympiad,
                        email = email,
                        answers = answers,
                        result = resultState,
                        submitting = submittingState,
                        startedAt = startedAt,
                        message = messageState
                    )()
                }
            }
}
