/*
 * Wraps the exam portal's JSON HTTP API in suspend functions covering login, registration,
 * password reset, academic catalogues, online tests, olympiads, wallet, rewarded videos, rankings,
 * prizes and usage heartbeats. Each call builds a query string or JSON body and goes through
 * request, which moves to the IO dispatcher and runs performRequest. The JSONObject or JSONArray
 * that comes back is mapped into the app's model types, mostly with lenient opt readers that fall
 * back to defaults. Account calls go through accountRequest, which hands studentAccountRequest
 * both a direct-host URL and the default URL. Ranking reads can retry on the direct host, and the
 * base URLs are read afresh from a system property on every access.
 */
package com.example.ambientedeexamesapp.data

import android.util.Log
import com.example.ambientedeexamesapp.RewardedAdClaimResult
import com.example.ambientedeexamesapp.UsagePacket
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.UUID
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton with no fields of its own: every base URL is a getter, so a change to the origin
 * property is seen by the next call without any restart.
 */
object ExamApi {
    // The system property "ambientedeexames.origin" (e.g. http://127.0.0.1:8765) points every base
    // at another server, such as the stubs/api stand-in; without it the portal's hosts are used.
    private val origin: String? get() = System.getProperty("ambientedeexames.origin")
    /**
     * The general API base always ends in "/api", and absoluteUrl and siteBase both depend on that
     * suffix.
     */
    private val base get() = (origin ?: "https://portal.example") + "/api"
    /**
     * Files under "uploads/" are served from this host, which has no "/api" suffix.
     */
    private val filesBase get() = origin ?: "https://api.portal.example"

    // API host used for account calls and as the direct ranking fallback.
    private val directApiBase get() = (origin ?: "https://api.portal.example") + "/api"
    /**
     * Tag shared by the debug log of content fetches and the warning logged on the ranking
     * fallback.
     */
    private const val LOG_TAG = "ExamApi"

    /**
     * Asks for merit codes in a category for the signed-in student. The "codes" array and
     * "message" are required, so getJSONArray and getString throw when either is missing; each
     * code's description is optional and falls back to optString's default.
     */
    internal suspend fun obtainMeritCode(student: StudentSession, category: String): MeritCodeBatch {
        val body = JSONObject().put("category", category)
        // An account call, so the request can be sent to the direct host or the default URL, and
        // it carries the student's bearer token.
        val data = accountRequest("/api/premios/code", "POST", body.toString(), student.token) as JSONObject
        val codes = data.getJSONArray("codes")
        val message = data.getString("message")
        val items = (0 until codes.length()).map { index ->
            val code = codes.getJSONObject(index)
            MeritCodeItem(code.getString("code"), code.getString("name"), code.optString("description"))
        }
        return MeritCodeBatch(message, items)
    }

    /**
     * Redeems a merit code and returns the server's state and message, plus the prize when the
     * response includes one.
     */
    internal suspend fun redeemMeritCode(
        student: StudentSession,
        category: String,
        code: String,
        provider: String?,
        phone: String?
    ): MeritCodeStatus {
        // The code is trimmed before sending, so pasted text such as " AB12 " is sent as "AB12".
        val body = JSONObject().put("category", category).put("code", code.trim())
        // Provider and phone are added only when non-null, so a redemption that needs no payout
        // destination omits both keys.
        if (provider != null) body.put("provider", provider)
        if (phone != null) body.put("phone", phone)
        val data = accountRequest("/api/premios/redeem", "POST", body.toString(), student.token) as JSONObject
        // A missing or non-object "prize" yields a null prize; when it is present, its id, name
        // and amount are all required.
        val prize = data.optJSONObject("prize")?.let {
            MeritCodePrize(it.getString("id"), it.getString("name"), it.getDouble("amount"))
        }
        return MeritCodeStatus(data.getString("state"), data.getString("message"), prize)
    }

    /**
     * Opens a usage-audit session and returns the session token together with the URL that later
     * heartbeats must use.
     */
    internal suspend fun startAppUsage(
        installationId: String,
        clientSessionId: String,
        screen: String,
        sdkVersion: Int,
        token: String?
    ): AppUsageConnection {
        val path = "/api/audit/usage/start"
        val body = JSONObject()
            .put("installationId", installationId)
            .put("clientSessionId", clientSessionId)
            .put("screen", screen)
            .put("sdkVersion", sdkVersion)
            .put("appVersion", "1.0")
        // The block runs with whichever URL studentAccountRequest chooses, and the heartbeat URL
        // is derived from that same URL. Heartbeats therefore reach the host on which the start
        // succeeded.
        return studentAccountRequest(studentAccountApiUrl(directApiBase, path), absoluteUrl(path), "POST") { url ->
            val data = request(path, "POST", body.toString(), url, token = token) as JSONObject
            AppUsageConnection(
                sessionToken = data.getString("sessionToken"),
                heartbeatUrl = url.removeSuffix("/start") + "/heartbeat"
            )
        }
    }

    /**
     * Sends one usage packet for a session opened by startAppUsage, so startAppUsage must have
     * succeeded first to supply the token and URL.
     */
    internal suspend fun reportAppUsage(
        installationId: String,
        connection: AppUsageConnection,
        packet: UsagePacket
    ) {
        val path = "/api/audit/usage/heartbeat"
        val body = JSONObject()
            .put("installationId", installationId)
            .put("sessionToken", connection.sessionToken)
            .put("sequence", packet.sequence)
            .put("elapsedMs", packet.elapsedMs)
            .put("screen", packet.screen)
            .put("ended", packet.ended)
        // Uses the stored heartbeat URL instead of resolving the path, with the shorter quickRead
        // timeouts. Under quickRead an empty response body counts as invalid, so the server must
        // answer with JSON.
        request(path, "POST", body.toString(), connection.heartbeatUrl, quickRead = true)
    }

