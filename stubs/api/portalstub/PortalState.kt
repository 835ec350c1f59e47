// Stand-in for the exam portal's API (see PortalStubServer): the seed data and the state the
// server keeps — accounts with hashed passwords and bearer tokens, emailed codes (printed to the
// log and kept in the outbox), wallets and lives, attempts scored against the answer keys,
// rankings and profile figures computed from them, merit codes, claims and usage reports.
package portalstub

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class PortalState(private val seed: JSONObject = loadSeed()) {
    // The clock; tests set it to a fixed day and move it forward through clockOffsetMs.
    @Volatile var clock: () -> Long = System::currentTimeMillis
    @Volatile var clockOffsetMs = 0L
    fun now(): Long = clock() + clockOffsetMs
    private val zone = ZoneId.of("Africa/Maputo")
    private fun day(millis: Long = now()): LocalDate = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
    private fun stamp(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    class Account(val username: String, val email: String, var name: String, val contact: String, var salt: ByteArray, var hash: String)
    class Challenge(val id: String, val purpose: String, val email: String, var code: String, var expiresAt: Long, val payload: JSONObject)
    class Wallet(var day: LocalDate, var anchor: Long, var lives: Int = 0, var freeGranted: Int = 0, var videos: Int = 0)
    class Admission(val id: String, val email: String, val itemId: String, val olympiad: Boolean, val startedAt: Long, val expiresAt: Long, val mode: String, var used: Boolean = false)
    class Attempt(
        val id: String, val email: String, val name: String, val olympiad: Boolean, val itemId: String, val title: String,
        val subject: String, val score: Int, val total: Int, val percentage: Int, val points: Int, val official: Boolean,
        val createdAt: Long, val correction: JSONArray, var unlocked: Boolean = false,
    )
    class MeritCode(val code: String, val category: String, val email: String, val createdAt: Long, var redeemed: Boolean = false)
    class Claim(val id: String, val email: String, val rewardId: String, val code: String, val category: String, val amount: Double, var provider: String, var phone: String, val createdAt: Long, var status: String)
    class Outgoing(val email: String, val purpose: String, val code: String)
    class UsageSession(val installationId: String, var screen: String, val beats: MutableList<JSONObject> = mutableListOf(), var ended: Boolean = false)

    private val random = SecureRandom()
    val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val challenges = mutableMapOf<String, Challenge>()
    val outbox = mutableListOf<Outgoing>()
    private val wallets = mutableMapOf<String, Wallet>()
    private val admissions = mutableMapOf<String, Admission>()
    private val admissionByRequest = mutableMapOf<String, String>()
    private val usedAdTokens = mutableSetOf<String>()
    val attempts = mutableListOf<Attempt>()
    private val registrations = mutableSetOf<Pair<String, String>>()
    val studySessions = mutableMapOf<String, JSONObject>()
    private val meritCodes = mutableMapOf<String, MeritCode>()
    val claims = mutableListOf<Claim>()
    val usage = mutableMapOf<String, UsageSession>()
    // Every call received, as "METHOD path".
    val requestLog: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        seed.getJSONArray("accounts").objects().forEach {
            addAccount(it.getString("username"), it.getString("email"), it.getString("name"), it.getString("contact"), it.getString("password"))
        }
    }

    // ---- accounts ----
    private fun hash(password: String, salt: ByteArray): String {
        val spec = PBEKeySpec(password.toCharArray(), salt, 20_000, 256)
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
    }

    private fun addAccount(username: String, email: String, name: String, contact: String, password: String): Account {
        val salt = ByteArray(16).also(random::nextBytes)
        return Account(username, email.lowercase(), name, contact, salt, hash(password, salt)).also { accounts[it.email] = it }
    }

    @Synchronized fun student(email: String): Account =
        accounts[email.trim().lowercase()] ?: throw ApiError(404, "Estudante não encontrado.")

    @Synchronized fun authorized(call: Call): Account {
        val email = call.bearer?.let { tokens[it] } ?: throw ApiError(401, "Sessão inválida. Volte a entrar.")
        return accounts.getValue(email)
    }

    @Synchronized fun login(body: JSONObject): JSONObject {
        val login = body.optString("username").trim().lowercase()
        val account = accounts.values.firstOrNull { it.email == login || it.username.lowercase() == login }
        if (account == null || hash(body.optString("password"), account.salt) != account.hash) {
            throw ApiError(400, "Credenciais inválidas. Confira o utilizador e a palavra-passe.")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account.email
        return JSONObject().put("token", token).put("authenticationMethod", "mobile_password").put("otpRequired", false)
            .put("user", JSONObject().put("email", account.email).put("name", account.name).put("username", account.username).put("role", "student"))
    }

    private fun sendCode(purpose: String, email: String, payload: JSONObject, existing: Challenge? = null): Challenge {
        val code = (100_000 + random.nextInt(900_000)).toString()
        val challenge = existing?.apply { this.code = code; expiresAt = now() + 600_000 }
            ?: Challenge(UUID.randomUUID().toString(), purpose, email, code, now() + 600_000, payload)
        challenges[challenge.id] = challenge
        outbox += Outgoing(email, purpose, code)
        println("[portal-stub] email to $email ($purpose): code $code")
        return challenge
    }

    private fun masked(email: String) = email.replaceBefore('@', email.take(1) + "***")

    @Synchronized fun requestRegistration(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        if (body.optString("name").isBlank() || !email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) || body.optString("password").length < 8) {
            throw ApiError(400, "Dados inválidos. Confira o nome, o email e a palavra-passe.")
        }
        if (email in accounts) throw ApiError(409, "Já existe uma conta com este email.")
        val pending = challenges.values.firstOrNull { it.purpose == "registration" && it.email == email && it.expiresAt > now() }
        val challenge = sendCode("registration", email, body, pending)
        return JSONObject().put("challengeId", challenge.id).put("message", "Enviámos um código para ${masked(email)}.")
            .put("expiresInSeconds", 600).put("resendAfterSeconds", 60)
            .put("verificationPurpose", "registration").put("otpRequired", true).put("emailSent", true)
    }

    private fun checkCode(challengeId: String, code: String, purpose: String): Challenge {
        val challenge = challenges[challengeId]?.takeIf { it.purpose == purpose } ?: throw ApiError(400, "Código inválido. Solicite outro código.")
        if (challenge.expiresAt <= now()) throw ApiError(410, "O código expirou. Solicite outro código.")
        if (challenge.code != code.trim()) throw ApiError(400, "Código inválido. Confira o email.")
        challenges.remove(challengeId)
        return challenge
    }

    @Synchronized fun confirmRegistration(body: JSONObject): JSONObject {
        val challenge = checkCode(body.optString("challengeId"), body.optString("code"), "registration")
        val data = challenge.payload
        val base = challenge.email.substringBefore('@').replace(Regex("[^a-z0-9.]"), "")
        val username = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }.first { candidate -> accounts.values.none { it.username == candidate } }
        val account = addAccount(username, challenge.email, data.optString("name").trim(), data.optString("contact"), data.optString("password"))
        return JSONObject().put("emailVerified", true).put("user", JSONObject().put("username", account.username).put("email", account.email))
    }

    @Synchronized fun requestPasswordReset(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        // Unknown addresses get the same answer, and no code.
        val challenge = if (email in accounts) sendCode("password_reset", email, JSONObject())
        else Challenge(UUID.randomUUID().toString(), "password_reset", email, "", now() + 600_000, JSONObject())
        challenges[challenge.id] = challenge
        return JSONObject().put("challengeId", challenge.id).put("message", "Se a conta existir, enviámos um código para ${masked(email)}.").put("expiresInSeconds", 600)
    }

    @Synchronized fun confirmPasswordReset(body: JSONObject): JSONObject {
        val password = body.optString("password")
        if (password.length < 8) throw ApiError(400, "A palavra-passe deve ter pelo menos 8 caracteres.")
        val challenge = checkCode(body.optString("challengeId"), body.optString("code"), "password_reset")
        val account = accounts[challenge.email] ?: throw ApiError(400, "Código inválido.")
        account.salt = ByteArray(16).also(random::nextBytes)
        account.hash = hash(password, account.salt)
        tokens.values.removeAll { it == account.email }
        return JSONObject().put("message", "Palavra-passe atualizada. Entre com a nova palavra-passe.")
    }

    // ---- catalogue and content ----
    fun settings(): JSONObject = JSONObject().put("olympiadIntroduction", seed.getJSONObject("settings").getString("olympiadIntroduction"))
        .put("onlineTestIntroduction", seed.getJSONObject("settings").getString("onlineTestIntroduction"))

    fun finance(): JSONObject = seed.getJSONObject("settings").getJSONObject("finance")

    private fun option(id: String, name: String) = JSONObject().put("id", id).put("name", name)

    fun institutions(level: String) = JSONArray(seed.getJSONArray("institutions").objects()
        .filter { level.isBlank() || it.getString("level") == level }.map { option(it.getString("id"), it.getString("name")) })

    fun paths(institutionId: String) = JSONArray(seed.getJSONArray("paths").objects()
        .filter { it.getString("institutionId") == institutionId }.map { option(it.getString("id"), it.getString("name")) })

    fun subjects(pathId: String) = JSONArray(seed.getJSONArray("subjects").objects()
        .filter { subject -> subject.getJSONArray("paths").let { paths -> (0 until paths.length()).any { paths.getString(it) == pathId } } }
        .map { option(it.getString("id"), it.getString("name")) })

    private fun documents(module: String, call: Call) = seed.getJSONArray("documents").objects().filter { doc ->
        doc.getString("module") == module &&
            listOf("institutionId", "pathId", "subjectId", "year").all { key -> call.q(key).isBlank() || doc.optString(key) == call.q(key) }
    }

    fun years(call: Call) = JSONArray(documents(call.q("module"), call).map { it.getString("year") }.distinct().sortedDescending())

    private fun subjectName(id: String) = seed.getJSONArray("subjects").objects().firstOrNull { it.getString("id") == id }?.getString("name").orEmpty()

    fun content(module: String, call: Call): JSONArray {
        if (module == "testes-online") {
            return JSONArray(seed.getJSONArray("onlineTests").objects().filter { call.q("subjectId").isBlank() || it.getString("subjectId") == call.q("subjectId") }.map { test ->
                val questions = test.getJSONArray("questions").objects()
                JSONObject().put("id", test.getString("id")).put("title", "${test.getString("subject")} — Teste ${test.getInt("number")}")
                    .put("subject", test.getString("subject")).put("subjectId", test.getString("subjectId"))
                    .put("testNumber", test.getInt("number").toString()).put("questionCount", questions.size)
                    .put("optionCount", questions.maxOf { it.getJSONArray("options").length() }).put("hasAnswerKey", true)
                    .put("questions", JSONArray(questions.map { JSONObject().put("text", it.getString("text")).put("options", it.getJSONArray("options")) }).toString())
                    .put("status", "Publicado").put("action", "Resolver").put("fileUrl", JSONObject.NULL)
            })
        }
        return JSONArray(documents(module, call).map { doc ->
            val institution = seed.getJSONArray("institutions").objects().firstOrNull { it.getString("id") == doc.optString("institutionId") }
            val path = seed.getJSONArray("paths").objects().firstOrNull { it.getString("id") == doc.optString("pathId") }
            JSONObject().put("id", doc.getString("id")).put("title", doc.getString("title"))
                .put("institution", institution?.getString("name").orEmpty()).put("institutionId", doc.optString("institutionId"))
                .put("className", doc.optString("className").ifBlank { path?.getString("name").orEmpty() }).put("pathId", doc.optString("pathId"))
                .put("subject", subjectName(doc.optString("subjectId"))).put("subjectId", doc.optString("subjectId"))
                .put("year", doc.getString("year")).put("status", "Publicado").put("action", "Abrir")
                .put("fileUrl", if (doc.isNull("file")) JSONObject.NULL else "/uploads/${module}/${doc.getString("file")}")
        })
    }

    fun pdf(path: String): ByteArray {
        val name = path.substringAfterLast('/')
        if (!name.endsWith(".pdf") || name.contains("..")) throw ApiError(404, "Ficheiro não encontrado.")
        return PortalState::class.java.getResourceAsStream("/portal-stub/uploads/$name")?.use { it.readBytes() }
            ?: throw ApiError(404, "Ficheiro não encontrado.")
    }

    // ---- wallets and lives ----
    private fun wallet(email: String): Wallet {
        val wallet = wallets.getOrPut(email) { Wallet(day(), now()) }
        if (wallet.day != day()) {
            // Unused lives expire at midnight; the new day starts its own free-life clock.
            wallet.day = day(); wallet.anchor = now(); wallet.lives = 0; wallet.freeGranted = 0; wallet.videos = 0
        }
        // One free life at once, then one an hour, up to six a day.
        val due = minOf(FREE_LIVES_PER_DAY, 1 + ((now() - wallet.anchor) / HOUR).toInt())
        if (due > wallet.freeGranted) {
            wallet.lives += due - wallet.freeGranted
            wallet.freeGranted = due
        }
        return wallet
    }

    private fun todays(email: String) = attempts.filter { it.email == email && day(it.createdAt) == day() }
    private fun scoredToday(email: String) = todays(email).filter { !it.olympiad && it.official && it.percentage >= MINIMUM_PERCENT }
    private fun eligibleToday(email: String) = scoredToday(email).size >= 4 || todays(email).sumOf { it.points } >= 270

    @Synchronized fun walletJson(email: String): JSONObject {
        val wallet = wallet(email)
        val nextFree = if (wallet.freeGranted < FREE_LIVES_PER_DAY) wallet.anchor + wallet.freeGranted * HOUR else -1L
        val midnight = day().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return JSONObject().put("lives", wallet.lives).put("rewardedVideosToday", wallet.videos)
            .put("rewardedVideosRemaining", VIDEOS_PER_DAY - wallet.videos)
            .put("daily", JSONObject().put("scoredTests", scoredToday(email).size)
                .put("practiceTests", todays(email).count { !it.official }).put("olympiadEligible", eligibleToday(email))
                .put("megabytesEligible", eligibleToday(email)).put("scoredPoints", todays(email).sumOf { it.points }))
            .put("freeLivesGrantedToday", wallet.freeGranted).put("freeLivesRemainingToday", FREE_LIVES_PER_DAY - wallet.freeGranted)
            .put("freeLifeDailyLimit", FREE_LIVES_PER_DAY).put("rewardedVideoDailyLimit", VIDEOS_PER_DAY)
            .put("secondsUntilNextFreeLife", if (nextFree < 0) -1 else ((nextFree - now()) / 1000).toInt().coerceAtLeast(0))
            .put("serverTime", stamp(now())).put("nextFreeLifeAt", if (nextFree < 0) "" else stamp(nextFree))
            .put("secondsUntilDailyReset", ((midnight - now()) / 1000).toInt())
    }

    private fun spend(account: Account, lives: Int) {
        val wallet = wallet(account.email)
        if (wallet.lives < lives) throw ApiError(409, "Saldo insuficiente de vidas. Precisa de $lives vidas.")
        wallet.lives -= lives
    }

    @Synchronized fun rewardedVideo(account: Account, body: JSONObject): JSONObject {
        val token = body.optString("adToken")
        if (token.isBlank()) throw ApiError(400, "Vídeo inválido.")
        if (!usedAdTokens.add(token)) return walletJson(account.email).put("duplicate", true).put("earnedLives", 0)
        val wallet = wallet(account.email)
        if (wallet.videos >= VIDEOS_PER_DAY) throw ApiError(429, "Atingiu o limite de vídeos de hoje.")
        wallet.videos += 1
        wallet.lives += LIVES_PER_VIDEO
        return walletJson(account.email).put("earnedLives", LIVES_PER_VIDEO).put("duplicate", false)
    }

    // ---- online tests and olympiads ----
    private fun item(id: String, olympiad: Boolean): JSONObject =
        seed.getJSONArray(if (olympiad) "olympiads" else "onlineTests").objects().firstOrNull { it.getString("id") == id }
            ?: throw ApiError(404, "Prova não encontrada.")

    @Synchronized fun testStatus(itemId: String, email: String): JSONObject {
        val attempt = attempts.lastOrNull { it.itemId == itemId && it.email == email.lowercase() }
        return JSONObject().put("resolved", attempt != null).put("attempt", attempt?.let {
            JSONObject().put("points", it.points).put("score", it.score).put("totalQuestions", it.total)
        } ?: JSONObject.NULL)
    }

    @Synchronized fun open(account: Account, itemId: String, olympiad: Boolean, body: JSONObject): JSONObject {
        val item = item(itemId, olympiad)
        val requestId = body.optString("requestId")
        admissionByRequest[requestId]?.let { admissions[it] }?.let { return admissionJson(it) }
        if (olympiad) {
            if ((itemId to account.email) !in registrations) throw ApiError(403, "Inscreva-se na olimpíada antes de iniciar a prova.")
            if (attempts.any { it.olympiad && it.itemId == itemId && it.email == account.email }) throw ApiError(409, "Já realizou esta prova.")
        }
        spend(account, LIVES_PER_TEST)
        val minutes = if (olympiad) 60 else item.getInt("durationMinutes")
        val official = olympiad || attempts.none { it.itemId == itemId && it.email == account.email }
        val admission = Admission(UUID.randomUUID().toString(), account.email, itemId, olympiad, now(), now() + minutes * 60_000L, if (official) "official" else "practice")
        admissions[admission.id] = admission
        if (requestId.isNotBlank()) admissionByRequest[requestId] = admission.id
        return admissionJson(admission)
    }

    private fun admissionJson(admission: Admission) = JSONObject()
        .put("access", JSONObject().put("id", admission.id).put("startedAt", stamp(admission.startedAt))
            .put("expiresAt", stamp(admission.expiresAt)).put("mode", admission.mode).put("lifeCost", LIVES_PER_TEST))
        .put("wallet", walletJson(admission.email))

    @Synchronized fun submit(account: Account, itemId: String, olympiad: Boolean, body: JSONObject): JSONObject {
        val admission = admissions[body.optString("accessId")]
            ?.takeIf { it.email == account.email && it.itemId == itemId && it.olympiad == olympiad }
            ?: throw ApiError(403, "Acesso à prova inválido.")
        if (admission.used) throw ApiError(409, "Estas respostas já foram registadas.")
        if (now() > admission.expiresAt + 120_000) throw ApiError(410, "O prazo desta prova terminou.")
        admission.used = true
        val questions = item(itemId, olympiad).getJSONArray("questions").objects()
        val answers = body.optJSONArray("answers") ?: JSONArray()
        val correction = JSONArray()
        var score = 0
        questions.forEachIndexed { index, question ->
            val answer = answers.optString(index).trim().uppercase()
            val correct = answer == question.getString("answer")
            if (correct) score++
            correction.put(JSONObject().put("question", index + 1).put("answer", answer).put("correctAnswer", question.getString("answer"))
                .put("correct", correct).put("unanswered", answer.isBlank()))
        }
        val total = questions.size
        val percentage = if (total == 0) 0 else score * 100 / total
        val item = item(itemId, olympiad)
        val attempt = Attempt(
            UUID.randomUUID().toString(), account.email, account.name, olympiad, itemId,
            if (olympiad) item.getString("name") else "${item.getString("subject")} — Teste ${item.getInt("number")}",
            item.getString("subject"), score, total, percentage, score * POINTS_PER_ANSWER, admission.mode == "official", now(), correction
        )
        attempts += attempt
        return JSONObject().put("attempt", attemptJson(attempt).put("lifeCost", LIVES_PER_TEST)
            .put("errors", correction.objects().count { !it.getBoolean("correct") && !it.getBoolean("unanswered") })
            .put("unanswered", correction.objects().count { it.getBoolean("unanswered") })
            .put("official", attempt.official).put("training", !attempt.official))
    }

    private fun position(attempt: Attempt): Int = attempts.filter { it.itemId == attempt.itemId && it.olympiad == attempt.olympiad && it.official }
        .sortedWith(compareByDescending<Attempt> { it.score }.thenBy { it.createdAt }).indexOf(attempt) + 1

    private fun attemptJson(attempt: Attempt) = JSONObject().put("id", attempt.id).put("score", attempt.score)
        .put("totalQuestions", attempt.total).put("percentage", attempt.percentage).put("points", attempt.points)
        .put("position", if (attempt.official) position(attempt) else JSONObject.NULL).put("resultAvailable", true)
        .put("correctionLocked", !attempt.unlocked).put("correction", if (attempt.unlocked) attempt.correction else JSONArray())

    @Synchronized fun hint(account: Account, body: JSONObject): JSONObject {
        val questions = item(body.optString("preExameId"), false).getJSONArray("questions").objects()
        val number = body.optInt("questionNumber")
        val question = questions.getOrNull(number - 1) ?: throw ApiError(400, "Questão inválida.")
        spend(account, 1)
        return JSONObject().put("questionNumber", number).put("correctAnswer", question.getString("answer")).put("wallet", walletJson(account.email))
    }

    @Synchronized fun unlockCorrection(account: Account, body: JSONObject): JSONObject {
        val attempt = attempts.firstOrNull { it.id == body.optString("attemptId") && it.email == account.email }
            ?: throw ApiError(404, "Tentativa não encontrada.")
        if (!attempt.unlocked) {
            spend(account, 1)
            attempt.unlocked = true
        }
        return JSONObject().put("correction", attempt.correction).put("wallet", walletJson(account.email))
    }

    @Synchronized fun startStudy(body: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        studySessions[token] = JSONObject().put("email", body.optString("studentEmail")).put("subject", body.optString("subject"))
            .put("activeSeconds", 0).put("ended", false)
        return JSONObject().put("sessionToken", token)
    }

    @Synchronized fun studyBeat(body: JSONObject, end: Boolean): JSONObject {
        val session = studySessions[body.optString("sessionToken")] ?: throw ApiError(404, "Sessão de estudo não encontrada.")
        if (session.getBoolean("ended")) throw ApiError(410, "Sessão de estudo terminada.")
        session.put("activeSeconds", session.getInt("activeSeconds") + body.optInt("activeSeconds")).put("ended", end)
        return JSONObject().put("ok", true)
    }

    @Synchronized fun olympiads(email: String) = JSONArray(seed.getJSONArray("olympiads").objects().map { olympiad ->
        val id = olympiad.getString("id")
        val address = email.trim().lowercase()
        val attempt = attempts.firstOrNull { it.olympiad && it.itemId == id && it.email == address }
        val registered = (id to address) in registrations
        val questions = olympiad.getJSONArray("questions").objects()
        JSONObject().put("id", id).put("name", olympiad.getString("name")).put("description", olympiad.getString("description"))
            .put("subject", olympiad.getString("subject")).put("examDate", olympiad.getString("examDate"))
            .put("duration", olympiad.getString("duration")).put("status", if (attempt != null) "Concluída" else "Aberta")
            .put("questionCount", questions.size).put("optionCount", 5).put("isRegistered", registered)
            .put("attemptAllowed", registered && attempt == null).put("resultAvailable", attempt != null).put("fileUrl", JSONObject.NULL)
            .put("questions", JSONArray(questions.map { JSONObject().put("text", it.getString("text")).put("options", it.getJSONArray("options")) }))
            .put("eligible", address.isNotBlank() && eligibleToday(address))
            .put("result", attempt?.let { attemptJson(it) } ?: JSONObject.NULL)
    })

    @Synchronized fun registerOlympiad(body: JSONObject): JSONObject {
        val id = item(body.optString("olympiadId"), true).getString("id")
        registrations += id to student(body.optString("studentEmail")).email
        return JSONObject().put("ok", true)
    }

    @Synchronized fun olympiadCorrection(attemptId: String, email: String): JSONObject {
        val attempt = attempts.firstOrNull { it.id == attemptId && it.olympiad && it.email == email.trim().lowercase() }
            ?: throw ApiError(404, "Correção não encontrada.")
        return JSONObject().put("correction", attempt.correction)
    }

    // ---- rankings and profile ----
    private fun inPeriod(attempt: Attempt, period: String): Boolean {
        val date = day(attempt.createdAt)
        return when (period) {
            "daily" -> date == day()
            "weekly" -> !date.isBefore(day().with(DayOfWeek.MONDAY))
            "monthly" -> !date.isBefore(day().withDayOfMonth(1))
            else -> true
        }
    }

    @Synchronized fun ranking(period: String, subject: String): JSONArray {
        val pool = attempts.filter { it.official && (if (period == "olympiad") it.olympiad else !it.olympiad) && inPeriod(it, period) }
            .filter { subject.isBlank() || it.subject.equals(subject, ignoreCase = true) }
        val groups = pool.groupBy { if (period == "edition") it.email to "Geral" else it.email to it.subject }
        val rows = groups.map { (key, list) ->
            JSONObject().put("student", list.first().name).put("points", list.sumOf { it.points })
                .put("percentage", list.map { it.percentage }.average().toInt()).put("subject", key.second)
        }
        return JSONArray(rows.groupBy { it.getString("subject") }.values.flatMap { bySubject ->
            bySubject.sortedWith(compareByDescending<JSONObject> { it.getInt("points") }.thenByDescending { it.getInt("percentage") })
                .mapIndexed { index, row -> row.put("position", index + 1) }
        })
    }

    fun rankingSubjects() = JSONArray(seed.getJSONArray("subjects").objects().map { option(it.getString("id"), it.getString("name")) })

    private fun stats(list: List<Attempt>) = JSONObject().put("attempts", list.size).put("officialAttempts", list.count { it.official })
        .put("practiceAttempts", list.count { !it.official }).put("pendingResults", 0).put("points", list.sumOf { it.points })
        .put("accuracy", if (list.isEmpty()) JSONObject.NULL else list.map { it.percentage }.average())
        .put("bestPercentage", list.maxOfOrNull { it.percentage.toDouble() } ?: JSONObject.NULL)

    private fun categoryOf(attempt: Attempt) = if (attempt.olympiad) "olympiads" else "testes-online"

    @Synchronized fun dashboard(account: Account, period: String, category: String): JSONObject {
        val start = when (period) {
            "weekly" -> day().with(DayOfWeek.MONDAY)
            "monthly" -> day().withDayOfMonth(1)
            else -> day()
        }
        val inRange = attempts.filter { it.email == account.email && inPeriod(it, period) }
        val selected = inRange.filter { category == "all" || categoryOf(it) == category }.sortedBy { it.createdAt }
        val half = selected.size / 2
        val trend = if (selected.size < 2) JSONObject.NULL
        else selected.drop(half).map { it.percentage }.average() - selected.take(half).map { it.percentage }.average()
        return JSONObject()
            .put("student", JSONObject().put("name", account.name).put("email", account.email).put("username", account.username))
            .put("range", JSONObject().put("period", period).put("startDate", start.toString()).put("endDate", day().toString()))
            .put("category", category).put("summary", stats(selected))
            .put("categories", JSONArray(listOf("pre-exames", "testes-online", "olympiads").map { id -> stats(inRange.filter { categoryOf(it) == id }).put("id", id) }))
            .put("history", JSONArray(selected.reversed().take(20).map {
                JSONObject().put("id", it.id).put("category", categoryOf(it)).put("title", it.title).put("subject", it.subject)
                    .put("createdAt", stamp(it.createdAt)).put("official", it.official).put("resultAvailable", true)
                    .put("score", it.score).put("totalQuestions", it.total).put("percentage", it.percentage.toDouble()).put("points", it.points)
            }))
            .put("historyTotal", selected.size).put("overallTrend", JSONObject().put("delta", trend))
    }

    // ---- merit rewards ----
    private fun rewards() = seed.getJSONArray("rewards").objects()
    fun rewardsJson() = JSONArray(rewards().map { JSONObject(it.toString()).put("status", "active") })

    // Whether the student meets a category's rule, and why not when not.
    private fun meritReason(email: String, category: String): String? = when {
        !eligibleToday(email) -> "Ainda não é elegível: conclua 4 testes com pelo menos 30% ou alcance 270 pontos hoje."
        category == "olympiad_daily" && todays(email).none { it.olympiad && it.percentage >= MINIMUM_PERCENT } ->
            "Ainda não é elegível: realize a Olimpíada de hoje com pelo menos 30%."
        category == "weekly" && day().dayOfWeek.value > 5 -> "O mérito semanal é atribuído de segunda a sexta."
        else -> null
    }

    // The merit codes given out so far.
    @Synchronized fun outboxCodes(): List<String> = meritCodes.keys.toList()

    @Synchronized fun obtainCode(account: Account, category: String): JSONObject {
        val reward = rewards().firstOrNull { it.getString("category") == category } ?: throw ApiError(400, "Categoria de mérito inválida.")
        meritReason(account.email, category)?.let { throw ApiError(403, it) }
        val code = "MER-" + UUID.randomUUID().toString().take(8).uppercase()
        meritCodes[code] = MeritCode(code, category, account.email, now())
        return JSONObject().put("message", "Código de mérito gerado.")
            .put("codes", JSONArray().put(JSONObject().put("code", code).put("name", reward.getString("name")).put("description", reward.getString("description"))))
    }

    @Synchronized fun redeem(account: Account, body: JSONObject): JSONObject {
        val merit = meritCodes[body.optString("code").trim().uppercase()]?.takeIf { it.category == body.optString("category") }
            ?: throw ApiError(400, "Código de mérito não encontrado nesta categoria.")
        val reward = rewards().first { it.getString("category") == merit.category }
        val prize = JSONObject().put("id", reward.getString("id")).put("name", reward.getString("name")).put("amount", reward.getDouble("amount"))
        if (merit.redeemed) throw ApiError(409, "Este código de mérito já foi resgatado.")
        // Without a wallet the code's prize is shown; with one the prize is claimed for it.
        val provider = body.optString("provider")
        if (provider.isBlank()) return JSONObject().put("state", "prize").put("message", "Código premiado.").put("prize", prize)
        val phone = body.optString("phone")
        if (!phone.matches(Regex("^[0-9]{9}$"))) throw ApiError(400, "Número de celular inválido.")
        merit.redeemed = true
        claims += Claim(UUID.randomUUID().toString(), account.email, reward.getString("id"), merit.code, merit.category, reward.getDouble("amount"), provider, phone, now(), "pending")
        return JSONObject().put("state", "registered").put("message", "Prémio registado.").put("prize", prize)
    }

    @Synchronized fun eligibility(account: Account) = JSONArray(rewards().map { reward ->
        val category = reward.getString("category")
        val code = meritCodes.values.lastOrNull { it.email == account.email && it.category == category }
        val claim = claims.lastOrNull { it.email == account.email && it.category == category }
        val reason = meritReason(account.email, category)
        JSONObject().put("reward", JSONObject(reward.toString())).put("eligible", reason == null).put("reason", reason.orEmpty())
            .put("points", todays(account.email).sumOf { it.points }).put("completedTests", scoredToday(account.email).size)
            .put("meritCode", code?.code ?: JSONObject.NULL).put("action", if (claim != null) "claimed" else "obtain").put("claimId", claim?.id.orEmpty())
    })

    private fun claimJson(claim: Claim) = JSONObject().put("id", claim.id)
        .put("premioName", rewards().first { it.getString("id") == claim.rewardId }.getString("name")).put("meritCode", claim.code)
        .put("status", claim.status).put("amount", claim.amount).put("provider", claim.provider).put("phone", claim.phone)
        .put("paymentReference", "").put("createdAt", stamp(claim.createdAt)).put("premioId", claim.rewardId).put("category", claim.category)

    @Synchronized fun claims(account: Account) = JSONArray(claims.filter { it.email == account.email }.map(::claimJson))

    @Synchronized fun entries(account: Account) = JSONArray(meritCodes.values.filter { it.email == account.email }.map { code ->
        val reward = rewards().first { it.getString("category") == code.category }
        JSONObject().put("id", code.code).put("meritCode", code.code).put("status", if (code.redeemed) "resgatado" else "em sorteio")
            .put("category", code.category).put("draw", JSONObject().put("name", reward.getString("name")).put("amount", reward.getDouble("amount"))
                .put("closesAt", stamp(day().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())))
    })

    @Synchronized fun requestReward(account: Account, body: JSONObject): JSONObject {
        val reward = rewards().firstOrNull { it.getString("id") == body.optString("premioId") } ?: throw ApiError(404, "Prémio não encontrado.")
        meritReason(account.email, reward.getString("category"))?.let { throw ApiError(403, it) }
        val claim = Claim(UUID.randomUUID().toString(), account.email, reward.getString("id"), body.optString("meritCode"), reward.getString("category"),
            reward.getDouble("amount"), body.optString("provider"), body.optString("phone"), now(), "pending")
        claims += claim
        return claimJson(claim)
    }

    @Synchronized fun destination(account: Account, body: JSONObject): JSONObject {
        val claim = claims.firstOrNull { it.id == body.optString("claimId") && it.email == account.email } ?: throw ApiError(404, "Pedido não encontrado.")
        claim.provider = body.optString("provider")
        claim.phone = body.optString("phone")
        return claimJson(claim)
    }

    // ---- usage audit ----
    @Synchronized fun usageStart(body: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        usage[token] = UsageSession(body.optString("installationId"), body.optString("screen"))
        return JSONObject().put("sessionToken", token)
    }

    @Synchronized fun usageBeat(body: JSONObject): JSONObject {
        val session = usage[body.optString("sessionToken")]?.takeIf { it.installationId == body.optString("installationId") }
            ?: throw ApiError(401, "Sessão de utilização desconhecida.")
        if (session.ended) throw ApiError(410, "Sessão de utilização terminada.")
        session.beats += body
        session.screen = body.optString("screen")
        session.ended = body.optBoolean("ended")
        return JSONObject().put("ok", true)
    }

    companion object {
        const val HOUR = 3_600_000L
        const val FREE_LIVES_PER_DAY = 6
        const val VIDEOS_PER_DAY = 6
        const val LIVES_PER_VIDEO = 3
        const val LIVES_PER_TEST = 2
        const val POINTS_PER_ANSWER = 10
        const val MINIMUM_PERCENT = 30

        fun loadSeed(): JSONObject = JSONObject(
            PortalState::class.java.getResourceAsStream("/portal-stub/seed.json")!!.bufferedReader(Charsets.UTF_8).readText()
        )
    }
}
