package com.example.ambientedeexamesapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.ui.theme.accent
import com.example.ambientedeexamesapp.ui.theme.border
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lista de matérias: cada grupo ocupa sua própria linha, com um Surface clicável
 * que alterna a seleção da matéria.
 */
internal class SubjectScrollList(
    private val subjectGroups: List<SubjectGroup>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val selectedSubjectKey: MutableState<String>,
    private val selectedTestNumber: MutableState<Int?>,
    private val selectedDifficulty: MutableState<String>,
    private val subjectsExpanded: MutableState<Boolean>
) {

    @Composable
    fun ColumnScope.Content() {
        // Dropdown de matérias — toggle
        subjectGroups.forEach { group ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Only one subject can be selected at a time, because the selection is a single
                // key.
                val isSelected = selectedSubjectKey.value == group.key
                val containerColor = if (isSelected) Color(0xFFFFE39A) else Color.White // Amarelo claro para seleção
                val shape = RoundedCornerShape(16.dp)
                val stroke = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) accent else border) // Borda grossa e colorida para seleção
                // Alterna a seleção; ao abrir, rola a lista para o topo
                val onClick = remember(isSelected, group, scope, listState) {
                    {
                        // The selection state comes from the current composition, and isSelected
                        // is a key of remember, so the lambda is rebuilt whenever the selection
                        // changes. Deselecting leaves the difficulty and the expanded flag as they
                        // are.
                        if (isSelected) {
                            selectedSubjectKey.value = ""
                            selectedTestNumber.value = null
                        } else {
                            // Picking a subject resets the difficulty and clears the test number,
                            // so choices made under another subject don't carry over.
                            selectedSubjectKey.value = group.key
                            selectedDifficulty.value = "Fácil"
                            selectedTestNumber.value = null
                            // Fecha a lista de matérias ao selecionar uma
                            subjectsExpanded.value = false
                            // Scroll para o topo da lista de exames ao abrir a categoria
                            scope.launch {
                                // animateScrollToItem is a suspend function, so it has to run in
                                // the coroutine scope and not in the click handler itself.
                                listState.animateScrollToItem(0)
                            }
                        }
                    }
                }

                // weight(1f) makes the card take the full width of the row.
                Surface(
                    modifier = Modifier.weight(1f).clickable(onClick = onClick),
                    shape = shape,
                    color = containerColor,
                    border = stroke
                ) {
                    SubjectGroupContent(group)
                }
            }
        }
    }
}
