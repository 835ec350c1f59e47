/*
 * A Compose text button, used as a dialog action, that hands all of the dialog's shared state
 * holders plus a literal true to redeem when tapped. The holders are owned by the caller and
 * passed in by reference, so whatever redeem writes to them is seen by the rest of the dialog.
 */
package com.example.ambientedeexamesapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.MeritCodePrize
import com.example.ambientedeexamesapp.data.StudentSession
import kotlinx.coroutines.CoroutineScope

// Dialog button that redeems the entered code; disabled while a request is running.
private class RedeemButtonContent(
    private val submitted: MutableState<Boolean>,
    private val inlineError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val pasteCategory: MutableState<String?>,
    private val code: MutableState<String>,
    private val phone: MutableState<String>,
    private val provider: MutableState<String>,
    private val student: MutableState<StudentSession?>,
    private val authOpen: MutableState<Boolean>,
    private val prize: MutableState<MeritCodePrize?>,
    private val message: MutableState<UserMessage?>,
) : @Composable () -> Unit {
    /**
     * Reading busy.value here makes the button recompose and toggle enabled whenever busy changes.
     * The arguments go to redeem in its own parameter order, not constructor order, so adding a
     * field means matching that order.
     */
    @Composable
    override fun invoke() = TextButton(
        onClick = {
            redeem(
                scope,
                busy,
                submitted,
                pasteCategory,
                code,
                phone,
                provider,
                student,
                authOpen,
                inlineError,
                prize,
                message,
                true,
            )
        },
        enabled = !busy.value,
        content = {
            Text("Registar prémio")
        },
    )
}
