/*
 * Unwraps nested context wrappers until an activity is found, or returns null.
 */
package com.example.ambientedeexamesapp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
