package com.example.ambientedeexamesapp.data

import android.util.Log
import com.example.ambientedeexamesapp.UsagePacket
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ExamApi {
    private const val base = "https://portal.example/api"
    private const val filesBase = "https://api.portal.example"

    // API host used for account calls and as the direct ranking fallback.
    private const val directApiBase = "https://api.portal.example/api"
    private const val LOG_TAG = "ExamApi"

    internal suspend fun obtainMeritCode(student: StudentSession, category: String): MeritCodeBatch {
        val body = JSONObject().put("category", category)
        val data = accountRequest("/api/premios/code", "POST", body.toString(), student.token) as JSONObject
        val codes = data.getJSONArray("codes")
        val message = data.getString("message")
        val items = (0 until codes.length()).map { index ->
            val code = codes.getJSONObject(index)
            MeritCodeItem(code.getString("code"), code.getString("name"), code.optString("description"))
        }
        return MeritCodeBatch(message, items)
    }

    internal suspend fun redeemMeritCode(
        student: StudentSession,
        category: String,
        code: String,
        provider: String?,
        phone: String?
    ): MeritCodeStatus {
        val body = JSONObject().put("category", category).put("code", code.trim())
        if (provider != null) body.put("provider", provider)
        if (phone != null) body.put("phone", phone)
        val data = accountRequest("/api/premios/redeem", "POST", body.toString(), student.token) as JSONObject
        val prize = data.optJSONObject("prize")?.let {
            MeritCodePrize(it.getString(""), it.getString("name"), it.getDouble("amount"))
        }
        return MeritCodeStatus(data.getString("state"), data.getString("message"), prize)
    }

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
        return studentAccountRequest(studentAccountApiUrl(directApiBase, path), absoluteUrl(path), "POST") { url ->
            val data = request(path, "POST", body.toString(), url, token = token) as JSONObject
            AppUsageConnection(
                sessionToken = data.getString("sessionToken"),
                heartbeatUrl = url.removeSuffix("/start") + "/heartbeat"
            )
        }
    }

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
        request(path, "POST", body.toString(), connection.heartbeatUrl, quickRead = true)
    }

    suspend fun portalIntroduction(olympiad: Boolean): String =
        (getJson("/api/portal-settings") as JSONObject)
            .getString(if (olympiad) "olympiadIntroduction" else "onlineTestIntroduction")

    fun pdfUrl(path: String): String = pdfDownloadUrl(absoluteUrl(path), filesBase, siteBase)

    fun absoluteUrl(path: String): String = when {
        path.startsWith("http://") || path.startsWith("https://") -> path
        path.trimStart(*charArrayOf()).startsWith("uploads/") ->
            "$filesBase/${path.trimStart(*charArrayOf())}"
        path.trimStart(*charArrayOf()).startsWith("api/") && base.endsWith("/api") ->
            "$base/${path.trimStart(*charArrayOf()).removePrefix("api/")}"
        else -> "$siteBase/${path.trimStart(*charArrayOf())}"
    }

    suspend fun institutions(level: String) =
        options("/api/academic/institutions?nivel=${level.enc()}")

    suspend fun paths(institutionId: String) =
        options("/api/academic/paths?institutionId=${institutionId.enc()}")

    suspend fun subjects(pathId: String, level: String) =
        options("/api/academic/subjects?pathId=${pathId.enc()}&nivel=${level.enc()}")

    suspend fun years(
        module: String,
        level: String,
        institutionId: String = "",
        pathId: String = "",
        subjectId: String = ""
    ): List<String> {
        val q = listOf(
            "module" to module,
            "nivel" to level,
            "institutionId" to institutionId,
            "pathId" to pathId,
            "subjectId" to subjectId
        ).joinToString("&") { "${it.first}=${it.second.enc()}" }
        return strings(getJson("/api/academic/years?$q").asArray())
    }

    suspend fun content(
        module: String,
        level: String,
        institutionId: String = "",
        pathId: String = "",
        subjectId: String = "",
        year: String = "",
        pageSize: Int = 100
    ): List<ContentItem> {
        val q = listOf(
            "nivel" to level,
            "institutionId" to institutionId,
            "pathId" to pathId,
            "subjectId" to subjectId,
            "year" to year,
            "pageSize" to pageSize.toString()
        ).filter { it.second.isNotBlank() }.joinToString("&") { "${it.first}=${it.second.enc()}" }
        Log.d(LOG_TAG, "A buscar conteúdo: ${absoluteUrl("/api/$module?$q")}")
        val data = when (val response = getJson("/api/$module?$q")) {
            is JSONArray -> response
            is JSONObject -> response.optJSONArray("data") ?: JSONArray()
            else -> JSONArray()
        }
        return (0 until data.length()).mapNotNull { index ->
            data.optJSONObject(index)?.toContentItem()
        }.also { items ->
            Log.d(LOG_TAG, "Conteúdo recebido para $module: ${items.size} item(ns)")
        }
    }

    suspend fun login(username: String, password: String): StudentSession {
        val body = JSONObject().put("username", username).put("password", password)
        val data = accountRequest("/api/auth/mobile/login", "POST", body.toString()) as JSONObject
        val user = data.optJSONObject("user")
            ?: throw IOException("Não foi possível entrar. Tente novamente.")
        if (
            user.optString("role") != "student" ||
            data.optString("authenticationMethod") != "mobile_password" ||
            data.optBoolean("otpRequired", true)
        ) {
            throw UserFacingException(
                if (user.optString("role") == "student") "Não foi possível entrar. Tente novamente."
                else "Use uma conta de estudante para continuar."
            )
        }
        return StudentSession(
            email = user.getString("email"),
            name = user.optString("name"),
            username = user.optString("username"),
            token = data.getString("token")
        )
    }

    suspend fun requestPasswordReset(email: String): EmailChallenge {
        val body = JSONObject().put("email", email.trim())
        val data = accountRequest("/api/auth/password-reset/request", "POST", body.toString()) as JSONObject
        return EmailChallenge(
            challengeId = data.getString("challengeId"),
            maskedEmail = data.getString("message"),
            expiresInSeconds = data.optInt("expiresInSeconds", 300)
        )
    }

    suspend fun confirmPasswordReset(challengeId: String, code: String, password: String): String {
        val body = JSONObject()
            .put("challengeId", challengeId)
            .put("code", code)
            .put("password", password)
        return (accountRequest("/api/auth/password-reset/confirm", "POST", body.toString()) as JSONObject)
            .getString("message")
    }

    suspend fun studentDashboard(student: StudentSession, period: String, category: String): StudentDashboard =
        (accountRequest(
            "/api/engagement/profile?period=${period.enc()}&category=${category.enc()}",
            "GET",
            null,
            token = student.token
        ) as JSONObject).toStudentDashboard()

    internal suspend fun registerStudent(data: StudentRegistrationData): EmailChallenge {
        val body = JSONObject(data.payload())
        val requested = registrationRequest("/api/auth/register-student/request", body)
        if (
            requested.optString("verificationPurpose") != "registration" ||
            !requested.optBoolean("otpRequired") ||
            !requested.optBoolean("emailSent")
        ) {
            throw UserFacingException("Não foi possível enviar o código de confirmação. Tente novamente.")
        }
        return EmailChallenge(
            challengeId = requested.getString("challengeId"),
            maskedEmail = requested.getString("message"),
            expiresInSeconds = requested.getInt("expiresInSeconds"),
            resendAfterSeconds = requested.optInt("resendAfterSeconds", 60)
        )
    }

    internal suspend fun confirmStudentRegistration(
        data: StudentRegistrationData,
        challengeId: String,
        code: String
    ): String {
        val body = JSONObject(data.payload())
            .put("challengeId", challengeId)
            .put("code", code)
        val confirmed = registrationRequest("/api/auth/register-student/confirm", body)
        if (!confirmed.optBoolean("emailVerified")) {
            throw UserFacingException("Não foi possível confirmar o email. Tente novamente.")
        }
        return confirmed.getJSONObject("user").getString("username")
    }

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

    suspend fun testStatus(itemId: String, email: String): AttemptStatus {
        val data = getJson(
            "/api/testes-online/status?preExameId=${itemId.enc()}&email=${email.enc()}"
        ) as? JSONObject
            ?: return AttemptStatus(resolved = false, points = 0, score = 0, totalQuestions = 0)
        val attempt = data.optJSONObject("attempt")
        return AttemptStatus(
            resolved = data.optBoolean("resolved"),
            points = attempt?.optInt("points") ?: 0,
            score = attempt?.optInt("score") ?: 0,
            totalQuestions = attempt?.optInt("totalQuestions") ?: 0
        )
    }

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
            .put(if (olympiad) "olympiadId" else "", itemId)
            .put("studentEmail", email)
            .put("studentName", name)
            .put("requestId", requestId)
        val data = postJson(route, body, token)
        val access = data.getJSONObject("access")
        val wallet = data.getJSONObject("wallet")
        fun date(field: String) = SimpleDateFormat("", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(access.getString(field))?.time ?: throw IOException("Horário da prova inválido.")
        return ExamAdmission(
            accessId = access.getString(""),
            startedAtMillis = date("startedAt"),
            expiresAtMillis = date("expiresAt"),
            mode = access.getString("mode"),
            lifeCost = access.optInt("lifeCost"),
            wallet = wallet.toStudentWallet()
        )
    }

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
        val body = JSONObject()
            .put("", itemId)
            .put("studentEmail", email)
            .put("studentName", studentName)
            .put("answers", JSONArray(answers))
            .put("durationSeconds", seconds)
            .put("mode", mode)
            .put("platform", "mobile")
            .put("accessId", accessId)
        val data = postJson("/api/testes-online/submit", body, token)
        val attempt = data.optJSONObject("attempt") ?: data
        val correctionArray = attempt.optJSONArray("correction")
            ?: data.optJSONArray("correction") ?: JSONArray()
        val correction = (0 until correctionArray.length()).mapNotNull { index ->
            correctionArray.optJSONObject(index)
        }.map {
            CorrectionItem(
                number = it.optInt("question"),
                answer = it.optString("answer"),
                correctAnswer = it.optString("correctAnswer"),
                correct = it.optBoolean("correct"),
                unanswered = it.optBoolean("unanswered")
            )
        }
        return TestResult(
            id = attempt.optString(""),
            score = attempt.optInt("score"),
            total = attempt.optInt("totalQuestions", answers.size),
            percentage = attempt.optInt("percentage"),
            earnedPoints = attempt.optInt("points"),
            errors = attempt.optInt("errors"),
            unanswered = attempt.optInt("unanswered"),
            position = if (attempt.has("position") && !attempt.isNull("position")) attempt.optInt("position") else null,
            officialAttempt = attempt.optBoolean("official", true),
            trainingAttempt = attempt.optBoolean("training", false),
            resultAvailable = attempt.optBoolean("resultAvailable", true),
            availableAfter = attempt.optString("availableAfter").takeIf { it.isNotBlank() },
            correction = correction,
            correctionLocked = attempt.optBoolean("correctionLocked"),
            lifeCost = attempt.optInt("lifeCost")
        )
    }

    suspend fun wallet(email: String): StudentWallet =
        (getJson("/api/engagement/wallet?email=${email.enc()}") as JSONObject).toStudentWallet()

    suspend fun claimRewardedVideo(email: String, adToken: String, token: String? = null): StudentWallet {
        val data = postJson(
            "/api/engagement/rewarded-video",
            JSONObject().put("studentEmail", email).put("adToken", adToken),
            token
        )
        return data.toStudentWallet()
    }

    suspend fun financeOptions(): FinanceOptions = (request("/api/finance-settings") as JSONObject).let {
        FinanceOptions(
            requiredTests = it.getInt("requiredTests"),
            prizeAmountMt = it.getDouble("prizeAmountMt"),
            minimumScorePercent = it.optInt("minimumScorePercent", 30)
        )
    }

    suspend fun onlineTestHint(itemId: String, email: String, questionNumber: Int, token: String? = null) =
        postJson("/api/testes-online/hint", JSONObject()
            .put("", itemId)
            .put("studentEmail", email)
            .put("questionNumber", questionNumber), token).let {
            TestHint(
            questionNumber = it.optInt("questionNumber", questionNumber),
            correctAnswer = it.optString("correctAnswer"),
                wallet = (it.optJSONObject("wallet") ?: JSONObject()).toStudentWallet()
            )
        }

    suspend fun unlockCorrection(
        email: String,
        attemptId: String,
        source: String = "test",
        questionNumber: Int? = null,
        token: String? = null
    ): List<CorrectionItem> {
        val body = JSONObject().put("studentEmail", email).put("attemptId", attemptId).put("source", source)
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

    suspend fun startStudySession(email: String, name: String, subjectId: String, subject: String): String {
        val data = postJson(
            "/api/engagement/sessions/start",
            JSONObject().put("studentEmail", email).put("studentName", name)
                .put("platform", "mobile").put("subjectId", subjectId).put("subject", subject)
        )
        return data.optString("sessionToken")
    }

    suspend fun heartbeatStudySession(token: String, activeSeconds: Int, end: Boolean = false) {
        postJson(
            "/api/engagement/sessions/${if (end) "end" else "heartbeat"}",
            JSONObject().put("sessionToken", token).put("activeSeconds", activeSeconds)
        )
    }

    suspend fun olympiads(level: String = "", email: String = ""): List<OlympiadItem> {
        val emailQuery = if (email.isBlank()) "" else "&email=${email.enc()}"
        val array = getJson("/api/olimpiadas?nivel=${level.enc()}$emailQuery").asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { item ->
            val questions = item.optJSONArray("questions") ?: JSONArray()
            OlympiadItem(
                id = item.optString(""),
                name = item.optString("name"),
                description = item.optString("description"),
                subject = item.optString("subject"),
                examDate = item.optString("examDate"),
                duration = item.optString("duration"),
                status = item.optString("status"),
                questionCount = item.optInt("questionCount"),
                registered = item.optBoolean("isRegistered"),
                attemptAllowed = item.optBoolean("attemptAllowed"),
                resultAvailable = item.optBoolean("resultAvailable"),
                fileUrl = item.optString("fileUrl").takeIf { it.isNotBlank() && it != "null" && !item.isNull("fileUrl") },
                questions = (0 until questions.length()).mapNotNull { questions.optJSONObject(it) }.map {
                    OlympiadQuestion(
                        it.optString("text"),
                        it.optJSONArray("options")?.let(::strings) ?: emptyList()
                    )
                },
                optionCount = item.optInt("optionCount", 5),
                eligible = item.optBoolean("eligible"),
                result = item.optJSONObject("result")?.let { result ->
                    val correctionArray = result.optJSONArray("correction") ?: JSONArray()
                    TestResult(
                        id = result.optString(""),
                        score = result.optInt("score"),
                        total = result.optInt("totalQuestions"),
                        percentage = result.optInt("percentage"),
                        earnedPoints = result.optInt("points"),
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

    suspend fun registerOlympiad(id: String, email: String) {
        postJson("/api/olimpiadas/register", JSONObject().put("olympiadId", id).put("studentEmail", email))
    }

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
        val attempt = data.optJSONObject("attempt") ?: data
        return TestResult(
            id = attempt.optString(""),
            score = attempt.optInt("score"),
            total = attempt.optInt("totalQuestions", answers.size),
            percentage = attempt.optInt("percentage"),
            earnedPoints = attempt.optInt("points"),
            errors = attempt.optInt("errors"),
            unanswered = attempt.optInt("unanswered"),
            position = if (attempt.has("position")) attempt.optInt("position") else null,
            resultAvailable = attempt.optBoolean("resultAvailable", true),
            availableAfter = attempt.optString("availableAfter").takeIf { it.isNotBlank() },
            correctionLocked = attempt.optBoolean("correctionLocked", true)
        )
    }

    suspend fun ranking(period: String = "edition", subject: String = ""): List<RankingItem> {
        val array = publicRankingList(
            "/api/engagement/rankings?period=${period.enc()}&subject=${subject.enc()}"
        )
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

    suspend fun rankingSubjects(): List<ApiOption> {
        val array = publicRankingList("/api/engagement/rankings/subjects")
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            ApiOption(it.optString(""), it.optString("name"))
        }
    }

    // Retries a failed public read against the direct API host when that is a different URL.
    private suspend fun publicRankingList(path: String): JSONArray {
        val error = try {
            return request(path, quickRead = true).asRankingArray()
        } catch (error: IOException) {
            error
        }
        val directUrl = rankingApiUrl(directApiBase, path)
        if (!canTryDirectRankingRead(error) || directUrl == absoluteUrl(path)) throw error
        Log.w(LOG_TAG, "A consultar a API direta para $path", error)
        return try {
            request(path, overrideUrl = directUrl, quickRead = true).asRankingArray()
        } catch (directError: IOException) {
            directError.addSuppressed(error)
            throw directError
        }
    }

    private fun Any.asRankingArray(): JSONArray = when (this) {
        is JSONArray -> this
        is JSONObject -> optJSONArray("data")
            ?: throw IOException("O servidor não enviou a lista de classificação.")
        else -> throw IOException("Resposta de classificação inválida.")
    }

    suspend fun rewards(level: String): List<RewardItem> {
        val array = getJson("/api/premios?nivel=${level.enc()}").asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { it.toRewardItem() }
    }

    suspend fun rewardEligibility(student: StudentSession): List<RewardEligibility> {
        val array = request("/api/premios/eligibility", token = student.token).asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            RewardEligibility(
                reward = it.getJSONObject("reward").toRewardItem(),
                eligible = it.optBoolean("eligible"),
                reason = it.optString("reason"),
                points = it.optInt("points"),
                completedTests = it.optInt("completedTests"),
                accessCode = if (it.isNull("meritCode")) "" else it.optString("meritCode"),
                status = it.optString("action"),
                statusId = it.optString("claimId")
            )
        }
    }

    suspend fun rewardClaims(student: StudentSession): List<RewardClaim> {
        val array = request("/api/premios/mine", token = student.token).asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            RewardClaim(
                it.optString(""),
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

    suspend fun requestReward(student: StudentSession, rewardId: String, provider: String?, phone: String?, meritCode: String?) {
        val body = JSONObject()
            .put("premioId", rewardId)
            .put("provider", provider)
            .put("phone", phone)
            .put("meritCode", meritCode)
            .toString()
        request("/api/premios/request", "POST", body, token = student.token)
    }

    suspend fun rewardEntries(student: StudentSession): List<StudentDrawEntry> {
        val array = request("/api/premios/entries", token = student.token).asArray()
        return (0 until array.length()).map { array.getJSONObject(it) }.map {
            val draw = it.optJSONObject("draw") ?: JSONObject()
            StudentDrawEntry(
                id = it.optString(""),
                drawName = draw.optString("name"),
                code = it.optString("meritCode"),
                status = it.optString("status"),
                amount = draw.optDouble("amount"),
                closesAt = draw.optString("closesAt"),
                category = it.optString("category", "tests")
            )
        }
    }

    suspend fun rewardDestination(student: StudentSession, claim: RewardClaim, provider: String?, phone: String?) {
        val body = JSONObject()
            .put("", claim.id)
            .put("provider", provider)
            .put("phone", phone)
            .put("meritCode", claim.code)
            .toString()
        request("/api/premios/destination", "POST", body, token = student.token)
    }

    private suspend fun options(path: String): List<ApiOption> {
        val array = getJson(path).asArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            ApiOption(it.optString(""), it.optString("name"))
        }
    }

    private suspend fun getJson(path: String): Any = request(path, "GET", null)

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

    private suspend fun postJson(path: String, body: JSONObject, token: String? = null): JSONObject =
        request(path, "POST", body.toString(), token = token) as? JSONObject
            ?: throw IOException("Não foi possível concluir. Tente novamente.")

    private suspend fun request(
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

    private val siteBase = base.removeSuffix("/api")

    private fun String.enc() = URLEncoder.encode(this, "UTF-8")
}