    /**
     * The same settings object holds both introductions, and the flag picks the olympiad text or
     * the online-test text.
     */
    suspend fun portalIntroduction(olympiad: Boolean): String =
        (getJson("/api/portal-settings") as JSONObject)
            .getString(if (olympiad) "olympiadIntroduction" else "onlineTestIntroduction")

    /**
     * Resolves the path to an absolute URL first, then lets pdfDownloadUrl decide the download
     * form from the files and site bases.
     */
    fun pdfUrl(path: String): String = pdfDownloadUrl(absoluteUrl(path), filesBase, siteBase)

    /**
     * Resolves a server path to a full URL. A full http(s) URL is returned unchanged.
     * "/uploads/a.pdf" becomes filesBase + "/uploads/a.pdf". "/api/academic/years" becomes base +
     * "/academic/years", so "api" appears only once. Any other path, such as "guide.html", is
     * joined to siteBase.
     */
    fun absoluteUrl(path: String): String = when {
        path.startsWith("http://") || path.startsWith("https://") -> path
        path.trimStart('/').startsWith("uploads/") ->
            "$filesBase/${path.trimStart('/')}"
        // Because base is always built ending in "/api", this branch applies to every path that
        // starts with "api/".
        path.trimStart('/').startsWith("api/") && base.endsWith("/api") ->
            "$base/${path.trimStart('/').removePrefix("api/")}"
        else -> "$siteBase/${path.trimStart('/')}"
    }

    /**
     * The catalogue lookups (institutions, paths, subjects) all share options, which keeps only
     * the id and name of each object element.
     */
    suspend fun institutions(level: String) =
        options("/api/academic/institutions?nivel=${level.enc()}")

    suspend fun paths(institutionId: String) =
        options("/api/academic/paths?institutionId=${institutionId.enc()}")

    suspend fun subjects(pathId: String, level: String) =
        options("/api/academic/subjects?pathId=${pathId.enc()}&nivel=${level.enc()}")

    /**
     * Lists the years on offer for a module and filter set; blank entries in the returned array
     * are dropped.
     */
    suspend fun years(
        module: String,
        level: String,
        institutionId: String = "",
        pathId: String = "",
        subjectId: String = ""
    ): List<String> {
        // Unlike content, empty filters are still sent, as in "institutionId=&pathId=", so the
        // server always receives all five keys.
        val q = listOf(
            "module" to module,
            "nivel" to level,
            "institutionId" to institutionId,
            "pathId" to pathId,
            "subjectId" to subjectId
        ).joinToString("&") { "${it.first}=${it.second.enc()}" }
        return getJson("/api/academic/years?$q").asArray().strings()
    }

    /**
     * Fetches a module's content list, with the module name placed in the path rather than in the
     * query.
     */
    suspend fun content(
        module: String,
        level: String,
        institutionId: String = "",
        pathId: String = "",
        subjectId: String = "",
        year: String = "",
        pageSize: Int = 100
    ): List<ContentItem> {
        // Blank filters are left out entirely. For example, level "x" with only the default
        // pageSize gives "nivel=x&pageSize=100".
        val q = listOf(
            "nivel" to level,
            "institutionId" to institutionId,
            "pathId" to pathId,
            "subjectId" to subjectId,
            "year" to year,
            "pageSize" to pageSize.toString()
        ).filter { it.second.isNotBlank() }.joinToString("&") { "${it.first}=${it.second.enc()}" }
        Log.d(LOG_TAG, "A buscar conteúdo: ${absoluteUrl("/api/$module?$q")}")
        // Accepts a bare array or an object wrapping a "data" array. Any other shape, or an object
        // without "data", yields an empty list rather than an error.
        val data = when (val response = getJson("/api/$module?$q")) {
            is JSONArray -> response
            is JSONObject -> response.optJSONArray("data") ?: JSONArray()
            else -> JSONArray()
        }
        // Elements that are not objects are skipped, so the item count can be lower than the array
        // length.
        return (0 until data.length()).mapNotNull { index ->
            data.optJSONObject(index)?.toContentItem()
        }.also { items ->
            Log.d(LOG_TAG, "Conteúdo recebido para $module: ${items.size} item(ns)")
        }
    }

    /**
     * Password login that accepts only student accounts using the mobile password method and
     * needing no one-time code.
     */
    suspend fun login(username: String, password: String): StudentSession {
        val body = JSONObject().put("username", username).put("password", password)
        val data = accountRequest("/api/auth/mobile/login", "POST", body.toString()) as JSONObject
        val user = data.optJSONObject("user")
            ?: throw IOException("Não foi possível entrar. Tente novamente.")
        // Because otpRequired defaults to true, a response that omits the flag is refused just
        // like one that asks for a code.
        if (
            user.optString("role") != "student" ||
            data.optString("authenticationMethod") != "mobile_password" ||
            data.optBoolean("otpRequired", true)
        ) {
            // A student who fails the method or code checks gets the generic retry message; any
            // other role is told to use a student account.
            throw UserFacingException(
                if (user.optString("role") == "student") "Não foi possível entrar. Tente novamente."
                else "Use uma conta de estudante para continuar."
            )
        }
        // Email and token are required and throw if missing, while name and username fall back to
        // optString's default.
        return StudentSession(
            email = user.getString("email"),
            name = user.optString("name"),
            username = user.optString("username"),
            token = data.getString("token")
        )
    }

