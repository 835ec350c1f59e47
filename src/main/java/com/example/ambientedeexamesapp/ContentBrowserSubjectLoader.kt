/*
 * Loads the next list once a path has been selected: years for matrices, otherwise the subjects
 * for the current education level. It is a suspend function, so it must be called from a
 * coroutine.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.data.ExamApi

internal suspend fun loadContentBrowserSubjects(
    matrices: Boolean,
    loadingState: MutableState<Boolean>,
    module: String,
    selected: ApiOption,
    levelState: MutableState<EducationLevel>,
    yearsState: MutableState<List<String>>,
    messageState: MutableState<UserMessage?>,
    subjectsState: MutableState<List<ApiOption>>,
) {
    // Loading is cleared only in the success branches, and failures are left to
    // contentBrowserFail.
    setLoading(loadingState, true)
    // Matrices only exist for secondary education, so the years are listed directly.
    if (matrices) {
        runCatching {
            // The level is fixed to "secundario" here, so levelState is not read in this branch.
            ExamApi.years(module, "secundario", pathId = selected.id)
        }.onSuccess {
            setYears(yearsState, it)
            setLoading(loadingState, false)
        }.onFailure {
            contentBrowserFail(loadingState, messageState, it)
        }
    } else {
        runCatching { ExamApi.subjects(selected.id, getLevel(levelState).id) }
            .onSuccess {
                setSubjects(subjectsState, it)
                setLoading(loadingState, false)
            }
            .onFailure { contentBrowserFail(loadingState, messageState, it) }
    }
}
