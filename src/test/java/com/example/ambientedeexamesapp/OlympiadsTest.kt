package com.example.ambientedeexamesapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONArray
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import portalstub.PortalState

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OlympiadsTest {
    private lateinit var portal: PortalState

    @Before
    fun portal() {
        portal = TestPortal.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()


    @Test
    fun anOlympiadIsSatToItsResultAndCorrection() {
        portal.walletJson("ana@exemplo.co.mz")
        portal.clockOffsetMs = PortalState.HOUR
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Olimpíadas")
        rule.waitForText("A Olimpíada Académica desta edição", substring = true)
        rule.waitForText("Matemática").performClickSafely()
        rule.tapButton("Entrar para participar")
        rule.logIn("ana.estudante", "Exames#2024")
        rule.waitForText("Inscrever-me")
        rule.tapButton("Inscrever-me")
        rule.waitForText("Inscrição registada.")
        rule.tapButton("OK")
        rule.waitForText("Iniciar olimpíada")
        rule.tapButton("Iniciar olimpíada")

        rule.waitForText("Quanto é 9 × 9?")
        rule.answer("B")
        rule.answer("C")
        rule.answer("A")
        rule.tapButton("Terminar")
        rule.tapButton("Enviar respostas")
        // Answers B, C and A score 2 of 3. That shows as 66% (66.7 truncated) and 20 points, ten
        // per correct answer.
        rule.waitForText("Acertos: 2/3\nNota: 66%\nPontos: 20")
        rule.tapButton("Ver resultado")
        rule.tapButton("Terminar")

        rule.waitForText("Ver resultado").performClickSafely()
        rule.waitForText("Posição: 1", substring = true)
        rule.tapButton("Ver correção")
        // The correction pairs each answer with the key, so the third question, answered A, shows
        // D as correct.
        rule.waitForText("Q3: A · Correta: D")
        rule.onNodeWithText("Q1: B · Correta: B").assertExists()
    }

    @Test
    fun theSubjectFilterListsOnlyThatSubject() {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Olimpíadas")
        rule.waitForText("Física").performClickSafely()
        rule.waitForText("Olimpíada de Física")
        rule.onNodeWithText("Olimpíada de Matemática").assertDoesNotExist()
        rule.onNodeWithText("Matemática").performClickSafely()
        rule.waitForText("Olimpíada de Matemática")
        rule.onNodeWithText("Olimpíada de Física").assertDoesNotExist()
    }

    @Test
    fun anEmptyListShowsItsNotice() {
        // Loads a fresh seed whose olympiads are replaced by an empty array.
        TestPortal.reset(PortalState.loadSeed().put("olympiads", JSONArray()))
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Olimpíadas")
        // The notice confirms that an empty list is reported rather than left blank.
        rule.waitForText("Nenhuma olimpíada publicada para este ensino.")
    }

    @Test
    fun aFailedLoadShowsTheErrorPopup() {
        rule.waitForText("Bem-vindo!")
        System.setProperty("ambientedeexames.origin", "http://127.0.0.1:9")
        rule.openFromMenu("Olimpíadas")
        rule.waitForText("Não foi possível ligar", substring = true)
    }
}
