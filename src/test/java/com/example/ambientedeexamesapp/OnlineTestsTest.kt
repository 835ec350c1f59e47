package com.example.ambientedeexamesapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import portalstub.PortalState

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OnlineTestsTest {
    private lateinit var portal: PortalState

    @Before
    fun portal() {
        portal = TestPortal.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Tests also call this once at the start for its effect on the wallet record, ignoring the
     * value.
     */
    private fun lives() = portal.walletJson("ana@exemplo.co.mz").getInt("lives")

    // Signed in as the ready student, opens the test card of a subject and number.
    private fun openTest(subject: String, number: Int) {
        rule.waitForText("Bem-vindo!")
        rule.signIn("ana.estudante", "Exames#2024")
        rule.waitForText("Ana")
        rule.openFromMenu("Testes Online")
        rule.waitForText(subject).performClickSafely()
        rule.waitForText("Teste $number").performClickSafely()
        rule.tapButton("Inscrever no teste")
    }


    @Test
    fun aWholeTestIsSatScoredAndItsCorrectionUnlocked() {
        lives()
        portal.clockOffsetMs = 2 * PortalState.HOUR
        openTest("Matemática", 1)
        rule.waitForText("Quanto é 7 × 8?")
        // Opening the test spends one life, leaving 1.
        assertEquals(1, lives())
        val flags = rule.activity.window.attributes.flags
        // FLAG_SECURE must be set while a test is on screen, which keeps the window out of
        // screenshots.
        assertTrue(flags and android.view.WindowManager.LayoutParams.FLAG_SECURE != 0)
        rule.waitUntil(5_000) { portal.studySessions.isNotEmpty() }

        rule.answer("B")
        rule.waitForText("Qual é a raiz quadrada de 81?")
        rule.answer("C")
        rule.answer("A")
        rule.answer("A")
        rule.tapButton("Terminar")
        rule.waitForText("Enviar respostas?")
        // Continuar closes the dialog without submitting, so the test stays open.
        rule.tapButton("Continuar")
        rule.onNodeWithText("Enviar respostas?").assertDoesNotExist()
        rule.tapButton("Terminar")
        rule.tapButton("Enviar respostas")
        // Answers B, C, A and A score 3 of 4, which gives 75% and 30 points at ten per correct
        // answer; the fourth key is D.
        rule.waitForText("Acertos: 3/4\nNota: 75%\nPontos: 30")
        rule.tapButton("Ver resultado")

        rule.tapButton("Desbloquear correção")
        rule.tapButton("Desbloquear (1 vida)")
        rule.waitForText("Q4: A · Correta: D")
        // Unlocking spent the last life, and the stored attempt counts as official.
        assertEquals(0, lives())
        assertTrue(portal.attempts.single().official)
        rule.tapButton("Fechar")
        rule.tapButton("Terminar")
        rule.waitForText("Teste 1 ✓")
    }

    @Test
    fun unlockingTheCorrectionWithoutLivesShowsTheServerRefusal() {
        lives()
        portal.clockOffsetMs = PortalState.HOUR
        openTest("Matemática", 1)
        rule.waitForText("Quanto é 7 × 8?")
        rule.tapButton("Terminar")
        rule.tapButton("Enviar respostas")
        rule.waitForText("Acertos: 0/4", substring = true)
        rule.tapButton("Ver resultado")
        rule.tapButton("Desbloquear correção")
        rule.tapButton("Desbloquear (1 vida)")
        // The unlock must be refused with the server's message about lives.
        rule.waitForText("Saldo insuficiente de vidas", substring = true)
    }

    @Test
    fun timeUpSubmitsTheAnswersByItself() {
        lives()
        portal.clockOffsetMs = PortalState.HOUR
        openTest("Matemática", 2)
        rule.waitForText("Quanto é 12 ÷ 4?")
        rule.answer("B")
        // Advancing the compose clock 61 seconds runs the timer out. The single answer is then
        // submitted, scoring 1 of 2, and exactly one attempt is stored.
        rule.mainClock.advanceTimeBy(61_000)
        rule.waitForText("Acertos: 1/2", substring = true)
        assertEquals(1, portal.attempts.size)
    }

    @Test
    fun openingWithoutLivesOffersTheRewardedVideoThenOpens() {
        openTest("Física", 1)
        rule.waitForText("Precisa de mais vidas")
        rule.tapButton("e-Mola")
        rule.waitForText("disponível brevemente", substring = true)
        rule.tapButton("Fechar", last = true)
        rule.tapButton("Assistir vídeo recompensado")
        rule.waitForText("A unidade SI de força é")
        // After the video the test opens, and the wallet ends at 2 lives.
        assertEquals(2, lives())
    }

    @Test
    fun theLivesCardAddsLivesByVideoUpToTheDailyLimit() {
        rule.waitForText("Bem-vindo!")
        rule.signIn("ana.estudante", "Exames#2024")
        rule.waitForText("Ana")
        val account = portal.student("ana@exemplo.co.mz")
        repeat(5) { portal.rewardedVideo(account, JSONObject().put("adToken", "seen-$it")) }
        rule.openFromMenu("Testes Online")
        // The five credited videos bring the wallet to 16 lives. A sixth, watched through the app,
        // adds 3 to reach 19, and then the limit notice shows.
        rule.waitForText("16 vidas disponíveis")
        rule.tapButton("Assistir vídeo (+3)")
        rule.waitForText("Recebeu mais 3 vidas.")
        rule.waitForText("19 vidas disponíveis")
        rule.waitForText("Limite de vídeos atingido")
    }
}
