/*
 * Renders a password input with a trailing button that switches between masked and plain text, and
 * draws its eye icon itself on a Canvas. The caller owns the text: edits go out through
 * onValueChange and come back as value. The composable keeps only local UI state: whether the text
 * is shown, the last focus state, and whether the user has left the field once. The error message
 * replaces the supporting text only after that first exit, or at once when the caller sets
 * showError.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "Palavra-passe",
    enabled: Boolean = true,
    supportingText: String? = null,
    error: String? = null,
    showError: Boolean = false
) {
    // Visibility resets when the field is cleared or its enabled state changes
    var show by remember(value.isEmpty(), enabled) { mutableStateOf(false) }

    // focused holds the previous focus state so a loss of focus can be detected. touched has no
    // remember keys, so it survives value changes and is never reset here.
    var focused by remember { mutableStateOf(false) }
    var touched by remember { mutableStateOf(false) }

    // Needs a non-null error plus either the caller's flag or a prior exit. For example, with
    // error = "Obrigatória", showError = false and touched = false, supportingText is shown and
    // isError is false.
    val showErrorResolved = error != null && (showError || touched)

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged {
                // Only a focused-to-unfocused change marks the field touched. An early callback
                // reporting no focus cannot, because focused starts false.
                if (focused && !it.isFocused) touched = true
                focused = it.isFocused
            },
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = {
            IconButton(
                onClick = { show = !show },
                enabled = enabled,
                modifier = Modifier.semantics {
                    // The description names the action the press will perform, so it flips with
                    // show.
                    contentDescription = if (show) "Ocultar $label" else "Mostrar $label"
                }
            ) {
                val tint = LocalContentColor.current
                Canvas(Modifier.size(24.dp)) {
                    // The icon coordinates use a 24-unit grid scaled by w. The canvas is square,
                    // so w scales y too: at w = 48 px, the unit point (12, 12) lands at (24, 24).
                    val w = size.width

                    // Two cubic curves run from the left corner (2, 12) to the right corner (22,
                    // 12), bulging up to y = 3 and down to y = 21, forming the eye outline.
                    val path = Path().apply {
                        moveTo(2f * w / 24f, 12f * w / 24f)
                        cubicTo(
                            7f * w / 24f, 3f * w / 24f,
                            17f * w / 24f, 3f * w / 24f,
                            22f * w / 24f, 12f * w / 24f
                        )
                        cubicTo(
                            17f * w / 24f, 21f * w / 24f,
                            7f * w / 24f, 21f * w / 24f,
                            2f * w / 24f, 12f * w / 24f
                        )
                        close()
                    }
                    drawPath(
                        path = path,
                        color = tint,
                        style = Stroke(width = 1.8f * w / 24f)
                    )
                    drawCircle(
                        color = tint,
                        radius = 3f * w / 24f,
                        center = Offset(12f * w / 24f, 12f * w / 24f),
                        style = Stroke(width = 1.8f * w / 24f)
                    )
                    // The diagonal slash appears while the text is visible, marking the button as
                    // the hide action.
                    if (show) {
                        drawLine(
                            color = tint,
                            start = Offset(3f * w / 24f, 3f * w / 24f),
                            end = Offset(21f * w / 24f, 21f * w / 24f),
                            strokeWidth = 1.8f * w / 24f
                        )
                    }
                }
            }
        },
        supportingText = (if (showErrorResolved) error else supportingText)?.let { msg ->
            @Composable { Text(msg) }
        },
        isError = showErrorResolved,
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
    )
}
