/*
 * Fixed ARGB colours shared by the app theme; Theme.kt maps each one to a Material 3 colour-scheme
 * slot.
 */
package com.example.ambientedeexamesapp.ui.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFF1D4ED8)
val PrimaryDark = Color(0xFF101D6B)
val Accent = Color(0xFFF6B72F)
val AppBackground = Color(0xFFF7F9FF)
val SurfaceSoft = Color(0xFFEEF4FF)
val SurfaceStrong = Color(0xFFDBE8FF)
val Foreground = Color(0xFF0F172A)
val Muted = Color(0xFF475569)
val Border = Color(0xFFD9E2F1)

