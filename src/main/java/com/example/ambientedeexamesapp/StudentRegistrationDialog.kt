/*
 * A Compose dialog that asks a new student for the emailed verification code and finishes creating
 * the account. The current EmailChallenge is kept in state, and a ticking effect derives an expiry
 * countdown and a resend cooldown from it. Submitting checks the code locally, then calls confirm
 * with the challenge id and code and passes the result to onRegistered. Resending replaces the
 * challenge, which clears the per-challenge state and restarts both timers. A shared busy flag
 * disables the input and buttons while either request runs.
 */
package com.example.ambientedeexamesapp

import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ApiHttpException
import com.example.ambientedeexamesapp.data.EmailChallenge
import com.example.ambientedeexamesapp.data.userErrorMessage
import com.example.ambientedeexamesapp.ui.theme.muted
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun StudentRegistrationDialog(
    initial: EmailChallenge,
    email: String,
    onBack: () -> Unit,
    confirm: suspend (String, String) -> String,
    resend: suspend () -> EmailChallenge,
    onRegistered: (String) -> Unit,
) {
    TrackUsageScreen("registration")
    var challenge by remember(initial.id) { mutableStateOf(initial) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Keyed on challenge.id, so a successful resend clears these and hides field errors until the
    // next submit.
    var submitted by remember(challenge.id) { mutableStateOf(false) }
    var codeError by remember(challenge.id) { mutableStateOf<String?>(null) }
    var notice by remember {
        mutableStateOf("Enviámos um código para $email. Confira também a pasta de spam.")
    }
    val scope = rememberCoroutineScope()
    // Absolute deadlines (elapsed realtime) for code expiry and for allowing a resend
    val deadlines = remember(challenge) {
        val now = SystemClock.elapsedRealtime()
        // Recomputed only when the challenge changes; elapsedRealtime keeps counting even if the
        // user changes the wall clock.
        now + challenge.expiresInSeconds * 1_000L to
            now + challenge.resendAfterSeconds * 1_000L
    }
    var remaining by remember(challenge) { mutableIntStateOf(challenge.expiresInSeconds) }
    var retryIn by remember(challenge) { mutableIntStateOf(challenge.resendAfterSeconds) }
    LaunchedEffect(deadlines) {
        while (true) {
            val now = SystemClock.elapsedRealtime()
            // Rounds up, so 1500 ms left gives (1500 + 999) / 1000 = 2 seconds, and the display
            // reaches 0 only once the deadline has passed.
            remaining = ((deadlines.first - now + 999L) / 1_000L).toInt().coerceAtLeast(0)
            retryIn = ((deadlines.second - now + 999L) / 1_000L).toInt().coerceAtLeast(0)
            // The loop ends once both timers reach zero; a new challenge gives new deadlines,
            // which restarts this effect.
            if (remaining == 0 && retryIn == 0) return@LaunchedEffect
            delay(1_000L)
        }
    }
    fun submit() {
        // Ignores a second submit while a request is running, and any submit after the code has
        // expired.
        if (busy || remaining <= 0) return
        // Set before validation so the result of codeFieldError shows even when submit stops on
        // the next line.
        submitted = true
        if (codeFieldError(code) != null) return
        scope.launch {
            busy = true
            try {
                onRegistered(confirm(challenge.id, code))
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled scope, for example when the dialog leaves
                // composition, is not reported as a failed request.
                throw error
            } catch (error: Exception) {
                // Statuses 400, 401 and 410 are treated as a bad or expired code and shown on the
                // field; every failure also updates the notice.
                if (error is ApiHttpException && error.status in listOf(400, 401, 410)) {
                    codeError = "Código inválido ou expirado. Confira o email ou solicite outro."
                }
                notice = userErrorMessage(error)
            } finally {
                busy = false
            }
        }
    }
    OtpDialogCard(title = "Confirmar o email", busy = busy, onCancel = onBack) {
        Text(
            "Falta apenas confirmar que este email é seu para concluir a criação da conta.",
            color = muted,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
        OtpNotice(
            text = notice,
            supporting = if (remaining > 0) "Expira em %02d:%02d".format(remaining / 60, remaining % 60)
                else "Código expirado. Solicite outro código.",
        )
        OtpCodeInput(
            code = code,
            onCodeChange = {
                code = it
                codeError = null
            },
            enabled = !busy && remaining > 0,
            error = if (submitted) codeFieldError(code) ?: codeError else null,
            onDone = ::submit,
        )
        OtpConfirmButton("Confirmar e criar conta", busy, remaining > 0, ::submit)
        TextButton(
            onClick = {
                scope.launch {
                    busy = true
                    try {
                        // The new challenge has a new id and deadlines, which resets the keyed
                        // state and the countdowns.
                        challenge = resend()
                        code = ""
                        codeError = null
                        notice = "Enviámos um novo código para $email."
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        notice = userErrorMessage(error)
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = !busy && retryIn == 0,
        ) {
            Text(if (retryIn > 0) "Reenviar código em ${retryIn}s" else "Reenviar código")
        }
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text("Cancelar")
        }
    }
}
