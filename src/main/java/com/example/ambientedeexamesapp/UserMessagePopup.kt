package com.example.ambientedeexamesapp

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.ambientedeexamesapp.data.userErrorMessage
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark

// Shows a message as a dialog with its title; a null message shows nothing.
@Composable
fun UserMessagePopup(message: UserMessage?, onDismiss: () -> Unit) {
    if (message == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(message.title, color = primaryDark) },
        text = { Text(message.text, color = muted) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}

// A failure as an error message fit to show.
fun Throwable.toUserMessage(): UserMessage = UserMessage(userErrorMessage(), MessageKind.ERROR)
