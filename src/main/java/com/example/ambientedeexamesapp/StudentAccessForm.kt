/*
 * Renders the student sign-in and sign-up screen and sends its submit to the exam API. The caller
 * owns all the state: editable values arrive as MutableState handles that the composable reads and
 * writes, while the username, name, surname and year errors arrive as ready-made strings from the
 * caller's own checks. invoke() draws a gradient header and a scrolling form whose fields depend
 * on register. The button calls submit(), which sets submitted so errors appear, then either stops
 * at the first failing check or launches a coroutine on scope. While that coroutine runs, loading
 * is true and disables the inputs, tabs and buttons; a login hands its session to onVerified, and
 * a registration stores a PendingStudentRegistration.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.PendingStudentRegistration
import com.example.ambientedeexamesapp.data.StudentRegistrationData
import com.example.ambientedeexamesapp.data.userErrorMessage
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.mozambiqueProvinces
import com.example.ambientedeexamesapp.data.registrationPhone
import com.example.ambientedeexamesapp.data.registrationYears
import com.example.ambientedeexamesapp.ui.theme.Accent
import com.example.ambientedeexamesapp.ui.theme.Foreground
import com.example.ambientedeexamesapp.ui.theme.Muted
import com.example.ambientedeexamesapp.ui.theme.PrimaryDark
import com.example.ambientedeexamesapp.ui.theme.SurfaceStrong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The plain String? errors are fixed for the life of an instance, so they match the field values
 * only if the caller builds a new form when those values change; the MutableState handles, by
 * contrast, are read live during composition.
 */
