/*
 * Shows the first paragraph of the shared introduction text inside the card's soft box, or nothing
 * at all while that text is blank.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.ui.theme.primaryDark

@Composable
internal fun IntroductionText(
    introductionDelegate: MutableState<String>,
) {
    // Empty or whitespace-only text emits no Text and no padding. When there is no blank-line
    // break, substringBefore returns the whole string, so a single paragraph is shown as is.
    if (introductionDelegate.value.isNotBlank()) {
        // Only the first paragraph is shown here; the rest follows below the box.
        Text(
            text = introductionDelegate.value.substringBefore("\n\n"),
            modifier = Modifier.padding(15.dp),
            color = primaryDark,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
    }
}
