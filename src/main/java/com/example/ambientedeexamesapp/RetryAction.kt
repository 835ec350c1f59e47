/*
 * A no-argument callback that raises a shared retry counter by one per call.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableIntState

private class RetryAction(private val retryState: MutableIntState) : () -> Unit {
    override fun invoke() {
        retryState.intValue = retryState.intValue + 1
    }
}
