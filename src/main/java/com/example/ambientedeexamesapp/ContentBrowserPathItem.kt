/*
 * Shows a labelled selection field for the path option inside a lazy list item, using caller-owned
 * MutableState objects to read and write the browser's choices. Choosing an option stores it,
 * clears the subject, year and results that depended on the old path, and then starts a coroutine
 * in the given scope. That coroutine calls loadContentBrowserSubjects with the chosen option and
 * the shared loading, years, message and subjects states.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.data.ContentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContentBrowserPathItem(
    private val matrices: Boolean,
    private val selectionViewportHeight: Dp,
    private val scope: CoroutineScope,
    private val module: String,
    private val level: MutableState<EducationLevel>,
    private val path: MutableState<ApiOption?>,
    private val paths: MutableState<List<ApiOption>>,
    private val loading: MutableState<Boolean>,
    private val subject: MutableState<ApiOption?>,
    private val year: MutableState<String>,
    private val results: MutableState<List<ContentItem>>,
    private val years: MutableState<List<String>>,
    private val message: MutableState<UserMessage?>,
    private val subjects: MutableState<List<ApiOption>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The label is "Curso" only when the level id is not "secundario" and matrices is false.
        // For example, level "secundario" or matrices true gives "Classe".
        val label = if (
            (level.value.id == "secundario").not() && matrices.not()
        ) {
            "Curso"
        } else {
            "Classe"
        }
        // A null path shows as empty text, and the field is disabled while loading is true.
        SelectionField(
            label = label,
            selected = path.value?.name.orEmpty(),
            options = paths.value,
            disabled = loading.value,
            viewportHeight = selectionViewportHeight,
            onSelect = {
                path.value = it
                subject.value = null
                year.value = ""
                results.value = emptyList()
                scope.launch {
                    // The old choices are cleared before this launch, so nothing stale sits beside
                    // the new path while subjects load. The chosen option is passed directly
                    // instead of being read back from path.
                    loadContentBrowserSubjects(
                        matrices = matrices,
                        selected = it,
                        module = module,
                        levelState = level,
                        loadingState = loading,
                        yearsState = years,
                        messageState = message,
                        subjectsState = subjects,
                    )
                }
            }
        )
    }
}
