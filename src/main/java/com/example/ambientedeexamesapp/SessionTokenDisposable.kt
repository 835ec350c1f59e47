/*
 * Clears a non-blank session token when a Compose effect is disposed.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SessionTokenDisposable(
    private val scope: CoroutineScope,
    private val sessionToken: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // The empty-string write happens later in a coroutine on scope, not during dispose.
        if (sessionToken.value.isNotBlank()) scope.launch { sessionToken.value = "" }
    }
}
