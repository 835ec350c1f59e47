package com.example.ambientedeexamesapp

import com.example.ambientedeexamesapp.ui.theme.AppBackground
import com.example.ambientedeexamesapp.ui.theme.Foreground
import com.example.ambientedeexamesapp.ui.theme.Muted

// Theme colours under the names some screens use.
internal val examBackground = AppBackground
internal val AdaptiveText = Foreground
internal val AdaptiveMuted = Muted
