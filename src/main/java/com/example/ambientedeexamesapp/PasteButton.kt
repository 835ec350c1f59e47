/*
 * Renders a button, disabled while busy, that clears the shared paste category; once it is null,
 * CodeSection's submit click does nothing until a category is set again.
 */
package com.example.ambientedeexamesapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun PasteButton(
    busy: MutableState<Boolean>,
    pasteCategory: MutableState<String?>
) {
    val enabled = !busy.value
    TextButton(
        enabled = enabled,
        onClick = remember { { pasteCategory.value = null } }
    ) { Text("Limpar tipo de bilhete") }
}
