/*
 * Holds one process-wide list of string pairs that Compose can observe.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.mutableStateListOf

internal object UsageScreens { val overlays = mutableStateListOf<Pair<String, String>>() }
