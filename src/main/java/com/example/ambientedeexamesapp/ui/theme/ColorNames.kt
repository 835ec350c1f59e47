package com.example.ambientedeexamesapp.ui.theme

// The names under which the screens import these colours.
val primary = Primary
val primaryDark = PrimaryDark
val accent = Accent
val appBackground = AppBackground
val surfaceSoft = SurfaceSoft
val surfaceStrong = SurfaceStrong
val foreground = Foreground
val muted = Muted
val textSecondary = Muted
val border = Border
