package com.example.ambientedeexamesapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portalstub.PortalState

@RunWith(RobolectricTestRunner::class)
class StudentAccountTest {
    private lateinit var portal: PortalState

    @Before
    fun portal() {
        portal = TestPortal.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun loginKeepsTheSessionAcrossRestartsAndSignOutClearsIt() {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Opções da conta")
        rule.tapButton("Entrar")
        // Submitting the empty form shows both field messages.
        rule.waitForText("Preencha o username ou email.")
        rule.waitForText("Preencha a palavra-passe.")

        rule.logIn("ana.estudante", "Errada#2024")
        rule.waitForText("Credenciais inválidas", substring = true)

        // Only the password is refilled; the test relies on the username staying in the form after
        // the failed attempt.
        rule.fill("Palavra-passe", "Exames#2024")
        rule.tapButton("Entrar")
        rule.waitForText("Ana")
        rule.onNodeWithText("Bem-vindo de volta").assertDoesNotExist()

        // Recreating the activity must restore the stored session, so the name shows again without
        // signing in.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Ana")

        rule.openFromMenu("Opções da conta")
        // Opening the account options while signed in must sign out: the name disappears and no
        // session stays stored.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Ana")).fetchSemanticsNodes().isEmpty() }
        assertEquals(null, readStudentSession(rule.activity))
    }

    @Test
    fun accountCreationConfirmsTheEmailedCodeAndResends() {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Opções da conta")
        rule.onNodeWithText("Criar conta").assertExists()
        rule.onAllNodes(hasText("Criar conta"))[0].performClickSafely()
        rule.fill("Nome", "Rui")
        rule.fill("Apelido", "Mabunda")
        rule.fill("Email", "rui@exemplo.co.mz")
        rule.fill("Palavra-passe", "Novo#2024x")
        rule.fill("Confirmar palavra-passe", "Novo#2024x")
        rule.tapButton("Criar conta")
        rule.waitForText("Preencha o número de celular.")
        // A missing phone number must stop the form before any registration request is sent.
        assertEquals(0, portal.requestLog.count { it.contains("register-student") })
        rule.fill("Celular", "841112223")
        rule.tapButton("Criar conta")
        rule.waitForText("Confirmar o email")

        rule.fill("Código", "000000")
        rule.tapButton("Confirmar e criar conta")
        rule.waitForText("Código inválido ou expirado", substring = true)

        // Both the system clock and the compose clock move forward before the resend, so any wait
        // the screen measures on either clock has passed.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(61))
        rule.mainClock.advanceTimeBy(2_000)
        rule.tapButton("Reenviar código")
        // The outbox now holds the first code and the resent one, and only the latest is used.
        rule.waitUntil(5_000) { portal.outbox.size == 2 }
        rule.fill("Código", portal.outbox.last().code)
        rule.tapButton("Confirmar e criar conta")
        rule.waitForText("Conta criada", substring = true)
        rule.tapButton("OK")

        // Only the password is filled; the test relies on the new account's identifier already
        // being in the login form.
        rule.fill("Palavra-passe", "Novo#2024x")
        rule.tapButton("Entrar")
        rule.waitForText("Rui")
    }

    @Test
    fun passwordRecoveryReplacesThePassword() {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Opções da conta")
        rule.onNodeWithText("Esqueceu a palavra-passe?").performClickSafely()
        rule.fill("Email da conta", "ana@exemplo.co.mz")
        rule.tapButton("Receber código")
        rule.waitUntil(5_000) { portal.outbox.isNotEmpty() }
        rule.waitForText("Nova senha")
        rule.fill("Código", portal.outbox.last().code)
        rule.fill("Nova senha", "Trocada#2025")
        rule.fill("Confirmar nova senha", "Trocada#2025")
        rule.tapButton("Redefinir senha")
        rule.waitForText("Senha atualizada")
        rule.tapButton("Voltar ao login")

        rule.logIn("ana.estudante", "Exames#2024")
        // The old password must no longer work after the reset.
        rule.waitForText("Credenciais inválidas", substring = true)
        rule.fill("Palavra-passe", "Trocada#2025")
        rule.tapButton("Entrar")
        rule.waitForText("Ana")
    }
}
