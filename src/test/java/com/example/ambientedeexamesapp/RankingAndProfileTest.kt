package com.example.ambientedeexamesapp

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import portalstub.PortalState

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class RankingAndProfileTest {
    private lateinit var portal: PortalState

    @Before
    fun portal() {
        portal = TestPortal.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The seeded student gets 2 of 4 on the first maths test (20 pts). A new student gets all 4
     * there (40 pts) and all 3 on the first physics test (30 pts), 70 in total.
     */
    private fun attempts() {
        val ana = portal.student("ana@exemplo.co.mz")
        val rui = portal.newStudent("Rui Mabunda", "rui@exemplo.co.mz")
        portal.sit(ana, "to-mat-1", "B", "C", "B", "B")
        portal.sit(rui, "to-mat-1", "B", "C", "A", "D")
        portal.sit(rui, "to-fis-1", "C", "A", "A")
    }

    @Test
    fun theRankingShowsRowsComputedFromAttemptsAndNarrowsBySubject() {
        attempts()
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Ranking")
        // The opening view must show a 30-point row and leave out the seeded student.
        rule.waitForText("30 pts")
        rule.onNodeWithText("Rui Mabunda").assertExists()
        rule.onNodeWithText("Ana Maria Silva").assertDoesNotExist()

        // Takes the first clickable node carrying this text, since the text can sit on more than
        // one node.
        rule.onAllNodes(hasText("Matemática") and hasClickAction())[0].performClickSafely()
        rule.waitForText("40 pts")
        rule.onNodeWithText("Ana Maria Silva").assertExists()
        rule.onNodeWithText("20 pts").assertExists()

        rule.onNodeWithText("Geral").performClickSafely()
        // Geral adds both of the new student's attempts: 40 + 30 = 70.
        rule.waitForText("70 pts")
    }

    @Test
    fun aFailedRankingLoadShowsItsMessage() {
        rule.waitForText("Bem-vindo!")
        System.setProperty("ambientedeexames.origin", "http://127.0.0.1:9")
        rule.openFromMenu("Ranking")
        rule.waitForText("Não foi possível carregar a classificação. Verifique a ligação à internet e tente novamente.")
    }

    @Test
    fun theProfileShowsTheDashboardAndReloadsForPeriodAndCategory() {
        attempts()
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Meu perfil")
        rule.waitForText("Inicie sessão para ver o seu perfil.")
        rule.tapButton("Iniciar sessão")
        rule.logIn("ana.estudante", "Exames#2024")
        rule.waitForText("Resumo diário")
        // 50,0% is the seeded student's 2 of 4 on the maths test.
        rule.waitForText("50,0%")
        rule.onNodeWithText("Semanal").performClickSafely()
        rule.waitForText("Resumo semanal")
        rule.tapButton("Ver histórico limitado")
        rule.waitForText("Matemática — Teste 1")
        rule.waitForText("Testes online · 16/12/2026", substring = true)

        rule.onAllNodes(hasText("Olimpíadas") and hasClickAction())[0].performClickSafely()
        // The Olympiads category holds no attempts, so its history must show as empty.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ainda sem histórico")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRejectedSessionShowsTheProfileError() {
        rule.waitForText("Bem-vindo!")
        rule.signIn("ana.estudante", "Exames#2024")
        rule.waitForText("Ana")
        // Resetting after sign-in leaves the app holding a session that the fresh portal state
        // refuses.
        TestPortal.reset()
        rule.openFromMenu("Meu perfil")
        rule.waitForText("Perfil indisponível")
        rule.waitForText("Sessão inválida. Volte a entrar.")
        rule.onNodeWithText("Autenticar novamente").assertExists()
    }
}