    /**
     * Starts a password reset and returns the challenge that confirmPasswordReset needs. Expiry
     * defaults to 300 seconds when the server omits it.
     */
    suspend fun requestPasswordReset(email: String): EmailChallenge {
        val body = JSONObject().put("email", email.trim())
        val data = accountRequest("/api/auth/password-reset/request", "POST", body.toString()) as JSONObject
        return EmailChallenge(
            id = data.getString("challengeId"),
            message = data.getString("message"),
            expiresInSeconds = data.optInt("expiresInSeconds", 300)
        )
    }

    /**
     * Completes the reset using the challenge id returned by requestPasswordReset and the emailed
     * code; returns the server's message.
     */
    suspend fun confirmPasswordReset(challengeId: String, code: String, password: String): String {
        val body = JSONObject()
            .put("challengeId", challengeId)
            .put("code", code)
            .put("password", password)
        return (accountRequest("/api/auth/password-reset/confirm", "POST", body.toString()) as JSONObject)
            .getString("message")
    }

    /**
     * A GET sent as an account call with the token. Its "engagement" path also makes
     * performRequest add the no-cache handling.
     */
    suspend fun studentDashboard(student: StudentSession, period: String, category: String): StudentDashboard =
        (accountRequest(
            "/api/engagement/profile?period=${period.enc()}&category=${category.enc()}",
            "GET",
            null,
            token = student.token
        ) as JSONObject).toStudentDashboard()

    /**
     * First step of sign-up: sends the registration payload and expects a registration challenge
     * for which the code email has been sent.
     */
    internal suspend fun registerStudent(data: StudentRegistrationData): EmailChallenge {
        val body = JSONObject(data.payload())
        val requested = registrationRequest("/api/auth/register-student/request", body)
        // All three checks must pass; a missing flag reads as false, so the call fails unless the
        // server says explicitly that the email went out.
        if (
            requested.optString("verificationPurpose") != "registration" ||
            !requested.optBoolean("otpRequired") ||
            !requested.optBoolean("emailSent")
        ) {
            throw UserFacingException("Não foi possível enviar o código de confirmação. Tente novamente.")
        }
        // expiresInSeconds is required here, unlike in requestPasswordReset; the resend delay
        // defaults to 60 seconds.
        return EmailChallenge(
            id = requested.getString("challengeId"),
            message = requested.getString("message"),
            expiresInSeconds = requested.getInt("expiresInSeconds"),
            resendAfterSeconds = requested.optInt("resendAfterSeconds", 60)
        )
    }

    /**
     * Second step of sign-up: sends the full registration payload again, plus the challenge id and
     * code, and returns the username that was created.
     */
    internal suspend fun confirmStudentRegistration(
        data: StudentRegistrationData,
        challengeId: String,
        code: String
    ): String {
        val body = JSONObject(data.payload())
            .put("challengeId", challengeId)
            .put("code", code)
        val confirmed = registrationRequest("/api/auth/register-student/confirm", body)
        // A missing emailVerified flag counts as false, so the account is confirmed only when the
        // server says so.
        if (!confirmed.optBoolean("emailVerified")) {
            throw UserFacingException("Não foi possível confirmar o email. Tente novamente.")
        }
        return confirmed.getJSONObject("user").getString("username")
    }

    /**
     * Runs a registration POST and turns a 404 or 405 into a "not available yet" message; every
     * other HTTP error is rethrown unchanged.
     */
    private suspend fun registrationRequest(path: String, body: JSONObject): JSONObject =
        try {
            accountRequest(path, "POST", body.toString()) as JSONObject
        } catch (error: ApiHttpException) {
            if (error.status == 404 || error.status == 405) {
                throw UserFacingException(
                    "A criação de conta ainda não está disponível. Tente novamente mais tarde.",
                    error
                )
            }
            throw error
        }

    /**
     * Reports whether the student has resolved an online test, with its points and score.
     */
    suspend fun testStatus(itemId: String, email: String): AttemptStatus {
        val data = getJson(
            "/api/testes-online/status?preExameId=${itemId.enc()}&email=${email.enc()}"
        ) as? JSONObject
            ?: return AttemptStatus(resolved = false, points = 0, score = 0, total = 0)
        // A missing "attempt" object leaves points, score and total at zero.
        val attempt = data.optJSONObject("attempt")
        return AttemptStatus(
            resolved = data.optBoolean("resolved"),
            points = attempt?.optInt("points") ?: 0,
            score = attempt?.optInt("score") ?: 0,
            total = attempt?.optInt("totalQuestions") ?: 0
        )
    }

    /**
     * Opens a timed exam attempt and returns the access window, mode, life cost and updated
     * wallet. The flag chooses both the route and the id key, "olympiadId" or "preExameId".
     */
    suspend fun openExam(
        itemId: String,
        email: String,
        name: String,
        requestId: String,
        olympiad: Boolean,
        token: String? = null
    ): ExamAdmission {
        val route = if (olympiad) "/api/olimpiadas/start" else "/api/testes-online/start"
        val body = JSONObject()
            .put(if (olympiad) "olympiadId" else "preExameId", itemId)
            .put("studentEmail", email)
            .put("studentName", name)
            .put("requestId", requestId)
        // postJson throws unless the response is a JSON object, and the "access" and "wallet"
        // objects that follow are both required.
        val data = postJson(route, body, token)
        val access = data.getJSONObject("access")
        val wallet = data.getJSONObject("wallet")
        // Parses an access timestamp as UTC with three-digit milliseconds and a literal trailing
        // Z, and returns epoch milliseconds; a value in any other form fails to parse.
        fun date(field: String) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(access.getString(field))?.time ?: throw IOException("Horário da prova inválido.")
        return ExamAdmission(
            id = access.getString("id"),
            startedAt = date("startedAt"),
            expiresAt = date("expiresAt"),
            mode = access.getString("mode"),
            lifeCost = access.optInt("lifeCost"),
            wallet = wallet.toStudentWallet()
        )
    }

