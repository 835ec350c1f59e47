/*
 * Helpers for the merit-code rewards screen: text for copying codes, the phone field label, a
 * wallet radio row, and two actions that call ExamApi. Both actions share the caller's
 * MutableState holders. busy blocks a second call while a request runs and is cleared when the
 * coroutine ends. A missing session opens the login through authOpen, and failures become a
 * UserMessage or inline text. Redeeming takes two calls with the same code: the first, without a
 * destination, returns the prize, and the second sends the wallet and phone to register it.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.MeritCodeBatch
import com.example.ambientedeexamesapp.data.MeritCodePrize
import com.example.ambientedeexamesapp.data.StudentSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The codes of a batch, one per line, as they are copied.
internal fun meritCodesPlainText(batch: MeritCodeBatch): String = batch.codes.joinToString("\n") { it.code }

// The phone field's label for the chosen wallet.
internal fun phoneFieldLabel(provider: String): String = when (provider) {
    "mpesa" -> "Número M-Pesa"
    "emola" -> "Número e-Mola"
    else -> "Número de celular"
}

// One wallet to send a prize to, chosen with a radio button.
@Composable
internal fun MeritProviderSelector(label: String, value: String, selected: String, onSelect: (String) -> Unit) {
    // Both the row and the radio button call onSelect with this value, so tapping the label
    // selects the wallet just as the button does.
    Row(
        Modifier.selectable(selected = value == selected, onClick = { onSelect(value) }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = value == selected, onClick = { onSelect(value) })
        Text(label)
    }
}

// Asks for merit codes of a category; without a session the login opens instead.
internal fun obtain(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    student: MutableState<StudentSession?>,
    authOpen: MutableState<Boolean>,
    generated: MutableState<MeritCodeBatch?>,
    message: MutableState<UserMessage?>,
    category: String,
) {
    // While a request is running this returns at once, so a double tap sends only one call.
    if (busy.value) return
    val session = student.value ?: run {
        authOpen.value = true
        return
    }
    // Set before the launch and cleared after runCatching inside the coroutine, so it resets on
    // both success and failure.
    busy.value = true
    scope.launch {
        runCatching { ExamApi.obtainMeritCode(session, category) }
            .onSuccess { generated.value = it }
            .onFailure { message.value = UserMessage(it.message ?: "Não foi possível obter o mérito.", MessageKind.ERROR, "Ambiente de exames") }
        busy.value = false
    }
}

// Redeems the pasted code; the second step sends the prize's wallet and number for the same code.
internal fun redeem(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    pasteCategory: MutableState<String?>,
    code: MutableState<String>,
    phone: MutableState<String>,
    provider: MutableState<String>,
    student: MutableState<StudentSession?>,
    authOpen: MutableState<Boolean>,
    inlineError: MutableState<String?>,
    prize: MutableState<MeritCodePrize?>,
    message: MutableState<UserMessage?>,
    withDestination: Boolean,
) {
    if (busy.value) return
    // submitted is set even when one of the checks below returns early.
    submitted.value = true
    // No chosen category, a blank code, or (in the second step) a phone that phoneFieldError
    // rejects each end here without a call.
    val category = pasteCategory.value ?: return
    if (code.value.isBlank()) return
    if (withDestination && phoneFieldError(phone.value, provider.value) != null) return
    val session = student.value ?: run {
        authOpen.value = true
        return
    }
    busy.value = true
    // Clears the previous refusal before a new try.
    inlineError.value = null
    scope.launch {
        runCatching {
            if (withDestination) ExamApi.redeemMeritCode(session, category, code.value, provider.value, phone.value)
            else ExamApi.redeemMeritCode(session, category, code.value, null, null)
        }
            .onSuccess {
                // Success of the second step clears the prize, category and code. The first step
                // only stores the returned prize, which the prize dialog reads.
                if (withDestination) {
                    prize.value = null
                    pasteCategory.value = null
                    code.value = ""
                    message.value = UserMessage("Prémio registado. O pagamento será processado pela administração.", MessageKind.SUCCESS, "Ambiente de exames")
                } else {
                    prize.value = it.prize
                }
            }
            // A refused code shows in the paste dialog; a refused destination over the prize dialog.
            .onFailure {
                if (withDestination) message.value = UserMessage(it.message ?: "Não foi possível registar o prémio.", MessageKind.ERROR, "Ambiente de exames")
                else inlineError.value = it.message ?: "Não foi possível validar o código."
            }
        busy.value = false
    }
}
