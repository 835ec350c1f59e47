/*
 * Renders a list of selectable subject-group cards and a height-capped scrolling column with a
 * drawn scrollbar and a step-scroll button. SubjectGroupList holds no state of its own: it reads
 * and writes the caller's MutableState holders, so a click changes the selected subject,
 * difficulty, test number and expansion flag for whatever else observes them. SubjectScrollList
 * wraps any column content in a verticalScroll whose ScrollState feeds both the subjectScrollbar
 * drawing and the decision to show the button. Content is a ColumnScope extension, so it has to be
 * called inside a Column, such as SubjectScrollList's content lambda.
 */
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
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.ui.theme.primary

/**
 * Lista de matérias: cada grupo ocupa sua própria linha, com um Surface clicável
 * que alterna a seleção da matéria.
 */
internal class SubjectGroupList(
    private val subjectGroups: List<SubjectGroup>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val selectedSubjectKey: MutableState<String>,
    private val selectedTestNumber: MutableState<Int?>,
    private val selectedDifficulty: MutableState<String>,
    private val subjectsExpanded: MutableState<Boolean>
) {

    /**
     * Emits one full-width row per group, in list order, with top padding separating the cards;
     * weight(1f) here is the Row's, so each card takes the whole row width.
     */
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
                // Selection is decided by key equality against the shared state, so any group
                // whose key matches is drawn as selected.
                val isSelected = selectedSubjectKey.value == group.key
                val containerColor = if (isSelected) Color(0xFFFFE39A) else Color.White // Amarelo claro para seleção
                val shape = RoundedCornerShape(16.dp)
                // A selected card gets a 2dp accent border and an unselected one a 1dp border
                // color, so the thickness changes as well as the color.
                val stroke = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) accent else border) // Borda grossa e colorida para seleção
                // Alterna a seleção; ao abrir, rola a lista para o topo
                val onClick: () -> Unit = remember(isSelected, group, scope, listState) {
                    {
                        // The lambda is remembered with isSelected as a key, so it is rebuilt
                        // whenever selection flips and never toggles from a stale flag.
                        if (isSelected) {
                            // Deselecting clears only the subject and test number; difficulty and
                            // subjectsExpanded keep their current values.
                            selectedSubjectKey.value = ""
                            selectedTestNumber.value = null
                        } else {
                            selectedSubjectKey.value = group.key
                            // Every fresh selection restarts at "Fácil", whatever difficulty the
                            // previous subject used.
                            selectedDifficulty.value = "Fácil"
                            selectedTestNumber.value = null
                            // Fecha a lista de matérias ao selecionar uma
                            subjectsExpanded.value = false
                            // Scroll para o topo da lista de exames ao abrir a categoria
                            scope.launch {
                                // animateScrollToItem is a suspend call, hence the coroutine; it
                                // scrolls the LazyListState passed in, not this group list.
                                listState.animateScrollToItem(0)
                            }
                        }
                    }
                }

                Surface(
                    modifier = Modifier.weight(1f).clickable(onClick = onClick),
                    shape = shape,
                    color = containerColor,
                    border = stroke
                ) {
                    // The card's inner content comes from SubjectGroupContent, and the whole card
                    // surface is the click target.
                    SubjectGroupContent(group)
                }
            }
        }
    }
}

/**
 * Lista de disciplinas rolável com barra de rolagem desenhada e botão de deslocamento.
 */
@Composable
fun SubjectScrollList(
    maxHeight: Dp,
    spacing: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // maxValue is snapshot state set during layout, so the button appears on recomposition once
    // content measures taller than the viewport.
    val canScroll = scrollState.maxValue > 0

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // heightIn only caps the height: shorter content shrinks the Box, maxValue stays 0, and
        // neither scrollbar nor button is shown.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .subjectScrollbar(scrollState),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(end = 15.dp),
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalAlignment = Alignment.Start
            ) {
                content()
            }
        }

        if (canScroll) {
            TextButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = false) {
                        contentDescription = "Lista de disciplinas com deslocação vertical. Deslize para ver todas."
                    },
                onClick = {
                    scope.launch {
                        // Advance by half a viewport, or return to the top once the end is reached
                        if (scrollState.canScrollForward) {
                            // Steps by half the viewport, clamped to the end; with viewportSize
                            // 300 and maxValue 400, value 0 goes to 150 and value 350 goes to 400
                            // rather than 500.
                            scrollState.animateScrollTo((scrollState.value + scrollState.viewportSize / 2).coerceAtMost(scrollState.maxValue))
                        } else {
                            // At the end, canScrollForward is false, so the same button scrolls
                            // back to the top and its label switches to the upward text.
                            scrollState.animateScrollTo(0)
                        }
                    }
                },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
            ) {
                Text(
                    if (scrollState.canScrollForward) "↓ Deslize para ver mais disciplinas" else "↑ Voltar às primeiras disciplinas",
                    color = primary,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * drawContent runs first so the track and thumb paint over the content.
 */
private fun Modifier.subjectScrollbar(scrollState: ScrollState): Modifier = this.drawWithContent {
    drawContent()
    if (scrollState.maxValue > 0) {
        val viewport = size.height
        // Skips drawing for a zero-height layout; maxValue > 0 above also keeps the division by
        // maxValue on the next lines valid.
        if (viewport > 0f) {
            val trackWidth = 5.dp.toPx()
            // The thumb shows the visible fraction: viewport 300px and maxValue 600 give 90000 /
            // 900 = 100px. The 24dp floor is capped at the viewport so coerceIn's range stays
            // valid.
            val thumbHeight = (viewport * viewport / (scrollState.maxValue + viewport)).coerceIn(24.dp.toPx().coerceAtMost(viewport), viewport)
            // Maps value 0..maxValue onto 0..(viewport - thumbHeight); with the numbers above,
            // value 300 gives (300 - 100) * 300 / 600 = 100px.
            val thumbOffset = (viewport - thumbHeight) * scrollState.value / scrollState.maxValue
            val x = size.width - trackWidth

            // The faint full-height track is drawn before the opaque thumb so the thumb stays
            // visible on top.
            drawRoundRect(primary.copy(alpha = 0.14f), topLeft = Offset(x, 0f), size = Size(trackWidth, viewport), cornerRadius = CornerRadius(trackWidth, trackWidth))
            drawRoundRect(primary, topLeft = Offset(x, thumbOffset), size = Size(trackWidth, thumbHeight), cornerRadius = CornerRadius(trackWidth, trackWidth))
        }
    }
}
