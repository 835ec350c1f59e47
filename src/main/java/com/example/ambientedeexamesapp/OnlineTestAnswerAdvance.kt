package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Moves to the next question after a short pause, unless the page changed, a submit started or time ran out.
internal suspend fun advanceAfterAnswer(
    answeredPage: Int,
    page: MutableIntState,
    submitting: MutableState<Boolean>,
    timeLeft: MutableIntState,
    answerAdvanceJob: MutableState<Job?>
) {
    delay(300)
    // These checks run after the pause, so a page change or submit during the pause cancels the
    // advance.
    if (page.intValue == answeredPage && !submitting.value && timeLeft.intValue > 0) {
        page.intValue = page.intValue + 1
    }
    // The job is cleared whether or not the page moved.
    answerAdvanceJob.value = null
}