internal class StudentAccessForm(
    private val formScroll: ScrollState,
    private val onDismiss: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val register: MutableState<Boolean>,
    private val loginError: MutableState<String?>,
    private val usernameError: String?,
    private val nameError: String?,
    private val surnameError: String?,
    private val emailError: MutableState<String?>,
    private val submitted: MutableState<Boolean>,
    private val yearError: String?,
    private val scope: CoroutineScope,
    private val onVerified: (StudentSession) -> Unit,
    private val password: MutableState<String>,
    private val message: MutableState<UserMessage?>,
    private val username: MutableState<String>,
    private val recoveryOpen: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val surname: MutableState<String>,
    private val sex: MutableState<String>,
    private val birthYear: MutableState<String>,
    private val province: MutableState<String>,
    private val email: MutableState<String>,
    private val contact: MutableState<String>,
    private val confirm: MutableState<String>,
    private val pendingRegistration: MutableState<PendingStudentRegistration?>,
) {
    @Composable
    operator fun invoke() {
        // imePadding on the outer column shrinks the space when the keyboard opens; with
        // weight(1f) on the form column below, the fixed 214 dp header stays and the scrolling
        // part gets what is left.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // background comes before statusBarsPadding and padding, so the gradient fills the
            // whole 214 dp including the area behind the status bar, while the button and text are
            // inset.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(214.dp)
                    .background(
                        brush = Brush.linearGradient(listOf(Color(0xFF0E185C), Color(0xFF1C3196))),
                    )
                    .statusBarsPadding()
                    .padding(horizontal = 22.dp, vertical = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Disabled while loading, so this button cannot close the screen while a login or
                // registration request is still running.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.TopEnd),
                    enabled = !loading.value,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                ) {
                    Text("X")
                }
                // Title and subtitle follow register, so they change as soon as a tab is chosen.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(bottom = 8.dp),
                ) {
                    Text(
                        text = "AMBIENTE DE EXAMES",
                        color = Color.White.copy(alpha = 0.68f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                    )
                    Text(
                        text = if (register.value) "Crie a sua conta" else "Bem-vindo de volta",
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 36.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    Text(
                        text = if (register.value) "Cadastre-se para guardar o seu progresso." else "Entre para continuar o seu teste.",
                        color = Color.White.copy(alpha = 0.82f),
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 7.dp),
                    )
                }
            }
            // formScroll is the same ScrollState that submit() uses to jump back to the top;
            // giving this column a different state would stop that scroll from moving the form.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(formScroll)
                    .padding(horizontal = 22.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SurfaceStrong, RoundedCornerShape(16.dp))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair is the value register takes when that tab is picked, plus its
                    // label; a tab counts as selected when register already equals its value, so
                    // exactly one of the two is highlighted.
                    listOf(false to "Entrar", true to "Criar conta").forEach { (registerChoice, label) ->
                        val selected = register.value == registerChoice
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(enabled = !loading.value) {
                                    // Switching mode clears the password and any message but keeps
                                    // the other typed values, confirm and submitted, so if a
                                    // submit already happened, the other mode's errors show
                                    // straight away.
                                    register.value = registerChoice
                                    password.value = ""
                                    message.value = null
                                },
                            shape = RoundedCornerShape(13.dp),
                            color = if (selected) Color.White else Color.Transparent,
                            shadowElevation = if (selected) 2.dp else 0.dp,
                        ) {
                            Text(
                                text = label,
                                color = if (selected) Foreground else Muted,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(vertical = 12.dp),
                            )
                        }
                    }
                }

                Text(
                    text = if (register.value) "Dados da conta" else "Acesso do estudante",
                    color = Foreground,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 6.dp),
                )

                // Both modes share password.value, which is why the tab switch clears it.
                if (!register.value) {
                    // The caller's usernameError is shown ahead of loginError. Editing clears
                    // loginError, so a server refusal disappears on the next keystroke.
                    ValidatedTextField(
                        value = username.value,
                        onValueChange = { username.value = it; loginError.value = null },
                        label = "Username ou email",
                        error = usernameError ?: loginError.value,
                        showError = submitted.value,
                        enabled = !loading.value,
                    )
                    // In login mode the password is only checked for being present; the strength
                    // rules apply in register mode alone.
                    PasswordField(
                        value = password.value,
                        onValueChange = { password.value = it; loginError.value = null },
                        enabled = !loading.value,
                        error = requiredField(password.value, "a palavra-passe") ?: loginError.value,
                        showError = submitted.value,
                    )
                    // Only sets recoveryOpen; nothing else in the form changes.
                    TextButton(onClick = { recoveryOpen.value = true }, enabled = !loading.value) {
                        Text("Esqueceu a palavra-passe?")
                    }
                } else {
                    ValidatedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = "Nome",
                        error = nameError,
                        showError = submitted.value,
                        enabled = !loading.value,
                    )
                    ValidatedTextField(
                        value = surname.value,
                        onValueChange = { surname.value = it },
                        label = "Apelido",
                        error = surnameError,
                        showError = submitted.value,
                        enabled = !loading.value,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each optional choice writes the picked option straight into its state; a
                        // choice never touched keeps the value the caller started it with.
                        RegistrationChoice(
                            label = "Sexo (opcional)",
                            selected = sex.value,
                            options = listOf("Masculino", "Feminino"),
                            enabled = !loading.value,
                            modifier = Modifier.weight(1f),
                        ) { sex.value = it }
                        RegistrationChoice(
                            label = "Ano nasc. (opcional)",
                            selected = birthYear.value,
                            options = registrationYears,
                            enabled = !loading.value,
                            modifier = Modifier.weight(1f),
                        ) { birthYear.value = it }
                    }
                    RegistrationChoice(
                        label = "Província (opcional)",
                        selected = province.value,
                        options = mozambiqueProvinces,
                        enabled = !loading.value,
                    ) { province.value = it }
                    // Each keystroke is trimmed before storing, so leading or trailing spaces
                    // never remain in email.value, and editing clears emailError; the local format
                    // check is shown ahead of that stored error.
                    ValidatedTextField(
                        value = email.value,
                        onValueChange = { email.value = it.trim(); emailError.value = null },
                        label = "Email",
                        error = emailFieldError(email.value) ?: emailError.value,
                        showError = submitted.value,
                        enabled = !loading.value,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                    // Every edit passes through registrationPhone, so contact.value holds only
                    // what that function returns; the +258 text is given as prefix rather than
                    // stored with the number.
                    ValidatedTextField(
                        value = contact.value,
                        onValueChange = { contact.value = registrationPhone(it) },
                        label = "Celular",
                        error = phoneFieldError(contact.value),
                        showError = submitted.value,
                        enabled = !loading.value,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        prefix = "+258 ",
                    )
                    // newPasswordError gives the strength error shown below the hint.
                    // confirmationError compares both fields, so editing either one can show or
                    // clear the mismatch on the confirmation field.
                    PasswordField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        enabled = !loading.value,
                        supportingText = "Use 8 a 128 caracteres, maiúscula, minúscula, número e símbolo.",
                        error = newPasswordError(password.value),
                        showError = submitted.value,
                    )
                    PasswordField(
                        value = confirm.value,
                        onValueChange = { confirm.value = it },
                        label = "Confirmar palavra-passe",
                        enabled = !loading.value,
                        error = confirmationError(password.value, confirm.value),
                        showError = submitted.value,
                    )
                }

                // ::submit is bound to this instance, so it sees the same state handles the fields
                // have just written.
                Button(
                    onClick = ::submit,
                    enabled = !loading.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Accent,
                        contentColor = PrimaryDark,
                    ),
                ) {
                    Text(if (register.value) "Criar conta" else "Entrar")
                }

                Text(
                    text = "Os seus dados são utilizados apenas para identificar o progresso e os resultados.",
                    color = Muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(horizontal = 6.dp),
                )
            }
        }
    }

    // Marks the form as submitted; a valid registration is kept for confirmation.
    private fun submit() {
        // Set before any check, because every field's showError reads this flag. The branches
        // that do nothing still make the errors visible.
        submitted.value = true
        when {
            // Name, surname and year errors are checked first and scroll back to the top, where
            // the name fields sit; the later checks are reached only when these pass.
            register.value && (nameError != null || surnameError != null || yearError != null) ->
                scope.launch { formScroll.scrollTo(0) }
            // In login mode a missing username or password only makes the errors visible.
            // loginError is not checked here, so an earlier refusal does not block another
            // attempt.
            !register.value && (usernameError != null || requiredField(password.value, "a palavra-passe") != null) -> Unit
            // Registration stops here on an invalid email, phone or new password, or a mismatched
            // confirmation. Only errors show, and there is no scroll.
            register.value && (
                emailFieldError(email.value) != null ||
                phoneFieldError(contact.value) != null ||
                newPasswordError(password.value) != null ||
                confirmationError(password.value, confirm.value) != null
            ) -> Unit
            // Reached only in register mode after the name, surname, year, email, phone, password
            // and confirmation checks have all passed.
            register.value -> scope.launch {
                // Optional choices left blank are left out of the request. The full name joins
                // the name and the surname.
                loading.value = true
                // Example: name " Ana " and surname "Silva" give "Ana Silva". Email and contact go
                // as stored, already trimmed or formatted by their field handlers, and the
                // password goes untrimmed.
                val data = StudentRegistrationData(
                    name = "${name.value.trim()} ${surname.value.trim()}",
                    email = email.value,
                    contact = contact.value,
                    password = password.value,
                    birthYear = birthYear.value,
                    province = province.value,
                    sex = sex.value,
                )
                // runCatching turns a thrown error into a result, so the coroutine still reaches
                // the loading reset. On success the sent data and the API result are kept together
                // in pendingRegistration; on failure userErrorMessage picks the text, with the
                // given sentence as fallback.
                runCatching { ExamApi.registerStudent(data) }
                    .onSuccess { pendingRegistration.value = PendingStudentRegistration(data, it) }
                    .onFailure {
                        message.value = UserMessage(
                            userErrorMessage(it, "Não foi possível enviar o código de confirmação. Tente novamente."),
                            MessageKind.ERROR
                        )
                    }
                // Runs after either outcome, so the form is usable again.
                loading.value = false
            }
            // Valid login fields sign in; a refusal shows under the fields.
            else -> scope.launch {
                loading.value = true
                // Only the username is trimmed; the password is sent exactly as typed. The
                // StudentSession from login goes to onVerified, and a failure's text goes into
                // loginError, which both login fields show.
                runCatching { ExamApi.login(username.value.trim(), password.value) }
                    .onSuccess(onVerified)
                    .onFailure { loginError.value = userErrorMessage(it, "Não foi possível entrar. Tente novamente.") }
                // Reset after success as well, so the form is enabled again if it stays on screen.
                loading.value = false
            }
        }
    }
}
