/*
 * Renders the prize-registration button, which passes the shared code, phone, provider and session
 * holders, plus the busy, error, prize and message holders, to redeem, with a trailing false flag.
 */
package com.example.ambientedeexamesapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ambientedeexamesapp.data.MeritCodePrize
import com.example.ambientedeexamesapp.data.StudentSession
import kotlinx.coroutines.CoroutineScope

@Composable
private fun RedeemButton(
    submitted: MutableState<Boolean>,
    inlineError: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pasteCategory: MutableState<String?>,
    code: MutableState<String>,
    phone: MutableState<String>,
    provider: MutableState<String>,
    student: MutableState<StudentSession?>,
    authOpen: MutableState<Boolean>,
    prize: MutableState<MeritCodePrize?>,
    message: MutableState<UserMessage?>
) {
    val enabled = !busy.value
    TextButton(
        enabled = enabled,
        onClick = remember(submitted, inlineError, scope) { { redeem(scope, busy, submitted, pasteCategory, code, phone, provider, student, authOpen, inlineError, prize, message, false) } }
    ) { Text("Registar prémio") }
}
