/*
 * Robolectric UI tests that start MainActivity and drive navigation through the side menu and the
 * explore sheet. Each test checks the screen it reaches by a heading text it shows. TestPortal is
 * reset before each test, so every run starts from the same state.
 */
package com.example.ambientedeexamesapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppNavigationTest {
    @Before
    fun portal() {
        TestPortal.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeAndTheSideMenuOpensEveryScreen() {
        rule.waitForText("Bem-vindo!")
        rule.onNodeWithText("Abra o menu para aceder às funcionalidades.").assertExists()
        // Each pair is a menu entry and a text its screen shows, matched as a substring. The last
        // pair returns to home.
        val headings = listOf(
            "Meu perfil" to "O meu perfil",
            "Exames" to "Arquivo de exames",
            "Pré-Exames" to "Pré-Exames ao CBMTE",
            "Testes Online" to "1. DISCIPLINAS",
            "Matrizes" to "Matrizes de exame",
            "Editais" to "Editais de exames",
            "Olimpíadas" to "OLIMPÍADAS ACADÉMICAS",
            "Ranking" to "Classificação",
            "Ambiente de" to "RESGATAR AMBIENTE",
            "Ambiente Social" to "Acompanhe as novidades",
            "Início" to "Bem-vindo!",
        )
        for ((menu, heading) in headings) {
            rule.openFromMenu(menu)
            rule.waitForText(heading, substring = true)
        }
    }

    @Test
    fun theExploreSheetOpensAScreenAndBackReturnsHome() {
        rule.waitForText("Bem-vindo!")
        rule.tapButton("Explorar o portal")
        rule.waitForText("Todos os recursos num só lugar.")
        rule.onNodeWithText("Ranking").performClickSafely()
        rule.waitForText("Classificação")
        // A system back press from a screen opened through the sheet must return to home.
        Espresso.pressBack()
        rule.waitForText("Bem-vindo!")
    }
}
