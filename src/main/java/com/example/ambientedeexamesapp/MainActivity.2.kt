package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.userErrorMessage
import java.util.concurrent.CancellationException

// State getters and setters used by the content browser, plus its failure handler,
// which clears the loading flag and stores an error message.

private fun getLevel(state: MutableState<EducationLevel>): EducationLevel = state.value
/**
 * Writing value on a MutableState makes Compose readers of that state recompose. These setters do
 * no checks, so null, empty lists and repeated values are stored as given.
 */
private fun setLevel(state: MutableState<EducationLevel>, value: EducationLevel) { state.value = value }
private fun getInstitutions(state: MutableState<List<ApiOption>>): List<ApiOption> = state.value
private fun setInstitutions(state: MutableState<List<ApiOption>>, value: List<ApiOption>) { state.value = value }
private fun getPaths(state: MutableState<List<ApiOption>>): List<ApiOption> = state.value
private fun setPaths(state: MutableState<List<ApiOption>>, value: List<ApiOption>) { state.value = value }
private fun getSubjects(state: MutableState<List<ApiOption>>): List<ApiOption> = state.value
private fun setSubjects(state: MutableState<List<ApiOption>>, value: List<ApiOption>) { state.value = value }
private fun getYears(state: MutableState<List<String>>): List<String> = state.value
private fun setYears(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun getInstitution(state: MutableState<ApiOption?>): ApiOption? = state.value
private fun setInstitution(state: MutableState<ApiOption?>, value: ApiOption?) { state.value = value }
private fun getPath(state: MutableState<ApiOption?>): ApiOption? = state.value
private fun setPath(state: MutableState<ApiOption?>, value: ApiOption?) { state.value = value }
private fun getSubject(state: MutableState<ApiOption?>): ApiOption? = state.value
private fun setSubject(state: MutableState<ApiOption?>, value: ApiOption?) { state.value = value }
private fun getYear(state: MutableState<String?>): String? = state.value
private fun setYear(state: MutableState<String?>, value: String?) { state.value = value }
private fun getResults(state: MutableState<List<ContentItem>>): List<ContentItem> = state.value
private fun setResults(state: MutableState<List<ContentItem>>, value: List<ContentItem>) { state.value = value }
private fun getLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getMessage(state: MutableState<UserMessage?>): UserMessage? = state.value
private fun setMessage(state: MutableState<UserMessage?>, value: UserMessage?) { state.value = value }

// Cancelled loads are ignored; any other failure stops loading and shows an error.
private fun contentBrowserFail(
    loading: MutableState<Boolean>,
    message: MutableState<UserMessage?>,
    error: Throwable
) {
    // Kotlin coroutine cancellation throws this same type on the JVM, so a cancelled load returns
    // here and leaves the loading flag and the message exactly as they were.
    if (error is CancellationException) return
    // Every other failure ends the load, so the flag is cleared even when no results arrived.
    setLoading(loading, false)
    // This replaces any earlier message, and its kind is always ERROR.
    setMessage(
        message,
        UserMessage(
            error.userErrorMessage("Não foi possível carregar. Tente novamente."),
            MessageKind.ERROR
        )
    )
}
