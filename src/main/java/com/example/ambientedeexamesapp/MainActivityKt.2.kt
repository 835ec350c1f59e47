package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark

/**
 * Fixed 122 dp rail that lists every Screen entry, then an account button whose icon reflects
 * whether a student name is set.
 */
@Composable
private fun SideNavigation(
    screen: Screen,
    studentName: String,
    onScreen: (Screen) -> Unit,
    onMore: () -> Unit,
    onClose: () -> Unit,
    onSession: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The order follows the declaration order of Screen entries.
    val items = Screen.entries.toList()
    Surface(
        modifier = modifier
            .width(122.dp)
            .fillMaxHeight(),
        color = Color.White,
        shadowElevation = 12.dp
    ) {
        // Scrolls so the lower items and the account button stay reachable when the rail is
        // shorter than its content.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            items.forEach { item ->
                val selected = screen == item
                // Exactly one item is highlighted when screen matches an entry. Selection changes
                // colour and weight but never size.
                TextButton(
                    onClick = { onScreen(item) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (selected) {
                            primaryDark
                        } else {
                            muted
                        }
                    ),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 7.dp)
                ) {
                    // Splits the title into lines of at most two words each.
                    val lines = item.title
                        .split(" ")
                        .let { parts ->
                            buildList {
                                // Takes two words per pass, so "A B C D E" becomes "A B", "C D"
                                // and "E". An empty title gives one empty line, and doubled spaces
                                // leave empty words that count toward the two.
                                var index = 0
                                while (index < parts.size) {
                                    add(
                                        parts.drop(index)
                                            .take(
                                                2
                                            )
                                            .joinToString(" ")
                                    )
                                    index += 2
                                }
                            }
                        }

                    // The fixed height keeps every item the same size whether its title yields one
                    // line or several.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each line is held to one line of text, so a long word pair is cut off
                        // rather than wrapped into another line.
                        lines.forEach { line ->
                            Text(
                                line,
                                fontSize = 9.5.sp,
                                lineHeight = 9.5.sp,
                                maxLines = 1,
                                textAlign = TextAlign.Center,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            TextButton(
                onClick = onSession,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = primaryDark
                ),
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 10.dp)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A blank name, including one that is only spaces, counts as signed out and
                    // shows the login icon. The label stays the same either way.
                    Icon(
                        if (studentName.isBlank()) {
                            Icons.Rounded.Login
                        } else {
                            Icons.Rounded.Person
                        },
                        contentDescription = null,
                        modifier = Modifier.size(21.dp)
                    )
                    Text(
                        "Opções da conta",
                        fontSize = 8.sp,
                        lineHeight = 9.sp,
                        maxLines = 2,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
