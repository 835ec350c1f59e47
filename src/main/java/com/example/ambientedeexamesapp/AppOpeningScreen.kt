/*
 * Draws the splash screen shown before the main app. It is a white full-screen box, kept clear of
 * system bars, holding a padded column with the logo above a large shadowed "Exames" title, both
 * centred on the screen. The box measures its own width so that the logo height can scale with the
 * screen.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AppOpeningScreen() {
    // BoxWithConstraints exposes maxWidth to the logo below. The background is applied before
    // safeDrawingPadding, so white still fills behind the system bars while the content stays
    // inside the safe area.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(R.drawable.logoimg),
                contentDescription = "Logo de Exames",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height((this@BoxWithConstraints.maxWidth * 0.3f).coerceAtMost(120.dp))
            )
            Spacer(Modifier.height(54.dp))
            Text(
                text = "Exames",
                color = Color(0xFF0284C7),
                fontSize = 62.sp,
                fontWeight = FontWeight.Black,
                style = TextStyle(
                    shadow = Shadow(Color.Black.copy(alpha = 0.16f), Offset(0f, 5f), 10f)
                )
            )
        }
    }
}