    /**
     * Submits an online test's answers and maps the scored attempt, including any per-question
     * correction.
     */
    suspend fun submitTest(
        itemId: String,
        email: String,
        studentName: String,
        answers: List<String>,
        seconds: Int,
        mode: String?,
        accessId: String?,
        token: String? = null
    ): TestResult {
        // With Android's org.json, a put of a null value removes the key, so a null mode or
        // accessId is simply left out of the body.
        val body = JSONObject()
            .put("preExameId", itemId)
            .put("studentEmail", email)
            .put("studentName", studentName)
            .put("answers", JSONArray(answers))
            .put("durationSeconds", seconds)
            .put("mode", mode)
            .put("platform", "mobile")
            .put("accessId", accessId)
        val data = postJson("/api/testes-online/submit", body, token)
        // Reads the result from a nested "attempt" object when there is one, otherwise from the
        // top-level response.
        val attempt = data.optJSONObject("attempt") ?: data
        // The correction list is looked for on the attempt first and then at the top level; when
        // neither has it, the list is empty.
        val correctionArray = attempt.optJSONArray("correction")
            ?: data.optJSONArray("correction") ?: JSONArray()
        val correction = (0 until correctionArray.length()).mapNotNull { index ->
            correctionArray.optJSONObject(index)
        }.map {
            CorrectionItem(
                question = it.optInt("question"),
                answer = it.optString("answer"),
                correctAnswer = it.optString("correctAnswer"),
                correct = it.optBoolean("correct"),
                unanswered = it.optBoolean("unanswered")
            )
        }
        // When the server omits totalQuestions, the total falls back to the number of answers
        // sent; for example, 20 answers give a total of 20.
        return TestResult(
            attemptId = attempt.optString("id"),
            score = attempt.optInt("score"),
            total = attempt.optInt("totalQuestions", answers.size),
            percentage = attempt.optInt("percentage"),
            points = attempt.optInt("points"),
            errors = attempt.optInt("errors"),
            unanswered = attempt.optInt("unanswered"),
            position = if (attempt.has("position") && !attempt.isNull("position")) attempt.optInt("position") else null,
            official = attempt.optBoolean("official", true),
            training = attempt.optBoolean("training", false),
            resultAvailable = attempt.optBoolean("resultAvailable", true),
            availableAfter = attempt.optString("availableAfter").takeIf { it.isNotBlank() },
            correction = correction,
            correctionLocked = attempt.optBoolean("correctionLocked"),
            lifeCost = attempt.optInt("lifeCost")
        )
    }

    /**
     * A GET under "engagement", so performRequest adds a unique "_fresh" parameter and no-cache
     * headers.
     */
    suspend fun wallet(email: String): StudentWallet =
        (getJson("/api/engagement/wallet?email=${email.enc()}") as JSONObject).toStudentWallet()

    /**
     * Claims a rewarded video by ad token and returns the wallet in the response; any HTTP error
     * propagates.
     */
    suspend fun claimRewardedVideo(email: String, adToken: String, token: String? = null): StudentWallet {
        val data = postJson(
            "/api/engagement/rewarded-video",
            JSONObject().put("studentEmail", email).put("adToken", adToken),
            token
        )
        return data.toStudentWallet()
    }

    // A rewarded-ad view, named after the ad it shows.
    fun beginRewardedAd(baseUrl: String): RewardedAdSession = RewardedAdSession("$baseUrl-${UUID.randomUUID()}")

    // Claims a watched rewarded ad's lives on the rewarded-video path; a refusal carries its reason.
    suspend fun claimRewardedAd(student: StudentSession, sessionId: String): RewardedAdClaimResult = try {
        // Uses the same endpoint and body as claimRewardedVideo, but maps the outcome to a claim
        // result instead of a wallet.
        val data = postJson(
            "/api/engagement/rewarded-video",
            JSONObject().put("studentEmail", student.email).put("adToken", sessionId),
            student.token
        )
        // A "duplicate" flag means the claim was already counted. Otherwise the lives earned
        // default to 3 when the server omits them.
        if (data.optBoolean("duplicate")) RewardedAdClaimResult.Duplicate
        else RewardedAdClaimResult.Granted(data.optInt("earnedLives", 3))
    } catch (error: ApiHttpException) {
        // Client errors from 400 to 499 become a Rejected result with the server's message; server
        // errors and non-HTTP failures are still thrown.
        if (error.status in 400..499) RewardedAdClaimResult.Rejected(error.message) else throw error
    }

    /**
     * The path matches the finance pattern in performRequest, so this read skips caches.
     * requiredTests and prizeAmountMt are required, and the minimum score defaults to 30.
     */
    suspend fun financeOptions(): FinanceOptions = (request("/api/finance-settings") as JSONObject).let {
        FinanceOptions(
            requiredTests = it.getInt("requiredTests"),
            prizeAmount = it.getDouble("prizeAmountMt"),
            minimumScorePercent = it.optInt("minimumScorePercent", 30)
        )
    }

    /**
     * Asks for the answer to one question. The question number falls back to the one requested,
     * and a missing wallet becomes an empty object, so the wallet fields take their defaults.
     */
    suspend fun onlineTestHint(itemId: String, email: String, questionNumber: Int, token: String? = null) =
        postJson("/api/testes-online/hint", JSONObject()
            .put("preExameId", itemId)
            .put("studentEmail", email)
            .put("questionNumber", questionNumber), token).let {
            TestHint(
            questionNumber = it.optInt("questionNumber", questionNumber),
            correctAnswer = it.optString("correctAnswer"),
                wallet = (it.optJSONObject("wallet") ?: JSONObject()).toStudentWallet()
            )
        }

