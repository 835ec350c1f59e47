/*
 * Draws the body of one online-test card: a header with a step label, a title, optional subject
 * meta and a difficulty line beside a round badge showing the test number, then either an enrol
 * button or a review notice. The caller passes in three shared MutableState holders. The card only
 * reads student and writes to authFor or runningTest when the button is tapped, so the caller
 * reacts to those changes. The button appears only for a test that has an answer key and at least
 * one question.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.ui.theme.Accent
import com.example.ambientedeexamesapp.ui.theme.Muted
import com.example.ambientedeexamesapp.ui.theme.PrimaryDark
import com.example.ambientedeexamesapp.ui.theme.SurfaceSoft

/**
 * Recomposes when selectedGroup or any of the three states it reads changes. number(test) is
 * evaluated again for each place it is shown.
 */
@Composable
internal fun OnlineTestCardContent(
    test: ContentItem,
    selectedGroup: SubjectGroup?,
    student: MutableState<StudentSession?>,
    authFor: MutableState<ContentItem?>,
    runningTest: MutableState<ContentItem?>
) {
    Column(
        modifier = Modifier.padding(17.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives this column all the row width the badge leaves, so a long title
            // wraps instead of pushing the badge out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "3. ABRIR TESTE",
                    color = PrimaryDark,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp
                )
                // Without a selected group, the title falls back to the test's subject, e.g.
                // subject "Matemática" gives "Matemática - Teste " followed by the number.
                Text(
                    text = "${selectedGroup?.label ?: test.subject} - Teste ${number(test)}",
                    modifier = Modifier.padding(top = 8.dp),
                    color = PrimaryDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                val subjectMeta = selectedGroup?.meta
                // isNullOrBlank covers a null group, a null meta and an empty or whitespace meta,
                // so no padded blank line appears. It also smart-casts subjectMeta to String for
                // Text.
                if (!subjectMeta.isNullOrBlank()) {
                    Text(
                        text = subjectMeta,
                        modifier = Modifier.padding(top = 3.dp),
                        color = PrimaryDark,
                        fontSize = 13.sp
                    )
                }
                // The label and its colour are both derived from difficulty(number(test)), so they
                // are computed from the same input.
                Text(
                    text = "Dificuldade ${difficulty(number(test))}",
                    modifier = Modifier.padding(top = 5.dp),
                    color = difficultyColor(difficulty(number(test))),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Surface(shape = CircleShape, color = Color.White) {
                Text(
                    text = "${number(test)}",
                    modifier = Modifier.padding(12.dp),
                    color = PrimaryDark,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Both conditions are required. A test with an answer key but a questionCount of 0 gets
        // the review notice, not the button.
        if (test.hasAnswerKey && test.questionCount > 0) {
            Button(
                onClick = {
                    // Without a logged-in student, ask for authentication first
                    if (student.value == null) {
                        // Stores the test itself, not a flag, so whatever observes authFor knows
                        // which test was requested. runningTest is left unchanged on this path.
                        authFor.value = test
                    } else {
                        // Reached only when a session exists. authFor is not cleared here.
                        runningTest.value = test
                    }
                },
                modifier = Modifier.padding(top = 15.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Accent,
                    contentColor = PrimaryDark
                )
            ) {
                Text(
                    "Inscrever no teste",
                    modifier = Modifier.padding(horizontal = 5.dp)
                )
            }
        } else {
            // fillMaxWidth makes the notice span the card, unlike the button, which wraps its
            // content.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                shape = RoundedCornerShape(15.dp),
                color = SurfaceSoft
            ) {
                Text(
                    "Conteúdo disponível para revisão. O teste será aberto quando a prova estiver liberada no painel.",
                    modifier = Modifier.padding(12.dp),
                    color = Muted,
                    fontSize = 12.sp
                )
            }
        }
    }
}
