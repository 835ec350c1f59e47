package com.example.ambientedeexamesapp

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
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
class ContentBrowserTest {
    private lateinit var portal: PortalState

    @Before
    fun portal() {
        portal = TestPortal.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Opens Exames and picks a unit, class, subject and year.
    private fun browseExams(unit: String, path: String, subject: String, year: String) {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Exames")
        rule.choose("Selecionar a unidade", unit)
        rule.choose("Selecionar a classe/curso", path)
        rule.choose("Selecionar a disciplina", subject)
        rule.choose("Selecionar o ano", year)
    }

    /**
     * Polls for up to 20 seconds for a node described by the title plus page number, such as
     * "Exame de Matemática 1.ª época, página 1", which the test takes as the rendered page.
     */
    private fun waitForPage(title: String, page: Int) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("$title, página $page")).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun examsBrowserListsDocumentsAndTheViewerShowsTheirPages() {
        browseExams("Escola Secundária Josina Machel", "12.ª Classe", "Matemática", "2024")
        // In 2024 the only entry is unpublished, so the notice shows instead of a document.
        rule.waitForText("Documento ainda não publicado.")

        rule.onNodeWithText("Ano").performClickSafely()
        rule.choose("Selecionar o ano", "2023")
        rule.waitForText("Exame de Matemática 1.ª época")
        rule.onNodeWithText("Exame de Matemática (por publicar)").assertDoesNotExist()
        rule.tapButton("Abrir documento")
        waitForPage("Exame de Matemática 1.ª época", 1)
        // The viewer must have fetched the file from the portal's PDF endpoint.
        assertTrue(portal.requestLog.any { it.startsWith("GET /api/files/pdf") })
    }

    @Test
    fun clearingAChoiceClearsWhatDependsOnItAndPullRefreshKeepsTheSelection() {
        browseExams("Escola Secundária Josina Machel", "12.ª Classe", "Física", "2023")
        rule.waitForText("Exame de Física")

        // Records how many requests exist now, so the wait below only sees requests the refresh
        // gesture causes.
        val calls = portal.requestLog.size
        // Starting at centerY / 2, a quarter of the height, and ending at the bottom edge makes
        // the pull-down gesture.
        rule.onRoot().performTouchInput { swipeDown(startY = centerY / 2, endY = bottom) }
        rule.waitUntil(10_000) { portal.requestLog.drop(calls).any { it == "GET /api/exames" } }
        rule.waitForText("Exame de Física")
        rule.onNodeWithText("Escola Secundária Josina Machel").assertExists()

        // Reopening the unit picker must drop the class field and the exam list, since both depend
        // on the unit.
        rule.onNodeWithText("Escola Secundária Josina Machel").performClickSafely()
        rule.waitForText("Selecionar a unidade")
        rule.onNodeWithText("Exame de Física").assertDoesNotExist()
        rule.onNodeWithText("Classe / Curso").assertDoesNotExist()
    }

    @Test
    fun matricesAndNoticesListTheirDocuments() {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Matrizes")
        rule.choose("Nome / ID da matriz", "Matriz da 12.ª Classe")
        rule.choose("Selecionar o ano", "2024")
        rule.waitForText("Matriz de Matemática 12.ª")

        rule.openFromMenu("Editais")
        rule.choose("Selecionar a unidade", "Escola Secundária Josina Machel")
        rule.choose("Selecionar o ano", "2023")
        rule.waitForText("Edital de exames ordinários")
        rule.onNodeWithText("Edital de exames extraordinários").assertDoesNotExist()
    }

    @Test
    fun emptyMatricesShowTheirNotice() {
        val seed = PortalState.loadSeed()
        val documents = seed.getJSONArray("documents")
        // Walks backwards so a removal never shifts indices still to be visited.
        for (index in documents.length() - 1 downTo 0) {
            if (documents.getJSONObject(index).getString("module") == "matrizes") documents.remove(index)
        }
        // Reseeds while the home screen is already up; the test relies on the matrices being
        // fetched when the menu entry opens them.
        TestPortal.reset(seed)
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Matrizes")
        rule.waitForText("Ainda não existem matrizes publicadas.")
    }

    @Test
    fun aFailedDownloadShowsTheViewerErrorAndRetries() {
        browseExams("Escola Secundária da Polana", "12.ª Classe", "Física", "2021")
        rule.tapButton("Abrir documento")
        rule.waitForText("Não foi possível abrir o PDF")
        // The error text stays the same after a retry, so a new download request is the only proof
        // that the retry happened.
        val downloads = portal.requestLog.count { it.startsWith("GET /api/files/pdf") }
        rule.tapButton("Tentar novamente")
        rule.waitUntil(10_000) { portal.requestLog.count { it.startsWith("GET /api/files/pdf") } > downloads }
        rule.waitForText("Não foi possível abrir o PDF")
    }

    @Test
    fun aFailedLoadShowsTheErrorPopupAndClearsTheLoadingRow() {
        rule.waitForText("Bem-vindo!")
        // Set after the home screen has loaded, so only the next load goes to this local origin,
        // where the test expects the connection to fail.
        System.setProperty("ambientedeexames.origin", "http://127.0.0.1:9")
        rule.openFromMenu("Exames")
        rule.waitForText("Não foi possível ligar", substring = true)
        // The loading row must not stay behind the error popup.
        rule.onNodeWithText("A carregar…").assertDoesNotExist()
    }
}
