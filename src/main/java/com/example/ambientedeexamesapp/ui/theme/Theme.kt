/*
 * Builds the app's Material 3 theme from the colours in Color.kt and the Typography value in
 * Type.kt.
 */
package com.example.ambientedeexamesapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Slots not named here keep the defaults of lightColorScheme.
 */
private val LightColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = SurfaceStrong,
    onPrimaryContainer = PrimaryDark,
    secondary = PrimaryDark,
    onSecondary = Color.White,
    tertiary = Accent,
    onTertiary = PrimaryDark,
    background = AppBackground,
    onBackground = Foreground,
    surface = Color.White,
    onSurface = Foreground,
    surfaceVariant = SurfaceSoft,
    onSurfaceVariant = Muted,
    outline = Border,
)

/**
 * Always applies the light scheme; no dark scheme is chosen here, whatever the system setting.
 */
@Composable
fun AmbienteDeExamesAppTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = LightColorScheme,
    typography = Typography,
    content = content
)
