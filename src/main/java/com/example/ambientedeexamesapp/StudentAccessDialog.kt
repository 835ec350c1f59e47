/*
 * Hosts student login and registration. It keeps every field, flag and error in remembered
 * MutableStates and, on each recomposition, builds a fresh StudentAccessForm with the plain errors
 * recomputed from the current values, then invokes it. A successful registration request stores a
 * pending registration, which opens the code confirmation dialog above the form. Confirming it
 * returns the form to the login tab. Password recovery and messages run as separate dialogs over
 * the same screen.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.PendingStudentRegistration
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.ui.theme.appBackground
import java.util.Calendar

// The student login and account creation dialog. It holds the form's state and hands it to
// StudentAccessForm; a requested account continues in StudentRegistrationDialog and a
// forgotten password in PasswordRecoveryDialog.
@Composable
fun StudentAccessDialog(onDismiss: () -> Unit, onSuccess: (StudentSession) -> Unit) {
    TrackUsageScreen("login")
    PausePageRefresh(true)
    val scope = rememberCoroutineScope()
    val formScroll = rememberScrollState()
    // True while a login or registration request runs. It blocks dismissal and disables the form.
    val loading = remember { mutableStateOf(false) }
    val register = remember { mutableStateOf(false) }
    val loginError = remember { mutableStateOf<String?>(null) }
    val emailError = remember { mutableStateOf<String?>(null) }
    // Becomes true on the first submit attempt, and only then do field errors show.
    val submitted = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<UserMessage?>(null) }
    val recoveryOpen = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val surname = remember { mutableStateOf("") }
    val sex = remember { mutableStateOf("") }
    val birthYear = remember { mutableStateOf("") }
    val province = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Set only when the server accepts a registration and sends a code. Clearing it closes the
    // confirmation dialog.
    val pendingRegistration = remember { mutableStateOf<PendingStudentRegistration?>(null) }

    // Outside taps and back presses are ignored while a request is loading.
    Dialog(
        onDismissRequest = { if (!loading.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(Modifier.fillMaxSize(), color = appBackground) {
            // A new form instance is built on every recomposition, so its fixed error strings
            // reflect the latest typed values. The trailing () composes it.
            StudentAccessForm(
                formScroll = formScroll,
                onDismiss = onDismiss,
                loading = loading,
                register = register,
                loginError = loginError,
                usernameError = requiredField(username.value, "o username ou email"),
                nameError = requiredField(name.value, "o nome"),
                surnameError = requiredField(surname.value, "o apelido"),
                emailError = emailError,
                submitted = submitted,
                yearError = birthYearError(birthYear.value, Calendar.getInstance().get(Calendar.YEAR)),
                scope = scope,
                onVerified = onSuccess,
                password = password,
                message = message,
                username = username,
                recoveryOpen = recoveryOpen,
                name = name,
                surname = surname,
                sex = sex,
                birthYear = birthYear,
                province = province,
                email = email,
                contact = contact,
                confirm = confirm,
                pendingRegistration = pendingRegistration,
            )()
        }
    }

    pendingRegistration.value?.let { pending ->
        StudentRegistrationDialog(
            initial = pending.challenge,
            email = pending.data.email.trim().lowercase(),
            onBack = { pendingRegistration.value = null },
            confirm = { challengeId, code -> ExamApi.confirmStudentRegistration(pending.data, challengeId, code) },
            resend = { ExamApi.registerStudent(pending.data) },
            // The new account is left at the login tab with its username filled in.
            onRegistered = { createdUsername ->
                pendingRegistration.value = null
                register.value = false
                submitted.value = false
                username.value = createdUsername
                password.value = ""
                message.value = UserMessage("Conta criada. Entre com o seu username e palavra-passe.", MessageKind.SUCCESS)
            },
        )
    }
    // Recovery opens over this dialog, and closing it returns to the form unchanged.
    if (recoveryOpen.value) PasswordRecoveryDialog(onClose = { recoveryOpen.value = false })
    UserMessagePopup(message.value) { message.value = null }
}