    /**
     * Unlocks corrections for an attempt, either the whole attempt or, when questionNumber is
     * given, a single question.
     */
    suspend fun unlockCorrection(
        email: String,
        attemptId: String,
        source: String = "test",
        questionNumber: Int? = null,
        token: String? = null
    ): List<CorrectionItem> {
        val body = JSONObject().put("studentEmail", email).put("attemptId", attemptId).put("source", source)
        // Only a non-null questionNumber is sent, so leaving it out asks for the attempt without
        // naming a question.
        if (questionNumber != null) body.put("questionNumber", questionNumber)
        val data = postJson("/api/engagement/corrections/unlock", body, token)
        val array = data.optJSONArray("correction") ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            CorrectionItem(
                it.optInt("question"),
                it.optString("answer"),
                it.optString("correctAnswer"),
                it.optBoolean("correct"),
                it.optBoolean("unanswered")
            )
        }
    }

    /**
     * Starts a study session and returns its token; a missing token comes back as an empty string
     * instead of throwing.
     */
    suspend fun startStudySession(email: String, name: String, subjectId: String, subject: String): String {
        val data = postJson(
            "/api/engagement/sessions/start",
            JSONObject().put("studentEmail", email).put("studentName", name)
                .put("platform", "mobile").put("subjectId", subjectId).put("subject", subject)
        )
        return data.optString("sessionToken")
    }

    /**
     * Sends either a heartbeat or, when end is true, the closing call for the same session token,
     * with the active seconds counted so far.
     */
    suspend fun heartbeatStudySession(token: String, activeSeconds: Int, end: Boolean = false) {
        postJson(
            "/api/engagement/sessions/${if (end) "end" else "heartbeat"}",
            JSONObject().put("sessionToken", token).put("activeSeconds", activeSeconds)
        )
    }

    /**
     * Lists olympiads for a level, adding the email only when it is given so that per-student
     * flags and results can come back.
     */
    suspend fun olympiads(level: String = "", email: String = ""): List<OlympiadItem> {
        val emailQuery = if (email.isBlank()) "" else "&email=${email.enc()}"
        val array = getJson("/api/olimpiadas?nivel=${level.enc()}$emailQuery").asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { item ->
            val questions = item.optJSONArray("questions") ?: JSONArray()
            OlympiadItem(
                id = item.optString("id"),
                name = item.optString("name"),
                description = item.optString("description"),
                subject = item.optString("subject"),
                examDate = item.optString("examDate"),
                duration = item.optString("duration"),
                status = item.optString("status"),
                questionCount = item.optInt("questionCount"),
                isRegistered = item.optBoolean("isRegistered"),
                attemptAllowed = item.optBoolean("attemptAllowed"),
                resultAvailable = item.optBoolean("resultAvailable"),
                fileUrl = item.optString("fileUrl").takeIf { it.isNotBlank() && it != "null" && !item.isNull("fileUrl") },
                questions = (0 until questions.length()).mapNotNull { questions.optJSONObject(it) }.map {
                    OlympiadQuestion(
                        it.optString("text"),
                        it.optJSONArray("options")?.strings() ?: emptyList()
                    )
                },
                optionCount = item.optInt("optionCount", 5),
                eligible = item.optBoolean("eligible"),
                result = item.optJSONObject("result")?.let { result ->
                    val correctionArray = result.optJSONArray("correction") ?: JSONArray()
                    TestResult(
                        attemptId = result.optString("id"),
                        score = result.optInt("score"),
                        total = result.optInt("totalQuestions"),
                        percentage = result.optInt("percentage"),
                        points = result.optInt("points"),
                        position = if (!result.isNull("position")) result.optInt("position") else null,
                        correction = (0 until correctionArray.length())
                            .mapNotNull { correctionArray.optJSONObject(it) }
                            .map { correction ->
                                CorrectionItem(
                                    correction.optInt("question"),
                                    correction.optString("answer"),
                                    correction.optString("correctAnswer"),
                                    correction.optBoolean("correct"),
                                    correction.optBoolean("unanswered")
                                )
                            },
                        correctionLocked = result.optBoolean("correctionLocked")
                    )
                }
            )
        }
    }

    // The correction of an olympiad attempt, once the server publishes it.
    suspend fun correction(attemptId: String, email: String): CorrectionSheet {
        // The response must be a JSON object; anything else fails the cast. A missing correction
        // array gives an empty sheet.
        val data = getJson("/api/olimpiadas/correction?attemptId=${attemptId.enc()}&email=${email.enc()}") as JSONObject
        val array = data.optJSONArray("correction") ?: JSONArray()
        return CorrectionSheet((0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            CorrectionItem(
                it.optInt("question"),
                it.optString("answer"),
                it.optString("correctAnswer"),
                it.optBoolean("correct"),
                it.optBoolean("unanswered")
            )
        })
    }

    /**
     * Registers the student for an olympiad; the response is checked only for being a JSON object.
     */
    suspend fun registerOlympiad(id: String, email: String) {
        postJson("/api/olimpiadas/register", JSONObject().put("olympiadId", id).put("studentEmail", email))
    }

    /**
     * Submits olympiad answers. The access id defaults to an empty string, so the key is always
     * sent.
     */
    suspend fun submitOlympiad(
        id: String,
        email: String,
        answers: List<String>,
        seconds: Int,
        accessId: String = "",
        token: String? = null
    ): TestResult {
        val data = postJson(
            "/api/olimpiadas/submit",
            JSONObject()
                .put("olympiadId", id).put("studentEmail", email)
                .put("answers", JSONArray(answers)).put("durationSeconds", seconds)
                .put("accessId", accessId),
            token
        )
        // Like submitTest, reads from a nested "attempt" or from the top level. Here
        // correctionLocked defaults to true and no correction list is mapped.
        val attempt = data.optJSONObject("attempt") ?: data
        return TestResult(
            attemptId = attempt.optString("id"),
            score = attempt.optInt("score"),
            total = attempt.optInt("totalQuestions", answers.size),
            percentage = attempt.optInt("percentage"),
            points = attempt.optInt("points"),
            errors = attempt.optInt("errors"),
            unanswered = attempt.optInt("unanswered"),
            position = if (attempt.has("position") && !attempt.isNull("position")) attempt.optInt("position") else null,
            resultAvailable = attempt.optBoolean("resultAvailable", true),
            availableAfter = attempt.optString("availableAfter").takeIf { it.isNotBlank() },
            correctionLocked = attempt.optBoolean("correctionLocked", true)
        )
    }

    /**
     * Builds a ranking list through the read that can fall back to the direct host.
     */
    suspend fun ranking(period: String = "edition", subject: String = ""): List<RankingItem> {
        val array = publicRankingList(
            "/api/engagement/rankings?period=${period.enc()}&subject=${subject.enc()}"
        )
        // When an entry has no position, its 1-based index in the list is used instead; for
        // example, the third object gets position 3.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapIndexed { index, item ->
            RankingItem(
                item.optInt("position", index + 1),
                item.optString("student", "Estudante"),
                item.optInt("points"),
                item.optInt("percentage"),
                item.optString("subject")
            )
        }
    }

    /**
     * Ranking subjects use the same fallback read and keep only the id and name.
     */
    suspend fun rankingSubjects(): List<ApiOption> {
        val array = publicRankingList("/api/engagement/rankings/subjects")
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            ApiOption(it.optString("id"), it.optString("name"))
        }
    }

    // Retries a failed public read against the direct API host when that is a different URL.
    private suspend fun publicRankingList(path: String): JSONArray {
        // The try returns straight out of the function on success, so control goes past the try
        // only when the first read failed, with its error kept.
        val error = try {
            return request(path, quickRead = true).asRankingArray()
        } catch (error: IOException) {
            error
        }
        val directUrl = rankingApiUrl(directApiBase, path)
        // No retry happens when canTryDirectRankingRead refuses the error or when the direct URL
        // equals the default one; the original error is thrown instead.
        if (!canTryDirectRankingRead(error) || directUrl == absoluteUrl(path)) throw error
        Log.w(LOG_TAG, "A consultar a API direta para $path", error)
        return try {
            // The retry keeps the original path for error reporting and only overrides the URL.
            request(path, overrideUrl = directUrl, quickRead = true).asRankingArray()
        } catch (directError: IOException) {
            // If the retry also fails, the first failure is attached as suppressed, so both are
            // visible.
            directError.addSuppressed(error)
            throw directError
        }
    }

    /**
     * Stricter than asArray: an object without a "data" array, or a response of any other type, is
     * treated as an error instead of an empty list.
     */
    private fun Any.asRankingArray(): JSONArray = when (this) {
        is JSONArray -> this
        is JSONObject -> optJSONArray("data")
            ?: throw IOException("O servidor não enviou a lista de classificação.")
        else -> throw IOException("Resposta de classificação inválida.")
    }

    /**
     * Lists the prizes for a level, with each object mapped through toRewardItem.
     */
    suspend fun rewards(level: String): List<RewardItem> {
        val array = getJson("/api/premios?nivel=${level.enc()}").asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { it.toRewardItem() }
    }

    /**
     * Per-prize eligibility for the signed-in student. Each entry needs a "reward" object, and a
     * JSON-null merit code becomes an empty string.
     */
    suspend fun rewardEligibility(student: StudentSession): List<RewardEligibility> {
        val array = request("/api/premios/eligibility", token = student.token).asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            RewardEligibility(
                reward = it.getJSONObject("reward").toRewardItem(),
                eligible = it.optBoolean("eligible"),
                reason = it.optString("reason"),
                points = it.optInt("points"),
                completedTests = it.optInt("completedTests"),
                meritCode = if (it.isNull("meritCode")) "" else it.optString("meritCode"),
                action = it.optString("action"),
                claimId = it.optString("claimId")
            )
        }
    }

    /**
     * The student's own prize claims. The category defaults to "points" and the amount to 0.0.
     */
    suspend fun rewardClaims(student: StudentSession): List<RewardClaim> {
        val array = request("/api/premios/mine", token = student.token).asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            RewardClaim(
                it.optString("id"),
                it.optString("premioName"),
                it.optString("meritCode", ""),
                it.optString("status"),
                it.optDouble("amount", 0.0),
                it.optString("provider", ""),
                it.optString("phone", ""),
                it.optString("paymentReference", ""),
                it.optString("createdAt"),
                it.optString("premioId"),
                it.optString("category", "points")
            )
        }
    }

    /**
     * Requests a prize. Null provider, phone or merit code are left out of the body, because a put
     * of null removes the key.
     */
    suspend fun requestReward(student: StudentSession, rewardId: String, provider: String?, phone: String?, meritCode: String?) {
        val body = JSONObject()
            .put("premioId", rewardId)
            .put("provider", provider)
            .put("phone", phone)
            .put("meritCode", meritCode)
            .toString()
        request("/api/premios/request", "POST", body, token = student.token)
    }

    /**
     * Draw entries for the student. A missing draw object gives empty draw fields, and the
     * category defaults to "tests".
     */
    suspend fun rewardEntries(student: StudentSession): List<StudentDrawEntry> {
        val array = request("/api/premios/entries", token = student.token).asArray()
        // getJSONObject throws on a non-object element, so one malformed entry fails the whole
        // list instead of being skipped.
        return (0 until array.length()).map { array.getJSONObject(it) }.map {
            val draw = it.optJSONObject("draw") ?: JSONObject()
            StudentDrawEntry(
                id = it.optString("id"),
                name = draw.optString("name"),
                code = it.optString("meritCode"),
                status = it.optString("status"),
                amount = draw.optDouble("amount"),
                closesAt = draw.optString("closesAt"),
                category = it.optString("category", "tests")
            )
        }
    }

    /**
     * Sets the payout destination of an existing claim, sending the claim's id and merit code
     * together with the provider and phone.
     */
    suspend fun rewardDestination(student: StudentSession, claim: RewardClaim, provider: String?, phone: String?) {
        val body = JSONObject()
            .put("claimId", claim.id)
            .put("provider", provider)
            .put("phone", phone)
            .put("meritCode", claim.code)
            .toString()
        request("/api/premios/destination", "POST", body, token = student.token)
    }

    /**
     * Shared mapper for the catalogue calls: any array or "data" array, keeping only the id and
     * name of each object element.
     */
    private suspend fun options(path: String): List<ApiOption> {
        val array = getJson(path).asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            ApiOption(it.optString("id"), it.optString("name"))
        }
    }

    /**
     * A plain GET with the default timeouts, so an empty response body comes back as an empty
     * JSONArray.
     */
    private suspend fun getJson(path: String): Any = request(path, "GET", null)

    /**
     * Gives studentAccountRequest a direct-host URL and the default absolute URL; the block sends
     * the request to whichever URL it is handed.
     */
    private suspend fun accountRequest(
        path: String,
        method: String,
        body: String?,
        token: String? = null
    ): Any = studentAccountRequest(
        studentAccountApiUrl(directApiBase, path),
        absoluteUrl(path),
        method
    ) { url -> request(path, method, body, url, token = token) }

    /**
     * Any non-object response throws, including the empty array that an empty body produces.
     */
    private suspend fun postJson(path: String, body: JSONObject, token: String? = null): JSONObject =
        request(path, "POST", body.toString(), token = token) as? JSONObject
            ?: throw IOException("Não foi possível concluir. Tente novamente.")

    /**
     * Entry point for every call. It runs the blocking connection work on the IO dispatcher so
     * callers can use it from the main thread.
     */
    internal suspend fun request(
        path: String,
        method: String = "GET",
        body: String? = null,
        overrideUrl: String? = null,
        quickRead: Boolean = false,
        token: String? = null
    ): Any {
        return withContext(Dispatchers.IO) {
            performRequest(path, overrideUrl, method, quickRead, token, body)
        }
    }

    /**
     * The site root, which is the API base without its "/api" suffix; it is also sent as the
     * Origin and Referer headers.
     */
    private val siteBase get() = base.removeSuffix("/api")

    /**
     * Performs one HTTP exchange and returns a JSONObject or JSONArray. Failures leave as an
     * ApiHttpException for error statuses, as a cancellation, or as a UserFacingException for
     * everything else.
     */
    private suspend fun performRequest(
        path: String,
        overrideUrl: String?,
        method: String,
        quickRead: Boolean,
        token: String?,
        body: String?,
    ): Any = withContext(Dispatchers.IO) {
        // One random id serves as both the X-Request-ID header and the cache-busting value, so the
        // two always match.
        val requestId = UUID.randomUUID().toString()
        // Matches only whole path segments. For example, "/api/engagement/wallet?email=x" and
        // "/api/finance-settings" match, while "/api/premiosx" does not.
        val isFinancialAuthoritativeRead = Regex("(?:^|/)(?:finance-settings|engagement|premios)(?:/|\\?|$)")
            .containsMatchIn(path)
        val baseUrl = overrideUrl ?: absoluteUrl(path)
        // Financial GETs get a unique query parameter so no cache can serve them.
        val requestUrl = if (
            isFinancialAuthoritativeRead &&
            method == "GET"
        ) {
            // The separator depends on whether the URL already has a query. For example,
            // "...?email=x" becomes "...?email=x&_fresh=<id>".
            val separator = if (baseUrl.contains('?')) "&" else "?"
            "$baseUrl${separator}_fresh=$requestId"
        } else {
            baseUrl
        }
        val connection = URL(requestUrl).openConnection() as HttpURLConnection
        withCancellableConnection(connection) {
            try {
                connection.useCaches = false
                connection.requestMethod = method
                // quickRead shortens the connect timeout from 12 to 6 seconds and the read timeout
                // from 45 to 12 seconds.
                connection.connectTimeout = if (quickRead) 6_000 else 12_000
                connection.readTimeout = if (quickRead) 12_000 else 45_000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Request-ID", requestId)
                if (isFinancialAuthoritativeRead) {
                    connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                    connection.setRequestProperty("Pragma", "no-cache")
                }
                val requestToken = token
                // A null or blank token sends no Authorization header, so public calls and a
                // signed-out state use the same path.
                if (!requestToken.isNullOrBlank()) {
                    connection.setRequestProperty("Authorization", "Bearer $requestToken")
                }
                connection.setRequestProperty("User-Agent", "AmbienteDeExamesApp/1.0 (Android)")
                connection.setRequestProperty("Origin", siteBase)
                connection.setRequestProperty("Referer", "$siteBase/")
                if (body != null) {
                    // The length comes from the UTF-8 bytes, not the characters. For example, "é"
                    // counts as 2, which keeps fixed-length streaming consistent with what is
                    // written.
                    val payload = body.toByteArray(Charsets.UTF_8)
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Content-Length", payload.size.toString())
                    connection.setFixedLengthStreamingMode(payload.size)
                    connection.outputStream.use { it.write(payload) }
                }
                // Reading the response code sends the request. On error statuses the error stream
                // is read instead, and a null stream yields an empty body.
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    // A "message" array is joined with ". ", so ["a","b"] becomes "a. b". A blank
                    // message falls back to "error", and a body that is not JSON gives an empty
                    // string.
                    val message = runCatching {
                        val json = JSONObject(raw)
                        json.opt("message").let { m ->
                            when (m) {
                                is JSONArray -> (0 until m.length()).joinToString(". ") { m.optString(it) }
                                else -> m?.toString().orEmpty()
                            }
                        }.ifBlank { json.optString("error") }
                    }.getOrDefault("")
                    val publicCode = runCatching { JSONObject(raw).optString("code") }.getOrDefault("")
                    // An empty server message is replaced by a generic text that includes the
                    // status, for example "...erro HTTP 503.".
                    throw ApiHttpException(
                        status = code,
                        path = path,
                        message = message.ifBlank { "O servidor respondeu com erro HTTP $code." },
                        code = publicCode
                    )
                }
                // The trimmed body must start with "[" or "{". An empty body is an empty array,
                // except under quickRead, where it is treated as invalid like any other text.
                val result = when {
                    raw.trim().startsWith("[") -> JSONArray(raw.trim())
                    raw.trim().startsWith("{") -> JSONObject(raw.trim())
                    raw.trim().isEmpty() && !quickRead -> JSONArray()
                    else -> throw IOException("O servidor devolveu uma resposta inválida. Tente novamente.")
                }
                result
            } catch (error: Exception) {
                // Rethrows as cancellation if the coroutine was cancelled while the connection
                // failed, so a cancel is never reported as a user error.
                this@withContext.coroutineContext.ensureActive()
                // Cancellation and HTTP errors pass through unchanged so callers can still check
                // the status. Every other exception, including the invalid-response IOException
                // above, is wrapped with a readable message.
                if (
                    error is CancellationException ||
                    error is ApiHttpException
                ) {
                    throw error
                }
                throw UserFacingException(userErrorMessage(error), error)
            } finally {
                // Runs on every path, including success, so each call releases its connection.
                connection.disconnect()
            }
        }
    }

    /**
     * Form encoding from URLEncoder, so a space becomes "+" and "&" becomes "%26" inside query
     * values.
     */
    private fun String.enc() = URLEncoder.encode(this, "UTF-8")
}

