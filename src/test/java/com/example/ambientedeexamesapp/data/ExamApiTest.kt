package com.example.ambientedeexamesapp.data

import com.example.ambientedeexamesapp.TestPortal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// ExamApi's parsing and error mapping, against the portal API stand-in.
@RunWith(RobolectricTestRunner::class)
class ExamApiTest {
    @Before
    fun portal() {
        TestPortal.reset()
    }

    private fun login() = runBlocking { ExamApi.login("ana@exemplo.co.mz", "Exames#2024") }

    @Test
    fun catalogueAndContentItemsAreRead() = runBlocking {
        assertEquals(
            listOf(ApiOption("esc-josina", "Escola Secundária Josina Machel"), ApiOption("esc-polana", "Escola Secundária da Polana")),
            ExamApi.institutions("secundario")
        )
        // Years are distinct and newest first.
        assertEquals(listOf("2024", "2023", "2022"), ExamApi.years("exames", "secundario", "esc-josina", "josina-12", "matematica"))
        val items = ExamApi.content("exames", "secundario", "esc-josina", "josina-12", "matematica")
        // The 2024 document has no file in the seed, so it carries no file URL.
        val unpublished = items.single { it.year == "2024" }
        assertNull(unpublished.fileUrl)
        val published = items.single { it.year == "2023" }
        assertEquals("12.ª Classe", published.className)
        // The relative /uploads path is turned into the portal's PDF download URL.
        assertEquals(
            "${TestPortal.server.origin}/api/files/pdf?path=%2Fuploads%2Fexames%2Fexame-matematica-2023.pdf",
            ExamApi.pdfUrl(published.fileUrl!!)
        )
        val test = ExamApi.content("testes-online", "secundario", subjectId = "fisica").single { it.testNumber == "1" }
        assertEquals(3, test.questionCount)
        assertTrue(test.hasAnswerKey && test.questions!!.contains("Newton"))
    }

    @Test
    fun walletAdmissionAndDashboardAreRead() = runBlocking {
        val session = login()
        val wallet = ExamApi.wallet(session.email)
        // On the first read of a new day the wallet holds the one free life granted at once.
        assertEquals(1, wallet.lives)
        assertEquals(6, wallet.rewardedVideosRemaining)
        // The next free life falls one hour after that first read, less the seconds the test has
        // taken.
        assertTrue(wallet.secondsUntilNextFreeLife in 3_590..3_600)
        // One rewarded video adds three lives.
        assertEquals(3, ExamApi.claimRewardedVideo(session.email, "ad-1", session.token).lives - wallet.lives)

        val admission = ExamApi.openExam("to-mat-1", session.email, session.name, "req-1", false, session.token)
        // The seeded test lasts 20 minutes.
        assertEquals(20 * 60_000L, admission.expiresAt - admission.startedAt)
        assertEquals("official", admission.mode)
        // Opening spends two lives: 1 + 3 - 2 = 2.
        assertEquals(2, admission.wallet.lives)

        val result = ExamApi.submitTest("to-mat-1", session.email, session.name, listOf("B", "C", "", "D"), 60, admission.mode, admission.id, session.token)
        // Three of four answers are right, giving 75% and 30 points at 10 per answer, with one
        // left blank.
        assertEquals(listOf(3, 4, 75, 30, 1), listOf(result.score, result.total, result.percentage, result.points, result.unanswered))
        // The correction stays locked until a life is spent to unlock it.
        assertTrue(result.correctionLocked && result.attemptId.isNotBlank())

        val dashboard = ExamApi.studentDashboard(session, "daily", "all")
        assertEquals(1, dashboard.summary.attempts)
        assertEquals(75.0, dashboard.summary.accuracy!!, 0.0)
        assertEquals(result.attemptId, dashboard.history.single().id)
        // Categories always come in this fixed order, even those with no attempts.
        assertEquals(listOf("pre-exames", "testes-online", "olympiads"), dashboard.categories.map { it.id })
    }

    @Test
    fun anHttpErrorCarriesTheServerMessageWhereItMayBeShown() = runBlocking {
        val session = login()
        val refused = runCatching {
            ExamApi.submitTest("to-mat-1", session.email, session.name, emptyList(), 1, "official", "unknown", session.token)
        }.exceptionOrNull() as ApiHttpException
        assertEquals(403, refused.status)
        assertEquals("Acesso à prova inválido.", refused.message)
        val noLives = runCatching {
            // After a fresh login the wallet holds one life and a test costs two, so opening fails
            // with 409.
            ExamApi.openExam("to-mat-1", session.email, session.name, "req-2", false, session.token)
        }.exceptionOrNull() as ApiHttpException
        assertEquals(409, noLives.status)
        // For a 409 the server's Portuguese text is the one shown.
        assertEquals("Saldo insuficiente de vidas. Precisa de 2 vidas.", noLives.userErrorMessage())
    }
}
