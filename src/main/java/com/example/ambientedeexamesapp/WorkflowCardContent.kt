/*
 * Renders the test-number step of a workflow card inside a Column: a title row, a three-way
 * difficulty selector, and a grid of test-number cards laid out three per row. All selection, date
 * and user state sits in MutableState holders owned by the caller, so reading them here triggers
 * recomposition when they change, and writing difficulty or test number updates the caller's
 * state. Tapping a difficulty clears the chosen test number. Tapping a number with a matching item
 * in subjectTests selects it and launches a scroll on the caller's coroutine scope. Each card's
 * completed flag comes from SharedPreferences, compared against today's date string.
 */
package com.example.ambientedeexamesapp

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.ui.theme.border
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import com.example.ambientedeexamesapp.ui.theme.surfaceSoft
import com.example.ambientedeexamesapp.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because the class implements the composable function type taking ColumnScope, an instance can be
 * passed wherever Column content is expected, with all its state fixed at construction.
 */
class WorkflowCardContent(
    private val selectedDifficultyState: MutableState<String>,
    private val selectedTestNumberState: MutableState<Int?>,
    private val subjectTests: List<ContentItem>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val todayState: MutableState<String>,
    private val completionRevisionState: MutableIntState,
    private val selectedSubjectKeyState: MutableState<String>,
    private val studentState: MutableState<StudentSession?>,
    private val prefs: SharedPreferences
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // These two are var delegates, so assigning them writes straight back into the caller's
        // MutableState objects.
        var selectedDifficulty by selectedDifficultyState
        var selectedTestNumber by selectedTestNumberState
        val today by todayState
        // completionRevision is read only as a remember key below, so bumping it elsewhere makes
        // every card re-read its completion flag from prefs.
        val completionRevision by completionRevisionState
        val selectedSubjectKey by selectedSubjectKeyState
        val student by studentState

        with(scope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "2. NÚMERO DO TESTE",
                color = primaryDark,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp
            )

            Surface(
                shape = CircleShape,
                color = surfaceSoft,
            ) {
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each label is both displayed and stored in selectedDifficulty. It is also passed to
            // difficultySurface, difficultyColor and difficultyNumbers, so the label text acts as
            // the lookup key.
            listOf("Fácil", "Médio", "Difícil").forEach { difficulty ->
                val selected = selectedDifficulty == difficulty

                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            selectedDifficulty = difficulty
                            // Any tap on a difficulty, even the one already selected, clears the
                            // chosen test number.
                            selectedTestNumber = null
                        },

                    shape = RoundedCornerShape(14.dp),

                    color = if (selected) {
                        difficultySurface(difficulty)
                    } else {
                        Color.White
                    },

                    border = BorderStroke(
                        width = if (selected) 2.dp else 1.dp,

                        color = if (selected) {
                            difficultyColor(difficulty)
                        } else {
                            border
                        }
                    )

                ) {

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = 4.dp,
                                vertical = 11.dp
                            ),

                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {

                        DifficultyIcon(
                            level = difficulty,
                            selected = selected
                        )

                        Spacer(
                            modifier = Modifier.width(2.dp)
                        )

                        Text(
                            text = difficulty.uppercase(),

                            color = if (selected) {
                                difficultyColor(difficulty)
                            } else {
                                textSecondary
                            },

                            fontSize = 11.5.sp,

                            fontWeight = FontWeight.Bold,

                            maxLines = 1
                        )
                    }
                }
            }
        }

        // The number set is recomputed from selectedDifficulty on every recomposition, so changing
        // difficulty immediately swaps the grid.
        val currentNumbers = difficultyNumbers(selectedDifficulty)

        // The numbers are split into rows of at most three. For example, seven numbers give rows
        // of 3, 3 and 1.
        currentNumbers.chunked(3).forEach { rowNumbers ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top
            ) {
                // item is the first test in subjectTests whose number matches. When none matches,
                // the card is drawn with hasTest false and its click does nothing.
                rowNumbers.forEach { number ->
                    val item = subjectTests.firstOrNull { number(it) == number }
                    // A test counts as completed when the stored date for this student equals today
                    val completed = remember(today, completionRevision, selectedSubjectKey, number, student?.email) {
                        // The stored key joins the completion key (built from the fixed "unico",
                        // the subject and the number) with a colon and the student's lowercased
                        // email. When studentState holds null, orEmpty leaves nothing after the
                        // colon.
                        val key = completionKey("unico", selectedSubjectKey, number)
                        val currentEmail = student?.email.orEmpty().lowercase()
                        // A missing entry returns null, which never equals today, so the test
                        // shows as not completed.
                        prefs.getString("$key:$currentEmail", null) == today
                    }

                    TestNumberCard(
                        value = number,
                        selectedDifficulty = selectedDifficulty,
                        hasTest = item != null,
                        completed = completed,
                        selected = selectedTestNumber == number,
                        modifier = Modifier.weight(1f),
                        onClick = {

                            if (item != null) {

                                // The number is set only when a matching item exists, so numbers
                                // without a test can never become selected.
                                selectedTestNumber = number

                                // The click handler is not a suspend context, so the scroll runs
                                // as a new coroutine on the caller's scope.
                                coroutineScope.launch {

                                    scrollToTest(
                                        listState
                                    )
                                }
                            }
                        }
                    )
                }

                // Short last rows are padded with weighted spacers so each card keeps a third of
                // the width. For example, a single-number row gets 3 - 1 = 2 spacers.
                repeat(3 - rowNumbers.size) {
                    Spacer(
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        }
    }
}
