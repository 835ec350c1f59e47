/*
 * Renders the body of an online test inside a column: a dismissible error banner, then the test
 * content or its result, then a notice while a result is pending. The caller owns every state
 * holder passed in. This function reads them to decide what to show. It writes back only to clear
 * the error and to switch from the result to the correction access prompt. Which block appears
 * depends on whether a result exists, whether one is pending, whether the test has a file URL, and
 * the three flags for the summary, the access prompt and the correction viewer.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.TestResult
import com.example.ambientedeexamesapp.ui.theme.Accent
import com.example.ambientedeexamesapp.ui.theme.Border
import com.example.ambientedeexamesapp.ui.theme.PrimaryDark
import com.example.ambientedeexamesapp.ui.theme.SurfaceSoft

/**
 * Each block below has its own condition, so several can appear together. For example, the pending
 * notice can show under the result panel.
 */
@Composable
internal fun ColumnScope.OnlineTestRunnerDocument(
    test: ContentItem,
    operationErrorState: MutableState<String?>,
    resultState: MutableState<TestResult?>,
    pendingResultState: MutableState<Boolean>,
    questions: List<QuestionData>,
    pageState: MutableIntState,
    resultSummaryVisibleState: MutableState<Boolean>,
    correctionAccessOpenState: MutableState<Boolean>,
    correctionViewerOpenState: MutableState<Boolean>,
    allowCorrection: Boolean,
    submittingState: MutableState<Boolean>
) {
    // The error is read once into a local value so the banner works with a non-null String for
    // this composition.
    val operationError: String? = operationErrorState.value
    if (operationError != null) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            color = SurfaceSoft,
            border = BorderStroke(1.dp, Border)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = operationError,
                    modifier = Modifier.weight(1f),
                    color = PrimaryDark,
                    fontWeight = FontWeight.Medium
                )
                // Setting the state to null removes the banner on the next recomposition.
                TextButton(onClick = { operationErrorState.value = null }) {
                    Text("OK")
                }
            }
        }
    }
    val result: TestResult? = resultState.value
    // Test content is shown only before any result exists and while no submitted answers are
    // waiting for a result. Once either condition changes, this whole block is skipped.
    if (result == null && !pendingResultState.value) {
        if (!test.fileUrl.isNullOrBlank()) {
            // A non-blank file URL takes priority over the question list, and weight(1f) gives the
            // viewer the column's remaining height.
            InlinePdfViewer(
                test.fileUrl,
                test.title,
                Dp.Infinity,
                Modifier.weight(1f)
            )
        } else {
            // A page index outside the list, such as 5 with three questions, falls back to an
            // empty question with no options instead of throwing.
            val currentQuestion: QuestionData =
                questions.getOrNull(pageState.intValue) ?: QuestionData(
                    "",
                    listOf<String>()
                )
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(
                    rememberScrollState()
                ).padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The label is one-based, so page index 0 shows Q1.
                Text(
                    "Q${pageState.intValue + 1}",
                    color = PrimaryDark,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    currentQuestion.text,
                    modifier = Modifier.padding(top = 8.dp),
                    color = PrimaryDark,
                    fontSize = 16.sp,
                    lineHeight = 23.sp
                )
                // Options are labelled A, B, C, ... by their position
                currentQuestion.options.forEachIndexed { index, option ->
                    Text(
                        "${'A' + index}. $option",
                        modifier = Modifier.padding(top = 12.dp),
                        color = PrimaryDark
                    )
                }
            }
        }
    }
    // The result panel is hidden while any of the summary, access prompt or correction viewer
    // flags is true, so those screens replace it instead of stacking under it.
    if (!resultSummaryVisibleState.value && !correctionAccessOpenState.value && !correctionViewerOpenState.value) {
        val result: TestResult? = resultState.value
        if (result != null) {
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ResultPanel(
                    result,
                    allowCorrection
                )
                // The unlock button appears only when correction is allowed and the result itself
                // reports the correction as locked.
                if (allowCorrection && result.correctionLocked) {
                    // The click lambda is remembered with allowCorrection as its key, so it is
                    // rebuilt only when that flag changes. It reads resultState when clicked, so a
                    // result cleared after composition makes the click do nothing. The button is
                    // disabled while a submission is in progress.
                    Button(
                        onClick = remember(allowCorrection) {
                            {
                                // Opens the access prompt for the locked correction
                                if (allowCorrection && resultState.value != null) {
                                    // Clearing the summary and viewer flags before setting the
                                    // access flag leaves the access prompt as the only one of the
                                    // three screens open.
                                    resultSummaryVisibleState.value = false
                                    correctionViewerOpenState.value = false
                                    correctionAccessOpenState.value = true
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        enabled = !submittingState.value,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Accent,
                            contentColor = PrimaryDark
                        )
                    ) {
                        Text("Desbloquear correção")
                    }
                }
            }
        }
    }
    // This notice depends only on the pending flag, not on the result or the screen flags.
    if (pendingResultState.value) {
        Text(
            text = "Respostas enviadas. O resultado e a correção ficam disponíveis após o encerramento oficial da prova, às 20h00.",
            modifier = Modifier.padding(16.dp),
            color = PrimaryDark,
            fontWeight = FontWeight.SemiBold
        )
    }
}
