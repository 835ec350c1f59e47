package com.example.ambientedeexamesapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.ui.theme.accent
import com.example.ambientedeexamesapp.ui.theme.border

// A dropdown text field that opens a menu of options below itself and scrolls itself into view.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectionField(
    label: String,
    selected: String,
    options: List<ApiOption>,
    disabled: Boolean,
    viewportHeight: Dp,
    onSelect: (ApiOption) -> Unit
) {
    val expanded = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Starts at 56dp until onSizeChanged reports the field's measured height, so the menu cap is
    // based on the real height after the first layout.
    val fieldHeight = remember { mutableStateOf(56.dp) }
    val bringIntoView = remember { BringIntoViewRequester() }

    PausePageRefresh(expanded.value)
    // While the menu is open, back closes it instead of leaving the screen.
    BackHandler(enabled = expanded.value) { expanded.value = false }
    // Keyed on the open state, so the scroll runs again on every opening and does nothing on
    // closing.
    LaunchedEffect(expanded.value) {
        if (expanded.value) {
            // Wait one frame so the opened menu is laid out before scrolling to it.
            withFrameNanos { }
            bringIntoView.bringIntoView()
        }
    }

    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = {
            if (!disabled && options.isNotEmpty()) expanded.value = !expanded.value
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(bringIntoView),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Read-only, with edits ignored, so the value only changes through onSelect. With no
            // options, the placeholder prompts for the preceding choice.
            OutlinedTextField(
                value = selected.orEmpty(),
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = !disabled)
                    .fillMaxWidth()
                    .onSizeChanged { fieldHeight.value = with(density) { it.height.toDp() } },
                enabled = !disabled,
                readOnly = true,
                label = { Text(label) },
                placeholder = { Text(if (options.isEmpty()) { if (label == "Modalidade") "Selecione o convênio." else "Selecione a modalidade primeiro." } else label) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                shape = RoundedCornerShape(18.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accent, unfocusedBorderColor = border)
            )

            if (expanded.value) {
                // The menu is drawn inline in the Column rather than as a popup. The
                // bring-into-view requester on the Column then scrolls the field and the open menu
                // into view together.
                androidx.compose.material3.Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                    border = androidx.compose.foundation.BorderStroke(1.dp, border)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = viewportHeight - fieldHeight.value)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Each pick closes the menu and then reports the option.
                        options.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.nome) },
                                onClick = {
                                    expanded.value = false
                                    onSelect(option)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
