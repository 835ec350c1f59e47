/*
 * Draws the whole exam-taking screen in Jetpack Compose, from top to bottom: a header with the
 * title, lives, remaining time and a finish button; a row of question pages between previous and
 * next arrows; a document area filled by the caller; an optional answer sheet; and a banner.
 * ExamRunnerLayout keeps no exam state of its own. The caller owns the current question index and
 * the answers list, each tap is reported through a callback, and the screen changes only when the
 * caller recomposes it with new values. Answers are letters, and ExamAnswer marks an option as
 * selected by comparing its letter with the stored answer for the current question.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ambientedeexamesapp.ui.theme.primary
import com.example.ambientedeexamesapp.ui.theme.primaryDark

/**
 * Internal, so other files in the module can reuse it; here it fills the whole screen behind every
 * section.
 */
internal val ExamBackground = primaryDark
private val ExamSelectedBlue = Color(0xFF0878C4)
private val ExamInk = Color(0xFF191919)

/**
 * Stateless screen: answers has one entry per question, with null meaning unanswered, and its size
 * drives the page count and the bounds of the next arrow.
 */
@Composable
fun ExamRunnerLayout(
    currentQuestion: Int,
    answers: List<String?>,
    optionCount: Int,
    optionTexts: List<String>,
    remainingTime: String,
    lives: Int,
    showAnswers: Boolean,
    answeringEnabled: Boolean,
    navigationEnabled: Boolean,
    finishEnabled: Boolean,
    submitting: Boolean,
    onQuestionSelected: (Int) -> Unit,
    onAnswerSelected: (String) -> Unit,
    onLivesClick: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
    banner: @Composable () -> Unit = { sponsorBanner() },
    document: @Composable ColumnScope.() -> Unit
) {
    // Remembered so the pagination scroll position survives recompositions.
    val paginationState = rememberLazyListState()

    // Keyed on currentQuestion, so the effect restarts on each change and scrolls that page into
    // view; it is skipped when there are no pages to scroll to.
    LaunchedEffect(currentQuestion) {
        if (answers.isNotEmpty()) {
            paginationState.animateScrollToItem(currentQuestion)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(ExamBackground)
    ) {
        // Widths under 380dp shrink the title from 17 to 14 sp and the timer from 27 to 23 sp.
        val compact = maxWidth < 380.dp
        // Heights under 520dp switch the answer sheet to a single row showing letters only.
        val short = maxHeight < 520.dp

        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "AMBIENTE DE EXAMES",
                        color = Color.White,
                        fontSize = if (compact) 14.sp else 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2
                    )
                    // Disabled while submitting; zero content padding keeps the lives label
                    // aligned under the title.
                    TextButton(
                        onClick = onLivesClick,
                        modifier = Modifier.heightIn(min = 32.dp),
                        enabled = !submitting,
                        contentPadding = PaddingValues(0.dp)
                    ) { livesLabel(lives) }
                }
                Text(
                    text = remainingTime,
                    color = Color.White,
                    fontSize = if (compact) 23.sp else 27.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // RoundedCornerShape(50) means 50 percent corners, giving a pill shape; the
                // disabled colours keep white text on a half-transparent primary fill.
                Button(
                    onClick = onFinish,
                    enabled = finishEnabled,
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primary,
                        contentColor = Color.White,
                        disabledContainerColor = primary.copy(alpha = 0.5f),
                        disabledContentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                ) { submitLabel(submitting) }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 2.dp, top = 0.dp, end = 2.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Disabled on the first question, so onQuestionSelected never receives -1 from
                // this button.
                IconButton(
                    onClick = { onQuestionSelected(currentQuestion - 1) },
                    enabled = navigationEnabled && currentQuestion > 0,
                    modifier = Modifier.semantics {
                        contentDescription = "Questão anterior"
                    }
                ) {
                    previousIcon(currentQuestion)
                }

                LazyRow(
                    modifier = Modifier.weight(1f),
                    state = paginationState,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // One page item per answers entry, each given its own index plus the current
                    // index and answers so it can render its state.
                    items(answers.size) { index ->
                        questionPageItem(
                            questionIndex = index,
                            currentQuestion = currentQuestion,
                            answers = answers,
                            navigationEnabled = navigationEnabled,
                            onQuestionSelected = onQuestionSelected
                        )
                    }
                }

                // Enabled only below answers.lastIndex: with 10 answers the last index is 9, and
                // with an empty list it is -1, so the arrow stays disabled.
                IconButton(
                    onClick = { onQuestionSelected(currentQuestion + 1) },
                    enabled = navigationEnabled && currentQuestion < answers.lastIndex,
                    modifier = Modifier.semantics {
                        contentDescription = "Questão seguinte"
                    }
                ) {
                    nextIcon(currentQuestion, answers)
                }
            }

            // weight(1f) gives the document all height left over by the header, pagination, answer
            // sheet and banner; background follows padding, so a 4dp margin of the exam background
            // shows on each side.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .background(Color.White)
            ) { document() }

            if (showAnswers) {
                // Clamps the option count to between 2 and 5 letters: 7 becomes 5 (A to E) and 0
                // becomes 2 (A and B).
                val safeOptionCount = optionCount.coerceIn(2, 5)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Shows a 1-based number, so index 0 reads "Q1".
                    Text(
                        text = "Q${currentQuestion + 1}. Selecione a resposta",
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // In the short layout each option gets equal weight in one row and an empty
                    // text, so ExamAnswer draws only its letter.
                    if (short) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            repeat(safeOptionCount) { index ->
                                ExamAnswer(
                                    index = index,
                                    answer = answers.getOrNull(currentQuestion),
                                    text = "",
                                    enabled = answeringEnabled,
                                    onSelected = onAnswerSelected,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    } else {
                        // Tall layout: full-width options stacked in the column; a missing option
                        // text becomes empty, and that option shows only its letter.
                        repeat(safeOptionCount) { index ->
                            ExamAnswer(
                                index = index,
                                answer = answers.getOrNull(currentQuestion),
                                text = optionTexts.getOrNull(index).orEmpty(),
                                enabled = answeringEnabled,
                                onSelected = onAnswerSelected,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }

            // The banner always sits on a fixed-colour Surface below the answer sheet, whether or
            // not answers are shown.
            Surface(color = Color(0xFFE3E3E3)) { banner() }
        }
    }
}

/**
 * One lettered option; it is selected when the stored answer string equals its letter, and tapping
 * it reports that letter to onSelected.
 */
@Composable
private fun ExamAnswer(
    index: Int,
    answer: String?,
    text: String,
    enabled: Boolean,
    onSelected: (String) -> Unit,
    modifier: Modifier
) {
    // Char arithmetic on the index: 0 gives "A", and 4, the highest index the caller produces,
    // gives "E".
    val letter = ('A' + index).toString()
    // A null answer, including an out-of-range question index, matches no letter, so no option
    // appears selected.
    val selected = answer == letter
    val ink = if (selected) Color.White else ExamInk
    val container = if (selected) ExamSelectedBlue else Color.White
    // selectable with Role.RadioButton exposes the selected state to accessibility services; when
    // enabled is false, taps are ignored.
    Surface(
        modifier = modifier.selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = { onSelected(letter) }
            ),
        shape = RoundedCornerShape(4.dp),
        color = container,
        border = BorderStroke(
            1.dp,
            if (selected) ExamSelectedBlue else Color(0xFFD8D8D8)
        )
    ) {
        // A minimum height of 48dp keeps letter-only options a consistent touch size in the short
        // row layout.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "$letter.",
                color = ink,
                fontSize = 22.sp
            )
            // Blank text skips the second Text, so the letter-only options in the short layout
            // take no extra width.
            if (text.isNotBlank()) {
                Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    color = ink,
                    fontSize = 16.sp,
                    lineHeight = 19.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}
