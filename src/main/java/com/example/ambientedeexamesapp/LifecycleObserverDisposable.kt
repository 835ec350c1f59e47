/*
 * Removes the held observer from the owner's lifecycle when the Compose effect ends.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner makes dispose do nothing.
        lifecycleOwner?.lifecycle?.removeObserver(observer)
    }
}
