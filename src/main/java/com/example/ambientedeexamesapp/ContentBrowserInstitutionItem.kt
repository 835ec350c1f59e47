/*
 * Draws the institution picker for the content browser and reacts when an institution is chosen.
 * Choosing one resets the path, subject, year and results, then starts a coroutine on the given
 * scope. For institution-only modules that coroutine lists the years found in the content. For
 * other modules it loads the paths instead. All state comes in as MutableState holders from the
 * caller, and the loading flag disables the field while a request is running.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.ExamApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ContentBrowserInstitutionItem(
    selectionViewportHeight: Float,
    scope: CoroutineScope,
    institutionOnly: Boolean,
    module: String,
    institutionState: MutableState<ApiOption?>,
    institutionsState: MutableState<List<ApiOption>>,
    loadingState: MutableState<Boolean>,
    pathState: MutableState<ApiOption?>,
    subjectState: MutableState<ApiOption?>,
    yearState: MutableState<String>,
    resultsState: MutableState<List<ContentItem>>,
    levelState: MutableState<EducationLevel>,
    yearsState: MutableState<List<String>>,
    messageState: MutableState<UserMessage?>,
    pathsState: MutableState<List<ApiOption>>,
) {
    val selectedInstitution = getInstitution(institutionState)
    val institutionLabel = selectedInstitution?.name
    val institutions = getInstitutions(institutionsState)
    val isLoading = getLoading(loadingState)
    // The caller's plain Float is read as a dp size for the field's scrolling viewport.
    val fieldViewportHeight = selectionViewportHeight.dp
    // The lambda is kept across recompositions and rebuilt only when scope, institutionOnly or
    // module changes, so SelectionField does not get a new callback on every frame.
    val selectInstitution: (ApiOption) -> Unit = remember(
        scope,
        institutionOnly,
        module
    ) {
        { option: ApiOption ->
            setInstitution(institutionState, option)
            // Choices further down belong to the previous institution, so they are cleared before
            // any new data arrives.
            setPath(pathState, null)
            setSubject(subjectState, null)
            yearState.value = ""
            setResults(resultsState, emptyList())
            scope.launch {
                // Loading is set inside the coroutine. Because of this the field stays disabled
                // until the success or failure branch runs.
                setLoading(loadingState, true)
                // Institution-only modules list the available years straight away; others load the paths first.
                if (institutionOnly) {
                    runCatching { ExamApi.content(module, getLevel(levelState).id, option.id) }
                        .onSuccess {
                            setYears(
                                yearsState,
                                it.map { it.year }.filter { it.isNotBlank() }.distinct()
                            )
                            setLoading(loadingState, false)
                        }
                        .onFailure { contentBrowserFail(loadingState, messageState, it) }
                } else {
                    runCatching { ExamApi.paths(option.id) }
                        .onSuccess {
                            setPaths(pathsState, it)
                            setLoading(loadingState, false)
                        }
                        .onFailure { contentBrowserFail(loadingState, messageState, it) }
                }
            }
        }
    }
    SelectionField(
        label = "Instituição",
        selected = institutionLabel.orEmpty(),
        options = institutions,
        disabled = isLoading,
        viewportHeight = fieldViewportHeight,
        onSelect = selectInstitution,
    )
}
