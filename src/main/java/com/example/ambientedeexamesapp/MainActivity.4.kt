package com.example.ambientedeexamesapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Small state accessors used by the selection field: reading and writing its expanded flag
// and its field height.

private fun selectionFieldExpandedGet(expanded: MutableState<Boolean>) = expanded.value

private fun selectionFieldExpandedSet(expanded: MutableState<Boolean>, isExpanded: Boolean) {
    expanded.value = isExpanded
}

/**
 * Returns the bare Float inside the Dp, so the value is in dp, not pixels.
 */
private fun selectionFieldHeightGet(fieldHeight: MutableState<Dp>) = fieldHeight.value.value

/**
 * The Float is taken as dp, so 56f becomes 56.dp rather than 56 pixels.
 */
private fun selectionFieldHeightSet(fieldHeight: MutableState<Dp>, height: Float) {
    fieldHeight.value = height.dp
}
