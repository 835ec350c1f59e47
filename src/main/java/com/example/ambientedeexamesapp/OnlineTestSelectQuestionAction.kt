/*
 * Adapts selectQuestion to an (Int) -> Unit callback, passing the chosen question as its third
 * argument.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal fun selectQuestionAction(
    answerAdvanceJob: MutableState<Job?>,
    page: MutableIntState
): (Int) -> Unit = {
    selectQuestion(answerAdvanceJob, page, it)
}
