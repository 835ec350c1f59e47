package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

/**
 * The error text appears only when error is non-null and either showError is set or the field has
 * lost focus at least once.
 */
@Composable
fun ValidatedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String?,
    showError: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    prefix: String? = null
) {
    // focused: se o campo esta com foco no momento
    var focused by remember { mutableStateOf(false) }

    // touched: o campo ja recebeu e depois perdeu o foco ao menos uma vez
    var touched by remember { mutableStateOf(false) }

    // mostra o erro quando o pai pede (showError) ou depois que o campo foi tocado (touched)
    val exibirErro = error != null && (showError || touched)

    // Typing does not mark the field as touched; only a blur does.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .onFocusChanged { foco ->
                // ao perder o foco, o campo passa a contar como tocado
                if (focused && !foco.isFocused) touched = true
                // Update focused only after the check above, which needs the previous value;
                // assigning first would mean a blur never sets touched. The first callback, while
                // unfocused, leaves touched false.
                focused = foco.isFocused
            },
        enabled = enabled,
        label = { Text(label) },
        prefix = prefix?.let { prefixo -> { Text(prefixo) } },
        supportingText = if (exibirErro) ({ Text(error!!) }) else null,
        isError = exibirErro,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
    )
}
