/*
 * Lays out the Olympiads card: a caption, a title row with a status badge, the introduction split
 * into a boxed first paragraph and plain later paragraphs, and a progress bar while loading. Each
 * of the four MutableState values is read here or in a child, so changing any of them recomposes
 * the parts that read it. The split at blank lines matches the one in IntroductionText, so no
 * paragraph is shown twice.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.ui.theme.border
import com.example.ambientedeexamesapp.ui.theme.foreground
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import com.example.ambientedeexamesapp.ui.theme.surfaceSoft

@Composable
internal fun ColumnScope.PortalCardContent(
    walletDelegate: MutableState<StudentWallet?>,
    studentDelegate: MutableState<StudentSession?>,
    introductionDelegate: MutableState<String>,
    loadingDelegate: MutableState<Boolean>,
) {
    Text(
        text = "OLIMPÍADAS ACADÉMICAS",
        color = primaryDark,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp,
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width left over, which pushes the badge to the end of
        // the row.
        Text(
            text = "Condições",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineSmall,
        )
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = if (walletDelegate.value?.olympiadQualifiedToday == true) Color(0xFF16A34A) else Color(0xFF64748B),
        ) {
            OlympiadStatusText(
                walletDelegate = walletDelegate,
                studentDelegate = studentDelegate,
            )
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 13.dp),
        shape = RoundedCornerShape(16.dp),
        color = surfaceSoft,
        border = BorderStroke(width = 1.dp, color = border),
    ) {
        IntroductionText(introductionDelegate = introductionDelegate)
    }

    // For "A\n\nB\n\n  \n\nC" the split gives A, B, a blank piece and C; dropping the first leaves
    // B, the blank piece and C, and the filter keeps B and C. Text with no blank line adds nothing
    // here.
    introductionDelegate.value
        .split("\n\n")
        .drop(1)
        .filter { it.isNotBlank() }
        .forEach {
            Text(
                text = it,
                modifier = Modifier.padding(top = 10.dp),
                color = foreground,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }

    // The bar is only added below the content while loading is true; nothing above it is hidden or
    // replaced.
    if (loadingDelegate.value) {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
        )
    }
}
