/*
 * Runs a two-step password reset inside a dialog: it first asks the server for an email challenge,
 * then sends that challenge's code together with a new password. All state is held in remembered
 * Compose values. submit() validates the fields, launches a coroutine on the composition scope and
 * picks one of the two server calls depending on whether a challenge is held. A countdown effect
 * tracks the challenge's expiry and disables the code step once it reaches zero, while the card's
 * title and body follow three states: no challenge, challenge pending and password updated.
 */
package com.example.ambientedeexamesapp

import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ApiHttpException
import com.example.ambientedeexamesapp.data.EmailChallenge
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.userErrorMessage
import com.example.ambientedeexamesapp.ui.theme.muted
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PasswordRecoveryDialog(onClose: () -> Unit) {
    TrackUsageScreen("password_reset")
    val email = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val challenge = remember { mutableStateOf<EmailChallenge?>(null) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on the challenge id, so receiving a new challenge or clearing it resets this to false
    // and hides validation errors until the user submits again.
    val submitted = remember(challenge.value?.id) { mutableStateOf(false) }
    val codeError = remember { mutableStateOf<String?>(null) }
    // The deadline is computed once per challenge from elapsedRealtime, which is unaffected by
    // wall-clock changes. For example, expiresInSeconds 300 gives now + 300000 ms, and with no
    // challenge the deadline is simply now.
    val challengeExpiresAt = remember(challenge.value) {
        SystemClock.elapsedRealtime() + (challenge.value?.expiresInSeconds ?: 0) * 1_000L
    }
    // Starts at the full duration so the countdown loop's condition holds on its first pass.
    val secondsLeft = remember(challenge.value) { mutableIntStateOf(challenge.value?.expiresInSeconds ?: 0) }
    // Restarts whenever the deadline changes, cancelling the previous loop, so only one countdown
    // runs at a time.
    LaunchedEffect(challengeExpiresAt) {
        // Stops once the count reaches zero or the challenge is cleared. For example, 2500 ms left
        // gives (2500 + 999) / 1000 = 3 seconds.
        while (challenge.value != null && secondsLeft.intValue > 0) {
            // Remaining time rounded up to whole seconds.
            secondsLeft.intValue = ((challengeExpiresAt - SystemClock.elapsedRealtime() + 999L) / 1_000).toInt().coerceAtLeast(0)
            delay(1_000)
        }
    }
    fun submit() {
        // Ignores repeated taps while a request is in flight, and submits once the held code has
        // expired.
        if (loading.value || (challenge.value != null && secondsLeft.intValue <= 0)) return
        submitted.value = true
        if (emailFieldError(email.value) != null) return
        // In the code step, all three fields must pass local validation before any request is
        // sent.
        if (challenge.value != null && listOf(codeFieldError(code.value), newPasswordError(password.value), confirmationError(password.value, confirmation.value)).any { it != null }) return
        scope.launch {
            loading.value = true
            message.value = ""
            try {
                val current = challenge.value
                // No challenge yet means this is the email step; otherwise the held challenge id
                // is confirmed with the code and new password.
                if (current == null) {
                    challenge.value = ExamApi.requestPasswordReset(email.value.trim())
                    message.value = challenge.value!!.message
                    codeError.value = null
                } else {
                    message.value = ExamApi.confirmPasswordReset(current.id, code.value, password.value)
                    sent.value = true
                    // Clears the code and passwords once the reset succeeds.
                    password.value = ""; confirmation.value = ""
                    code.value = ""
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine, for example when the dialog leaves
                // composition, is not shown as an error message.
                throw e
            } catch (e: Exception) {
                // Only in the code step do statuses 400, 401 and 410 also mark the code field; the
                // general message below is set in every failure case.
                if (challenge.value != null && e is ApiHttpException && e.status in listOf(400, 401, 410)) {
                    codeError.value = "Código inválido ou expirado. Confira o email ou solicite outro."
                }
                message.value = e.userErrorMessage("Não foi possível enviar o pedido. Tente novamente.")
            } finally {
                // Runs on success, failure and cancellation, so the controls are always
                // re-enabled.
                loading.value = false
            }
        }
    }
    // sent is checked first, so after success the title stays on the updated state even though the
    // challenge is still held.
    OtpDialogCard(
        when {
            sent.value -> "Senha atualizada"
            challenge.value != null -> "Confirmar o código"
            else -> "Recuperar a senha"
        },
        loading.value,
        onClose
    ) {
        if (sent.value) {
            OtpNotice(message.value)
            OtpConfirmButton("Voltar ao login", false, onClick = onClose)
        } else {
            if (challenge.value == null) {
                Text("Indique o email da sua conta. Vamos enviar um código para definir uma nova senha.", color = muted, fontSize = 14.sp, lineHeight = 21.sp)
                // Input is capped at 160 characters as it is typed.
                ValidatedTextField(
                    email.value, { email.value = it.take(160) }, "Email da conta",
                    error = emailFieldError(email.value), showError = submitted.value,
                    enabled = !loading.value, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                if (message.value.isNotBlank()) OtpNotice(message.value)
            } else {
                // The supporting line shows minutes and seconds, for example 125 seconds becomes
                // "Expira em 02:05".
                OtpNotice(
                    text = if (message.value.isBlank()) {
                        "Enviámos um código para ${email.value.trim()}. Confira também a pasta de spam."
                    } else {
                        message.value
                    },
                    supporting = if (secondsLeft.intValue > 0) {
                        "Expira em %02d:%02d".format(secondsLeft.intValue / 60, secondsLeft.intValue % 60)
                    } else {
                        "Código expirado. Solicite outro código."
                    }
                )
                // Typing clears the server's code error, and a local format error takes precedence
                // over it; neither shows until a submit has happened.
                OtpCodeInput(
                    code.value, { code.value = it; codeError.value = null },
                    enabled = !loading.value && secondsLeft.intValue > 0,
                    error = if (submitted.value) codeFieldError(code.value) ?: codeError.value else null,
                    onDone = ::submit
                )
                // The 128-character cap on input matches the limit stated in the supporting text.
                PasswordField(password.value, { password.value = it.take(128) }, "Nova senha", enabled = !loading.value, supportingText = "8 a 128 caracteres, com maiúscula, minúscula, número e símbolo.", error = newPasswordError(password.value), showError = submitted.value)
                PasswordField(confirmation.value, { confirmation.value = it.take(128) }, "Confirmar nova senha", enabled = !loading.value, error = confirmationError(password.value, confirmation.value), showError = submitted.value)
            }
            // The email step's button is always enabled, while the code step's button turns off
            // when the countdown hits zero.
            OtpConfirmButton(
                if (challenge.value == null) "Receber código" else "Redefinir senha",
                loading.value,
                enabled = challenge.value == null || secondsLeft.intValue > 0,
                onClick = ::submit
            )
            if (challenge.value != null) {
                // Dropping the challenge returns the dialog to the email step, and through the
                // remember keys it also resets submitted and the countdown.
                TextButton(
                    onClick = { challenge.value = null; code.value = ""; codeError.value = null; password.value = ""; confirmation.value = ""; message.value = "Solicite um novo código para o seu email." },
                    enabled = !loading.value,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) { Text("Usar outro email") }
            }
            // Disabled during a request, so the dialog cannot be closed mid-call from this button.
            OutlinedButton(onClick = onClose, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
        }
    }
}
