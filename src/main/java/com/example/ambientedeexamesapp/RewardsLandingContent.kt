/*
 * Renders a rewards landing screen as one column: a small section label, a two-line title, a list
 * of redeem actions followed by one browse action, and an information note beside a circular
 * marker. Callers pass the two callbacks and the note text to the constructor, and invoking the
 * instance inside a composable draws the screen. The class holds no state of its own and forwards
 * taps to those callbacks.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onRedeem receives the mode key of the tapped entry rather than its label, so handlers match on
 * keys such as "olympiad_daily".
 */
internal class RewardsLandingContent(
    private val onBrowse: () -> Unit,
    private val onRedeem: (String) -> Unit,
    private val information: String
) {
    /**
     * The invoke operator lets a holder draw this screen by calling the instance like a function,
     * for example content(), from another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(
                start = 19.dp,
                top = 17.dp,
                end = 16.dp,
                bottom = 5.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "PRÉMIOS",
                color = Color(0xFF625C64),
                fontSize = 11.sp,
                lineHeight = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Text(
                text = "RESGATAR AMBIENTE\nDE MÉRITOS",
                modifier = Modifier.padding(top = 7.dp, bottom = 10.dp),
                color = Color.Black,
                fontSize = 24.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.Bold
            )

            // Each MeritLabels entry is destructured into a mode and a label, and 10 dp separates
            // every action, including the browse action added after the loop.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The daily olympiad entry is shown highlighted
                MeritLabels.forEach { (mode, label) ->
                    MeritAction(label, mode == "olympiad_daily") { onRedeem(mode) }
                }
                // The browse action always comes last and is never highlighted, and its callback
                // is passed through without wrapping.
                MeritAction("Ver ambientes gerados por categorias", false, onBrowse)
            }

            Row(
                modifier = Modifier.padding(top = 11.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // An empty 14 dp circle acts as a bullet, and the 1 dp top padding lowers it to
                // sit level with the first line of text.
                Surface(
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .size(14.dp),
                    shape = CircleShape,
                    color = Color(0xFF625C6B)
                ) {}
                // Weight 1f gives the note the rest of the row width, so long text wraps beside
                // the circle instead of overflowing.
                Text(
                    text = information,
                    modifier = Modifier.weight(1f),
                    color = Color.Black,
                    fontSize = 10.sp,
                    lineHeight = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
