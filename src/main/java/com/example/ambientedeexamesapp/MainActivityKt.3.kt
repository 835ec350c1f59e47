package com.example.ambientedeexamesapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The PortalHeader composable draws the header bar with the
// greeting, the student's first name and an optional menu button.

@Composable
private fun PortalHeader(
    compact: Boolean,
    title: String,
    studentName: String?,
    onHome: () -> Unit,
    onMenuToggle: () -> Unit,
    menuOpen: Boolean,
    showMenuButton: Boolean,
) {
    // A null or blank name yields an empty string, which hides the name and frees its reserved
    // space. Only the first word is kept: "  Ana Maria Silva " trims and splits into "Ana" and
    // "Maria Silva", giving "Ana".
    val firstName = studentName
        ?.trim()
        ?.split(Regex("\\s+"), limit = 2)
        ?.firstOrNull()
        ?.orEmpty()
        .orEmpty()
    // Keeps the heading clear of the first name shown at the top end
    val nameSectionStart = if (firstName.isNotBlank()) 92.dp else 0.dp

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 128.dp else 114.dp)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF0E185C),
                        Color(0xFF142378),
                    ),
                ),
            )
            .padding(horizontal = 20.dp)
            .padding(top = 34.dp, bottom = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        if (title.isBlank()) {
            // The 56dp start inset clears the 48dp menu button at the top start. The end inset of
            // 92dp clears the name, which is capped at 88dp, leaving a 4dp gap.
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(start = 56.dp, top = 7.dp, end = nameSectionStart)
                    .clickable(onClick = onHome),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // One line with an ellipsis keeps a narrow width from wrapping the greeting into
                // the subtitle within the fixed header height.
                Text(
                    text = "Bem-vindo!",
                    color = Color.White,
                    fontSize = 29.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 33.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "AMBIENTE DE EXAMES",
                    color = Color.White.copy(alpha = 0.80f),
                    modifier = Modifier.padding(top = 6.dp),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.6.sp,
                )
            }
        } else {
            // With a title, the heading sits at the bottom so it stays below the menu button row.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 56.dp)
                    .clickable(onClick = onHome),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "AMBIENTE DE EXAMES",
                    color = Color.White.copy(alpha = 0.86f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 2.sp,
                )
                Text(
                    text = title,
                    color = Color.White,
                    modifier = Modifier.padding(top = 4.dp),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // This is declared after the heading, so Box draws it on top and it takes taps where the
        // two overlap.
        if (showMenuButton) {
            TextButton(
                onClick = onMenuToggle,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(48.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                contentPadding = PaddingValues(0.dp),
            ) { MenuHamburgerIcon() }
        }

        if (firstName.isNotBlank()) {
            // The 88dp cap keeps the name inside the 92dp the greeting leaves free. Longer names
            // are cut with an ellipsis.
            Text(
                text = firstName,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .widthIn(max = 88.dp)
                    .padding(top = 9.dp)
            )
        }
    }
}
