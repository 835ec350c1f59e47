/*
 * Binds the last-attempt flag and four shared states into a no-argument function object, so a
 * click handler can request the full correction later without passing them.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.TestResult

private class RequestFullCorrectionAction(
    private val allowFullViewOnLastAttempt: Boolean,
    private val result: MutableState<TestResult?>,
    private val resultDismissed: MutableState<Boolean>,
    private val correctionUnlocked: MutableState<Boolean>,
    private val showCorrectionPasswordDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Every call passes the same state holders.
     */
    override fun invoke() {
        requestFullCorrection(allowFullViewOnLastAttempt, result, resultDismissed, correctionUnlocked, showCorrectionPasswordDialog)
    }
}
