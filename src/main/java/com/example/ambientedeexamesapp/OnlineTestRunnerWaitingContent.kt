/*
 * Shows a centred busy indicator: a primaryDark spinner, the current operation label in bold
 * beneath it, and a fixed muted line asking the user to wait.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark

@Composable
internal fun OnlineTestRunnerWaitingContent(
    operationLabel: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = primaryDark)
        // Reading operationLabel.value here subscribes this text to the state, so relabelling the
        // operation from elsewhere updates it in place. An empty label still keeps its 14dp top
        // gap.
        Text(
            operationLabel.value,
            modifier = Modifier.padding(top = 14.dp),
            color = primaryDark,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Aguarde um momento.",
            modifier = Modifier.padding(top = 4.dp),
            color = muted,
            fontSize = 12.sp,
        )
    }
}
