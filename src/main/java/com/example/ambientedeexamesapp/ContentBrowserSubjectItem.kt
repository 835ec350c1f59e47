/*
 * Shows the subject selection field in a lazy list item and fetches the years that exist for the
 * chosen subject. Choosing a subject stores it, clears year and results, then starts a coroutine
 * that sets loading and calls ExamApi.years with module, level id, institution id, path id and
 * subject id. On success the returned list goes into years and loading is cleared. Any failure is
 * passed to fail.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.ExamApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContentBrowserSubjectItem(
    private val selectionViewportHeight: Dp,
    private val scope: CoroutineScope,
    private val module: String,
    private val subject: MutableState<ApiOption?>,
    private val subjects: MutableState<List<ApiOption>>,
    private val loading: MutableState<Boolean>,
    private val year: MutableState<String>,
    private val results: MutableState<List<ContentItem>>,
    private val level: MutableState<EducationLevel>,
    private val institution: MutableState<ApiOption?>,
    private val path: MutableState<ApiOption?>,
    private val years: MutableState<List<String>>,
    // Reports a failed request; clears the loading flag and the message state are handled by the caller.
    private val fail: (Throwable) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The field is disabled while loading is true, and a null subject shows as empty text.
        SelectionField(
            label = "Disciplina",
            selected = subject.value?.name.orEmpty(),
            options = subjects.value,
            disabled = loading.value,
            viewportHeight = selectionViewportHeight,
            onSelect = { selected ->
                subject.value = selected
                year.value = ""
                results.value = emptyList()
                scope.launch {
                    // Loading is set before the request, so the field stays disabled for the whole
                    // fetch.
                    loading.value = true
                    runCatching {
                        // Level, institution and path are read from state when the request runs.
                        // The subject comes from the lambda parameter. A null institution or path
                        // is sent as "", so with no institution chosen the institution id is "".
                        ExamApi.years(
                            module,
                            level.value.id,
                            institution.value?.id ?: "",
                            path.value?.id ?: "",
                            selected.id,
                        )
                    }.onSuccess {
                        // Loading is cleared here only on success. On the failure branch this code
                        // leaves it as it is and hands the error to fail.
                        years.value = it
                        loading.value = false
                    }.onFailure {
                        fail(it)
                    }
                }
            }
        )
    }
}
