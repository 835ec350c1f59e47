/*
 * Shows the first step of the online-tests workflow as a card with a header, a spinner while
 * loading, an empty-state message, and the subject group list. All selection and expansion state
 * sits in MutableState objects owned by the caller and passed on unchanged to SubjectGroupList.
 * This composable itself reads only loading and subjectGroups.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ambientedeexamesapp.ui.theme.Muted
import com.example.ambientedeexamesapp.ui.theme.PrimaryDark

import kotlinx.coroutines.CoroutineScope

/**
 * Declared on LazyItemScope, so it can only be called from a lazy list item block; scope and
 * listState are not used here, only forwarded.
 */
@Composable
internal fun LazyItemScope.OnlineTestsWorkflowScreenItem(
    subjectGroups: List<SubjectGroup>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    selectedSubjectKey: MutableState<String>,
    selectedTestNumber: MutableState<Int?>,
    selectedDifficulty: MutableState<String>,
    subjectsExpanded: MutableState<Boolean>,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFEFF6FF)),
        border = BorderStroke(1.dp, Color(0xFFBFDBFE)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // SpaceBetween keeps the title on the left and the spinner on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "1. DISCIPLINAS",
                    color = PrimaryDark,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp,
                )
                // Reading loading.value during composition makes the header recompose when the
                // flag changes, adding or removing the spinner.
                if (loading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                }
            }
            // Both checks are needed, because an empty list while loading would otherwise show
            // this message next to the spinner.
            if (!loading.value && subjectGroups.isEmpty()) {
                Text("Nenhuma disciplina disponível.", color = Muted, modifier = Modifier.padding(top = 14.dp))
            }
            // The list is composed even when subjectGroups is empty, with 190.dp passed as
            // maxHeight.
            SubjectScrollList(maxHeight = 190.dp) {
                // apply builds the SubjectGroupList and at once calls its Content() with that
                // instance as receiver.
                SubjectGroupList(
                    subjectGroups = subjectGroups,
                    scope = scope,
                    listState = listState,
                    selectedSubjectKey = selectedSubjectKey,
                    selectedTestNumber = selectedTestNumber,
                    selectedDifficulty = selectedDifficulty,
                    subjectsExpanded = subjectsExpanded,
                ).apply { Content() }
            }
        }
    }
}
