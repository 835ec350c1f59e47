/*
 * Checks the data layer's pure rules with hand-made inputs and no network: how error text becomes
 * a message a student may see, when an account request falls back from the direct address to the
 * portal, how the ranking snapshot merges subjects and filters rows, which PDF links are
 * rewritten, how usage packets are resent, and how registration data and pending purchases are
 * encoded. The fallback and ranking helpers take their transport and loaders as lambdas, so each
 * test swaps in a fake that succeeds or fails on demand.
 */
package com.example.ambientedeexamesapp.data

import com.example.ambientedeexamesapp.UsagePackets
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    @Test
    fun userFacingMessagesHideTechnicalText() {
        // Surrounding spaces are trimmed and the Portuguese text is kept.
        assertEquals("Código inválido.", safeDisplayMessage("  Código inválido.  "))
        // Text that mentions an API path is replaced by the default message.
        assertEquals(DEFAULT_USER_ERROR, safeDisplayMessage("Erro em api/v1"))
        // An identifier with an underscore also counts as technical text.
        assertEquals(DEFAULT_USER_ERROR, safeDisplayMessage("user_id inválido"))
        // A 601-character text is too long to show, so the given fallback "x" is used instead.
        assertEquals("x", safeDisplayMessage("a".repeat(601), "x"))
        // Server text shows only for some statuses and only when it reads as Portuguese.
        assertEquals("Código inválido.", friendlyHttpMessage(400, "Código inválido."))
        // On a 400, English server text gives way to the generic advice to check the data.
        assertEquals("Confira os dados informados e tente novamente.", friendlyHttpMessage(400, "Not allowed"))
        // A 404 always gets its own fixed text, even when the server's text is Portuguese.
        assertEquals(
            "Esta informação não está disponível neste momento. Tente novamente mais tarde.",
            friendlyHttpMessage(404, "Código inválido.")
        )
        // A 500 never shows server text; the caller's fallback "f" is used.
        assertEquals("f", friendlyHttpMessage(500, "Código inválido.", "f"))
        // The chain decides the message for wrapped network failures.
        assertEquals(CONNECTION_USER_ERROR, IOException("x", UnknownHostException("h")).userErrorMessage())
        assertEquals(
            "A ligação demorou mais do que o esperado. Tente novamente.",
            userErrorMessage(SocketTimeoutException(), "f")
        )
        // A UserFacingException's own message passes through unchanged.
        assertEquals("Sessão expirada.", UserFacingException("Sessão expirada.").userErrorMessage())
        // A null receiver still gives the fallback.
        assertEquals("f", (null as Throwable?).userErrorMessage("f"))
        // A cancellation anywhere in the chain is rethrown, not turned into a message.
        val cancelled = runCatching { IOException(java.util.concurrent.CancellationException()).userErrorMessage() }
        assertTrue(cancelled.exceptionOrNull() is java.util.concurrent.CancellationException)
    }

    @Test
    fun accountRequestFallsBackOnlyWhereTheRulesSay() = runBlocking {
        // Records every URL the fake transport is asked for, in order.
        val calls = mutableListOf<String>()
        // Builds a transport that fails only for "direct": with an ApiHttpException of the given
        // status, or with a plain IOException when the status is null; "portal" always answers.
        fun failing(status: Int?): suspend (String) -> String = { url ->
            calls += url
            if (url == "direct") throw status?.let { ApiHttpException(it, "/p", "m") } ?: IOException("down")
            "portal answered"
        }
        // A GET that fails with no status, a GET 503 and a POST 405 are all retried on the portal.
        assertEquals("portal answered", studentAccountRequest("direct", "portal", "GET", failing(null)))
        assertEquals("portal answered", studentAccountRequest("direct", "portal", "GET", failing(503)))
        assertEquals("portal answered", studentAccountRequest("direct", "portal", "POST", failing(405)))
        calls.clear()
        // A definitive GET status, and any POST failure but 404/405, is final.
        for ((method, status) in listOf("GET" to 401, "POST" to 503, "POST" to null)) {
            // GET 401, POST 503 and a POST network failure must each end in an IOException without
            // a retry.
            val error = runCatching { studentAccountRequest("direct", "portal", method, failing(status)) }
            assertTrue(error.exceptionOrNull() is IOException)
        }
        // One entry per case, all "direct", shows the portal was never tried in these three cases.
        assertEquals(listOf("direct", "direct", "direct"), calls)
        // The portal's failure carries the first one.
        val both = runCatching {
            // Both addresses fail with their own URL as the message, so the thrown error shows
            // which attempt it came from.
            studentAccountRequest("direct", "portal", "GET") { throw IOException(it) }
        }.exceptionOrNull()!!
        // The portal's error is thrown and the direct one rides along as its only suppressed
        // exception.
        assertEquals("portal", both.message)
        assertEquals("direct", both.suppressed.single().message)
        // A base ending in /api/ and a path starting with /api/ are joined without doubling the
        // segment.
        assertEquals("https://api.example/api/auth/x", studentAccountApiUrl("https://api.example/api/", "/api/auth/x"))
    }

    @Test
    fun rankingSnapshotMergesSubjectsAndFilters() = runBlocking {
        val rows = listOf(
            RankingItem(1, "Ana", 90, 90, "Matemática"),
            RankingItem(2, "Rui", 70, 70, "Física"),
            RankingItem(3, "Eva", 60, 60, "Geral")
        )
        // The catalogue gives "matematica" and an option with a blank id.
        val snapshot = loadRankingSnapshot(
            loadSubjects = { listOf(ApiOption("mat", "matematica"), ApiOption("", "Blank")) },
            loadRows = { rows }
        )
        // The blank-id option is dropped, the row subject Matemática adds no second entry next to
        // "matematica", Física comes from the rows, and Geral is left out.
        assertEquals(listOf("Física", "matematica"), snapshot.subjects.map { it.name })
        assertEquals(rows, snapshot.rows)
        assertNull(snapshot.error)
        // A failed catalogue is reported only when the rows give no subject.
        val failed = loadRankingSnapshot({ throw IOException("catalogue") }, { emptyList() })
        assertEquals("catalogue", failed.error?.message)
        // A 404 from the rows loader maps to the "not yet available" text rather than a generic
        // error.
        val rowsFailed = loadRankingSnapshot({ emptyList() }, { throw ApiHttpException(404, "/r", "") })
        assertEquals(
            "A classificação ainda não está disponível. Tente novamente mais tarde.",
            rankingLoadMessage(rowsFailed.error!!)
        )
        // The edition period with no subject keeps every row.
        assertEquals(rows, rankingRowsForSubject(rows, "edition", null))
        // The week period with no subject chosen gives no rows.
        assertEquals(emptyList<RankingItem>(), rankingRowsForSubject(rows, "week", null))
        // "MATEMÁTICA" picks Ana's "Matemática" row, so the match ignores case.
        assertEquals(listOf(rows[0]), rankingRowsForSubject(rows, "week", ApiOption("x", "MATEMÁTICA")))
        // A 502 allows a direct read of the ranking; a 401 does not.
        assertTrue(canTryDirectRankingRead(ApiHttpException(502, "/r", "")))
        assertTrue(!canTryDirectRankingRead(ApiHttpException(401, "/r", "")))
        assertEquals("https://h/api/rank?x=1", rankingApiUrl("https://h/api", "/api/rank?x=1"))
    }

    @Test
    fun pdfDownloadsOfOwnUploadsGoThroughThePortal() {
        val portal = "https://portal.example"
        // A PDF under /uploads on the API host is sent through the portal's /api/files/pdf with
        // the path as a query; the %20 is decoded and re-encoded as "+".
        assertEquals(
            "https://portal.example/api/files/pdf?path=%2Fuploads%2Fexames%2Fa+b.pdf",
            pdfDownloadUrl("https://api.portal.example/uploads/exames/a b.pdf".replace(" ", "%20"), "https://api.portal.example", portal)
        )
        // Another host, a query string, a path outside /uploads and a non-PDF name each come back
        // unchanged.
        for (url in listOf(
            "https://other.example/uploads/a.pdf",
            "https://portal.example/uploads/a.pdf?x=1",
            "https://portal.example/files/a.pdf",
            "https://portal.example/uploads/a.png"
        )) assertEquals(url, pdfDownloadUrl(url, "https://api.portal.example", portal))
    }

    @Test
    fun usagePacketsResendUntilAcknowledged() {
        // The session starts at 1,000 ms.
        val packets = UsagePackets(startedAt = 1_000)
        val first = packets.prepare(now = 1_500, screen = "home")
        // Until it is acknowledged, prepare hands back the same packet object, even for a new
        // screen and an end flag, so it is resent as it was.
        assertSame(first, packets.prepare(now = 9_000, screen = "ranking", ended = true))
        packets.acknowledge(first)
        // After the acknowledgement a clock reading of 500, earlier than 1,000 and 1,500, gives an
        // elapsed time of 0 rather than a negative span.
        val second = packets.prepare(now = 500, screen = "ranking")
        assertEquals(2, second.sequence)
        assertEquals(0L, second.elapsedMs)
        // Preparing the second packet leaves the first one's sequence at 1.
        assertEquals(1, first.sequence)
    }

    @Test
    fun registrationPayloadAndPendingPurchaseEncoding() {
        // The +258 prefix and spaces are dropped, leaving nine digits.
        assertEquals("841234567", registrationPhone("+258 84 123 4567"))
        // With only ten digits the leading 258 is kept, and the first nine digits are taken.
        assertEquals("258841234", registrationPhone("2588412345"))
        val payload = StudentRegistrationData(" Ana ", "Ana@X.co ", "84 123 4567", " pw ", province = "Gaza").payload()
        // Name and email are trimmed and the email is lowercased, the contact is reduced to
        // digits, the password keeps its spaces, and the province is sent as "location".
        assertEquals(mapOf("name" to "Ana", "email" to "ana@x.co", "contact" to "841234567", "password" to " pw ", "location" to "Gaza"), payload)
        val purchase = PendingLivesPurchase("123", "456")
        assertEquals(purchase, parsePendingLivesPurchase(encodePendingLivesPurchase(purchase)))
        // A purchase without its second id keeps null through the round trip.
        assertEquals(PendingLivesPurchase("123", null), parsePendingLivesPurchase(encodePendingLivesPurchase(PendingLivesPurchase("123"))))
        // From four fields the first and last are used.
        assertEquals(PendingLivesPurchase("1", "4"), parsePendingLivesPurchase("1|2|3|4"))
        // A non-numeric first field or exactly three fields gives null.
        assertNull(parsePendingLivesPurchase("abc|1"))
        assertNull(parsePendingLivesPurchase("1|2|3"))
    }
}
