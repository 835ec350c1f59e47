package com.example.ambientedeexamesapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portalstub.PortalState

@RunWith(RobolectricTestRunner::class)
class SocialUsageRefreshTest {
    private lateinit var portal: PortalState

    @Before
    fun portal() {
        portal = TestPortal.reset()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun rankingLoads() = portal.requestLog.count { it == "GET /api/engagement/rankings" }

    @Test
    fun socialLinksStartTheirIntentOrShowTheFallback() {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Ambiente Social")
        rule.waitForText("Aceder ao nosso canal").performClickSafely()
        // Robolectric records the started intent instead of opening anything, so the first link's
        // intent can be read back.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(WHATSAPP_CHANNEL_URL), started.data)

        // With this on, starting an activity that nothing resolves throws, which must bring up the
        // fallback message for the next link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        rule.onNodeWithText("Aceder à nossa página institucional no Facebook").performClickSafely()
        rule.waitForText("Não foi possível abrir este canal. Instale um navegador e tente novamente.")
    }

    @Test
    fun preExamsShowsItsNoticeUntilDismissed() {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Pré-Exames")
        rule.waitForText("As datas e os detalhes serão publicados na área Editais.")
        rule.onNodeWithText("Pré-Exames em breve").assertExists()
        rule.tapButton("OK")
        rule.onNodeWithText("Pré-Exames em breve").assertDoesNotExist()
        rule.onNodeWithText("Pré-Exames ao CBMTE").assertExists()
    }

    @Test
    fun usageIsReportedWithTheCurrentScreenAndRestartsAfterTheServerEndsIt() {
        rule.waitForText("Bem-vindo!")
        rule.waitUntil(10_000) { portal.usage.isNotEmpty() }
        val first = portal.usage.values.single()
        rule.openFromMenu("Ranking")
        // Beats carry the current screen name, so moving to the ranking must show in later beats
        // of the same session.
        rule.waitUntil(10_000) { first.beats.any { it.getString("screen") == "ranking" } }
        rule.openFromMenu("Opções da conta")
        rule.waitUntil(10_000) { first.beats.any { it.getString("screen") == "login" } }
        rule.onNodeWithText("X").performClickSafely()

        first.ended = true
        rule.openFromMenu("Início")
        rule.advanceUntil { portal.usage.size == 2 }

        val second = portal.usage.values.last()
        // Moving to CREATED stops the activity. The app must then end the session with a final
        // beat flagged as ended.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.waitUntil(10_000) { second.ended }
        assertTrue(second.beats.last().getBoolean("ended"))
    }

    @Test
    fun pagesRefreshEvery30SecondsButNotWhileADialogIsOpen() {
        rule.waitForText("Bem-vindo!")
        rule.openFromMenu("Ranking")
        rule.waitForText("Classificação")
        rule.waitUntil(10_000) { rankingLoads() == 1 }
        // Lets up to 40 seconds pass, enough for one 30-second refresh.
        rule.advanceUntil(maxSeconds = 40) { rankingLoads() == 2 }
        // The refresh has finished once the loading bar is gone.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }

        rule.openFromMenu("Opções da conta")
        rule.waitForText("Bem-vindo de volta")
        // Forty one-second steps pass more than one refresh period while the dialog is open, and
        // short real sleeps let background work run; no new load may happen.
        repeat(40) {
            rule.mainClock.advanceTimeBy(1_000)
            Thread.sleep(20)
        }
        rule.waitForIdle()
        assertEquals(2, rankingLoads())

        rule.onNodeWithText("X").performClickSafely()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Bem-vindo de volta")).fetchSemanticsNodes().isEmpty() }
        rule.advanceUntil(maxSeconds = 40) { rankingLoads() == 3 }
    }
}
