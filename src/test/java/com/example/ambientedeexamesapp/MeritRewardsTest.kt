package com.example.ambientedeexamesapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import portalstub.PortalState

// Only the height is set: with a width qualifier Robolectric never settles a dialog that holds a
// text field (robolectric issue 8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class MeritRewardsTest {
    private lateinit var portal: PortalState

    @Before
    fun portal() {
        portal = TestPortal.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Puts the text on the system clipboard so the app's paste action has something to read.
     */
    private fun clipboard(text: String) {
        val manager = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("código", text))
    }

    private fun signedInOnRewards() {
        rule.waitForText("Bem-vindo!")
        rule.signIn("ana.estudante", "Exames#2024")
        rule.waitForText("Ana")
        rule.openFromMenu("Ambiente de")
    }

    /**
     * Pastes instead of typing, and waits for the code to appear in the field before redeeming.
     */
    private fun paste(code: String) {
        clipboard(code)
        rule.waitForText("Cole aqui o seu ambiente de mérito de 1 GB").performClickSafely()
        rule.waitForText("Colar").performClickSafely()
        rule.waitForText(code)
        rule.tapButton("Resgatar")
    }

    // Ana with the day's tests that make her eligible for the 1 GB merit.
    private fun eligibleStudent(): PortalState.Account {
        val ana = portal.student("ana@exemplo.co.mz")
        portal.sit(ana, "to-mat-1", "B", "C", "A", "D")
        portal.sit(ana, "to-mat-2", "B", "C")
        portal.sit(ana, "to-mat-6", "B", "B", "B")
        portal.sit(ana, "to-fis-1", "C", "A", "A")
        return ana
    }

    @Test
    fun aMeritCodeIsObtainedCopiedAndRedeemedToARegisteredWallet() {
        eligibleStudent()
        signedInOnRewards()
        rule.waitForText("Ver ambientes gerados por categorias").performClickSafely()
        rule.waitForText("Obter mérito de 1 GB").performClickSafely()
        rule.waitForText("Código de mérito")
        // single() fails unless exactly one code was issued.
        val code = portal.outboxCodes().single()
        rule.onNodeWithText(code).assertExists()
        rule.tapButton("Copiar código")
        rule.waitForText("Copiado")
        rule.tapButton("Concluído")

        paste(code)
        rule.waitForText("Prémio resgatado")
        rule.onNodeWithText("Mérito de 1 GB").assertExists()
        // For this provider a number starting with 86 is refused and one starting with 84 is
        // accepted, as the message's prefixes say.
        rule.fill("Número M-Pesa", "861234567")
        rule.waitForText("O número M-Pesa deve começar por 84 ou 85.")
        rule.fill("Número M-Pesa", "841234567")
        rule.tapButton("Registar prémio")
        rule.waitForText("Prémio registado. O pagamento será processado pela administração.")
        val claim = portal.claims.single()
        // The stored claim must hold the chosen provider and the accepted number, not the refused
        // one.
        assertEquals("mpesa" to "841234567", claim.provider to claim.phone)

        rule.tapButton("OK")
        // Redeeming the same code again must be refused with the server's message.
        paste(code)
        rule.waitForText("Este código de mérito já foi resgatado.")
    }

    @Test
    fun aPrizeWhoseRegistrationIsRefusedShowsTheServerReason() {
        val ana = eligibleStudent()
        portal.obtainCode(ana, "tests")
        val code = portal.outboxCodes().single()
        signedInOnRewards()
        paste(code)
        rule.waitForText("Prémio resgatado")
        // The same code is registered meanwhile from another device.
        portal.redeem(ana, org.json.JSONObject().put("code", code).put("category", "tests").put("provider", "mpesa").put("phone", "841234567"))
        // The server now refuses registration, and the prize dialog must stay open and show its
        // reason.
        rule.fill("Número M-Pesa", "851234567")
        rule.tapButton("Registar prémio")
        rule.waitForText("Este código de mérito já foi resgatado.")
        rule.onNodeWithText("Prémio resgatado").assertExists()
    }

    @Test
    fun anUnknownCodeAndAnIneligibleStudentGetTheServerReason() {
        signedInOnRewards()
        paste("MER-NAOEXISTE")
        rule.waitForText("Código de mérito não encontrado nesta categoria.")
        rule.tapButton("Cancelar")
        rule.waitForText("Ver ambientes gerados por categorias").performClickSafely()
        rule.waitForText("Obter mérito de 1 GB").performClickSafely()
        // The seeded student, with no sittings, is not eligible, and the message says so.
        rule.waitForText("Ainda não é elegível", substring = true)
    }

    @Test
    fun obtainingACodeSignedOutAsksForLogin() {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Ambiente de")
        rule.waitForText("Ver ambientes gerados por categorias").performClickSafely()
        rule.waitForText("Obter mérito de 1 GB").performClickSafely()
        // When signed out, asking for a code leads to the login form.
        rule.waitForText("Bem-vindo de volta")
    }
}
