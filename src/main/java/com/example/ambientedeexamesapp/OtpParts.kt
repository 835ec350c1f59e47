/*
 * Provides the building blocks of the emailed-code steps: a dialog frame, a notice box, a
 * six-digit code field and a confirm button, along with a dropdown choice used by the registration
 * form. The frame and the button share a busy flag, which blocks dismissal and disables
 * confirmation while a request runs. The code field only hands digits up through onCodeChange, so
 * the caller owns the code state.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ambientedeexamesapp.ui.theme.Accent
import com.example.ambientedeexamesapp.ui.theme.PrimaryDark
import com.example.ambientedeexamesapp.ui.theme.SurfaceSoft
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark

// The dialog that frames an emailed-code step; it cannot be dismissed while busy.
@Composable
internal fun OtpDialogCard(
    title: String,
    busy: Boolean,
    onCancel: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Page refresh is paused for as long as this dialog is composed.
    PausePageRefresh(true)
    // A back press or outside tap is ignored while busy, so a running request is never abandoned
    // mid-way.
    Dialog(onDismissRequest = { if (!busy) onCancel() }) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
            // Scrolls so that long content and the keyboard still fit on small screens.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(title, color = primaryDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                content()
            }
        }
    }
}

// A notice box, with a second line such as the code's remaining time.
@Composable
internal fun OtpNotice(text: String, supporting: String? = null) {
    Surface(shape = RoundedCornerShape(14.dp), color = SurfaceSoft, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(text, color = primaryDark, fontSize = 14.sp)
            if (supporting != null) Text(supporting, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

// The six-digit code field; only digits are kept and "done" on the keyboard confirms.
@Composable
internal fun OtpCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    enabled: Boolean,
    error: String?,
    onDone: () -> Unit,
) {
    OutlinedTextField(
        value = code,
        onValueChange = { onCodeChange(it.filter(Char::isDigit).take(6)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Código") },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = RoundedCornerShape(16.dp)
    )
}

// The step's main button; it shows a spinner and stays off while busy.
@Composable
internal fun OtpConfirmButton(label: String, busy: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled && !busy,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = PrimaryDark),
    ) {
        // The spinner sits before the label, which stays visible.
        if (busy) CircularProgressIndicator(Modifier.padding(end = 8.dp).height(18.dp), strokeWidth = 2.dp)
        Text(label)
    }
}

// An optional choice of the registration form, picked from a menu; the first entry clears it.
@Composable
internal fun RegistrationChoice(
    label: String,
    selected: String,
    options: List<String>,
    enabled: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onSelect: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            // A blank selection shows the label as a placeholder.
            Text(selected.ifBlank { label }, maxLines = 1)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The label entry sends "", which brings the placeholder back.
            DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onSelect("") })
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}