/**
 * A lenient reader that accepts a bare array or an object's "data" array; anything else becomes an
 * empty array, never an error.
 */
private fun Any.asArray(): JSONArray = when (this) {
    is JSONArray -> this
    is JSONObject -> optJSONArray("data") ?: JSONArray()
    else -> JSONArray()
}

/**
 * Blank strings are dropped. For example, ["2019", "", "2020"] gives ["2019", "2020"].
 */
private fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/**
 * Missing fields fall back to defaults: category "points", amount 0.0, reward mode "direct" and a
 * minimum score of 30.
 */
private fun JSONObject.toRewardItem(): RewardItem = RewardItem(
    optString("id"),
    optString("name"),
    optString("description"),
    optInt("requiredPoints"),
    optInt("availableQuantity"),
    optString("status"),
    optString("category", "points"),
    optDouble("amount", 0.0),
    optInt("requiredTests"),
    optString("rewardMode", "direct"),
    optInt("minimumScorePercent", 30),
    optString("subjectName"),
)

/**
 * Maps one content entry. Absent file links become null, questions and testNumber become null when
 * blank, and options default to 4.
 */
private fun JSONObject.toContentItem(): ContentItem {
    // JSON nulls come back from optString as the literal text "null"
    val fileUrl = optString("fileUrl").takeIf {
        !isNull("fileUrl") && it.isNotBlank() && it != "null"
    }
    val correctionFileUrl = optString("correctionFileUrl").takeIf {
        !isNull("correctionFileUrl") && it.isNotBlank() && it != "null"
    }
    return ContentItem(
        optString("id"),
        optString("title"),
        optString("institution"),
        optString("institutionId"),
        optString("className"),
        optString("pathId"),
        optString("subject"),
        optString("subjectId"),
        optString("year"),
        optString("meta"),
        optString("status"),
        optString("action"),
        fileUrl,
        correctionFileUrl,
        optInt("questionCount", 0),
        optInt("optionCount", 4),
        optString("questions").takeIf { it.isNotBlank() },
        optString("testNumber").takeIf { it.isNotBlank() },
        optBoolean("hasAnswerKey", false),
    )
}

/**
 * Flattens the wallet and its nested "daily" object. A missing "daily" leaves those counts at
 * zero, the free-life and video limits default to 6, and the countdowns default to -1.
 */
private fun JSONObject.toStudentWallet(): StudentWallet {
    val daily = optJSONObject("daily") ?: JSONObject()
    return StudentWallet(
        optInt("lives"),
        optInt("rewardedVideosToday"),
        optInt("rewardedVideosRemaining"),
        daily.optInt("scoredTests"),
        daily.optInt("practiceTests"),
        daily.optBoolean("olympiadEligible"),
        daily.optBoolean("megabytesEligible"),
        daily.optInt("scoredPoints"),
        optInt("freeLivesGrantedToday"),
        optInt("freeLivesRemainingToday", 6),
        optInt("freeLifeDailyLimit", 6),
        optInt("rewardedVideoDailyLimit", 6),
        optInt("secondsUntilNextFreeLife", -1),
        optString("serverTime"),
        optString("nextFreeLifeAt"),
        optInt("secondsUntilDailyReset", -1),
    )
}
