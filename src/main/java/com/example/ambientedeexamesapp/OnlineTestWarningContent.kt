/*
 * Builds a dismissible in-test warning banner as a composable function object, so it can fill any
 * slot that takes a @Composable () -> Unit. The message text is fixed when the object is built.
 * The MutableState is shared with the caller, and the Ok button is the banner's only writer to it.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.ui.theme.primaryDark

/**
 * The warningMessage state holder itself is kept, so writing null through it changes the caller's
 * state and recomposes whatever reads it.
 */
private class OnlineTestWarningContent(
    private val message: String,
    private val warningMessage: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            Row(
                modifier = Modifier.padding(start = 13.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the text column all width left after the button is measured, so
                // long messages wrap instead of pushing Ok out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Aviso no teste",
                        color = primaryDark,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Same color and size as the heading, so only bold weight and the 3 dp gap set
                    // the title apart from the message.
                    Text(
                        message,
                        modifier = Modifier.padding(top = 3.dp),
                        color = primaryDark,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
                // Dismissing the warning clears the stored message
                TextButton(onClick = { warningMessage.value = null }) { Text("Ok") }
            }
        }}
