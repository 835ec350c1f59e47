/*
 * Shows a height-capped, scrolling list of ApiOption entries as dropdown menu items and reports a
 * tapped option through onSelect. One ScrollState drives the scrolling and a custom draw step,
 * which paints a scrollbar track and thumb over the drawn content.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.ui.theme.Primary

@Composable
fun SelectionOptions(
    options: List<ApiOption>,
    maxHeight: Dp,
    onSelect: (ApiOption) -> Unit
) {
    // Remembered so the scroll position survives recomposition.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .heightIn(max = maxHeight)
            // Scrollbar track and thumb drawn along the right edge when the content can scroll
            .drawWithContent {
                // This step sits outside verticalScroll, so size is the visible viewport and the
                // bar stays fixed. maxValue > 0 skips lists that don't scroll and keeps the
                // division below from dividing by zero.
                drawContent(); if (scroll.maxValue > 0 && size.height > 0f) {
                val pad = 6.dp.toPx(); val barWidth = 4.dp.toPx()
                val trackH = (size.height - 2 * pad).coerceAtLeast(0f)
                // Thumb length is the visible share of all content. Height 200px with maxValue
                // 600px gives 200*trackH/800, a quarter of the track, raised to at least 20dp
                // unless the track is shorter.
                val barH =
                    (size.height * trackH / (size.height + scroll.maxValue)).coerceIn(0f, trackH)
                        .coerceAtLeast(20.dp.toPx().coerceAtMost(trackH))
                // Maps scroll progress onto the free track. With trackH 176 and barH 44, value 300
                // of 600 puts the thumb 66px down.
                val offset = (trackH - barH) * scroll.value / scroll.maxValue
                drawRoundRect(
                    color = Primary.copy(alpha = 0.12f),
                    topLeft = Offset(size.width - pad - barWidth, pad),
                    size = Size(barWidth, trackH),
                    cornerRadius = CornerRadius(barWidth)
                )
                drawRoundRect(
                    color = Primary.copy(alpha = 0.75f),
                    topLeft = Offset(size.width - pad - barWidth, offset + pad),
                    size = Size(barWidth, barH),
                    cornerRadius = CornerRadius(barWidth)
                )
            }
            }
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each item's 26dp end padding is wider than the 10dp used by the bar and its margin,
        // which keeps ellipsized text clear of the scrollbar.
        options.forEach { opt ->
            DropdownMenuItem(
                text = { Text(opt.name, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) },
                onClick = { onSelect(opt) },
                contentPadding = PaddingValues(start = 16.dp, end = 26.dp)
            )
        }
    }
}
