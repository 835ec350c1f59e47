package com.example.ambientedeexamesapp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Needs a non-blank access id; every mode except exactly "practice" counts, including an empty
 * mode.
 */
internal fun protectsExamCapture(accessId: String, mode: String): Boolean =
    accessId.isNotBlank() && mode != "practice"

/**
 * Prevents screenshots and screen capture while [active] is true.
 * On dispose the secure flag is cleared again unless the window already had it.
 */
@Composable
fun ProtectExamCapture(active: Boolean) {
    val activity = LocalContext.current.containingActivity()
    val window = activity?.window
    DisposableEffect(window, active) {
        // With no window this is true, so dispose never clears anything.
        val alreadySecure = window
            ?.attributes
            ?.flags
            ?.and(WindowManager.LayoutParams.FLAG_SECURE) != 0
        if (active && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose {
            if (active && !alreadySecure && window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}

/**
 * Walks the wrapper chain to the first Activity; an application or plain context yields null.
 */
private fun Context.containingActivity(): Activity? {
    var value = this
    while (value is ContextWrapper) {
        if (value is Activity) return value
        val base = value.baseContext
        // A wrapper that wraps itself would loop forever
        if (base === value) return null
        value = base
    }
    return value as? Activity
}
