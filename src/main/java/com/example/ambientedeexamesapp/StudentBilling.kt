/*
 * Shows a placeholder dialog saying that buying lives through the chosen provider will be
 * available soon. The Fechar button and an outside dismissal both call onClose, and nothing else
 * in the dialog triggers a callback.
 */
package com.example.ambientedeexamesapp

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.ambientedeexamesapp.data.StudentSession

@Composable
fun StudentBillingDialog(
    student: StudentSession,
    provider: String,
    onClose: () -> Unit,
    onUpdated: () -> Unit = {}
) {
    // The provider check is an exact, case-sensitive match: only "emola" shows e-Mola, and any
    // other value, such as "Emola", shows M-Pesa.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text("Fechar") }
        },
        title = { Text("Comprar vidas") },
        text = {
            Text(
                "A compra de vidas por ${if (provider == "emola") "e-Mola" else "M-Pesa"} estará disponível brevemente."
            )
        }
    )
}
