/*
 * Renders an outline-coloured text button whose only action is to reset the shared generated batch
 * to null; it has no busy check, so it stays clickable during requests.
 */
package com.example.ambientedeexamesapp

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ambientedeexamesapp.data.MeritCodeBatch

@Composable
private fun GeneratedButton(generated: MutableState<MeritCodeBatch?>) {
    TextButton(
        onClick = remember { { generated.value = null } }
    ) { Text("Obter códigos de rifa (1–10)", color = MaterialTheme.colorScheme.outline) }
}
