// Stand-in for the exam portal's API, which can't be had here: a small HTTP server on 127.0.0.1
// (the JDK's built-in server and org.json) that serves every path the app's ExamApi calls, from
// the seed data in stubs/api/seed and the state it keeps (see PortalState). Tests start it
// in-process; `main` starts it as a program (port as the first argument, 8765 by default).
package portalstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// A failed call: the status and the message the app may show.
class ApiError(val status: Int, override val message: String) : Exception(message)

// One call as the routes see it.
class Call(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val bearer: String?) {
    fun q(name: String) = query[name].orEmpty()
}

class PortalStubServer(@Volatile var state: PortalState = PortalState(), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = Executors.newFixedThreadPool(8)
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): PortalStubServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            state.requestLog += "${exchange.requestMethod} $path"
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }.associate {
                val parts = it.split('=', limit = 2)
                decode(parts[0]) to decode(parts.getOrElse(1) { "" })
            }
            if (path.startsWith("/uploads/") || path == "/api/files/pdf") {
                val file = state.pdf(if (path == "/api/files/pdf") query["path"].orEmpty() else decode(path))
                exchange.responseHeaders.add("Content-Type", "application/pdf")
                exchange.sendResponseHeaders(200, file.size.toLong())
                exchange.responseBody.use { it.write(file) }
                return
            }
            val raw = exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()
            val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val result = route(Call(exchange.requestMethod, path, query, body, bearer))
            send(exchange, 200, result.toString())
        } catch (error: ApiError) {
            send(exchange, error.status, JSONObject().put("message", error.message).toString())
        } catch (gone: java.io.IOException) {
            // The client went away before the answer was written.
        } catch (error: Exception) {
            error.printStackTrace()
            send(exchange, 500, JSONObject().put("message", "Erro interno.").toString())
        }
    }

    private fun route(call: Call): Any {
        val s = state
        val p = call.path
        return when (call.method to p) {
            "GET" to "/api/portal-settings" -> s.settings()
            "GET" to "/api/academic/institutions" -> s.institutions(call.q("nivel"))
            "GET" to "/api/academic/paths" -> s.paths(call.q("institutionId"))
            "GET" to "/api/academic/subjects" -> s.subjects(call.q("pathId"))
            "GET" to "/api/academic/years" -> s.years(call)
            "GET" to "/api/exames", "GET" to "/api/matrizes", "GET" to "/api/editais", "GET" to "/api/testes-online" ->
                JSONObject().put("data", s.content(p.removePrefix("/api/"), call))
            "POST" to "/api/auth/mobile/login" -> s.login(call.body)
            "POST" to "/api/auth/register-student/request" -> s.requestRegistration(call.body)
            "POST" to "/api/auth/register-student/confirm" -> s.confirmRegistration(call.body)
            "POST" to "/api/auth/password-reset/request" -> s.requestPasswordReset(call.body)
            "POST" to "/api/auth/password-reset/confirm" -> s.confirmPasswordReset(call.body)
            "GET" to "/api/engagement/wallet" -> s.walletJson(s.student(call.q("email")).email)
            "POST" to "/api/engagement/rewarded-video" -> s.rewardedVideo(s.authorized(call), call.body)
            "GET" to "/api/testes-online/status" -> s.testStatus(call.q("preExameId"), call.q("email"))
            "POST" to "/api/testes-online/start" -> s.open(s.authorized(call), call.body.optString("preExameId"), false, call.body)
            "POST" to "/api/olimpiadas/start" -> s.open(s.authorized(call), call.body.optString("olympiadId"), true, call.body)
            "POST" to "/api/testes-online/submit" -> s.submit(s.authorized(call), call.body.optString("preExameId"), false, call.body)
            "POST" to "/api/olimpiadas/submit" -> s.submit(s.authorized(call), call.body.optString("olympiadId"), true, call.body)
            "POST" to "/api/testes-online/hint" -> s.hint(s.authorized(call), call.body)
            "POST" to "/api/engagement/corrections/unlock" -> s.unlockCorrection(s.authorized(call), call.body)
            "POST" to "/api/engagement/sessions/start" -> s.startStudy(call.body)
            "POST" to "/api/engagement/sessions/heartbeat" -> s.studyBeat(call.body, end = false)
            "POST" to "/api/engagement/sessions/end" -> s.studyBeat(call.body, end = true)
            "GET" to "/api/olimpiadas" -> JSONObject().put("data", s.olympiads(call.q("email")))
            "POST" to "/api/olimpiadas/register" -> s.registerOlympiad(call.body)
            "GET" to "/api/olimpiadas/correction" -> s.olympiadCorrection(call.q("attemptId"), call.q("email"))
            "GET" to "/api/engagement/rankings" -> JSONObject().put("data", s.ranking(call.q("period"), call.q("subject")))
            "GET" to "/api/engagement/rankings/subjects" -> s.rankingSubjects()
            "GET" to "/api/finance-settings" -> s.finance()
            "GET" to "/api/engagement/profile" -> s.dashboard(s.authorized(call), call.q("period"), call.q("category"))
            "GET" to "/api/premios" -> s.rewardsJson()
            "GET" to "/api/premios/eligibility" -> s.eligibility(s.authorized(call))
            "GET" to "/api/premios/mine" -> s.claims(s.authorized(call))
            "GET" to "/api/premios/entries" -> s.entries(s.authorized(call))
            "POST" to "/api/premios/request" -> s.requestReward(s.authorized(call), call.body)
            "POST" to "/api/premios/destination" -> s.destination(s.authorized(call), call.body)
            "POST" to "/api/premios/code" -> s.obtainCode(s.authorized(call), call.body.optString("category"))
            "POST" to "/api/premios/redeem" -> s.redeem(s.authorized(call), call.body)
            "POST" to "/api/audit/usage/start" -> s.usageStart(call.body)
            "POST" to "/api/audit/usage/heartbeat" -> s.usageBeat(call.body)
            else -> throw ApiError(404, "Recurso não encontrado.")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PortalStubServer(port = args.firstOrNull()?.toInt() ?: 8765).start()
            println("Portal API stand-in on ${server.origin} (emailed codes are printed here)")
        }
    }
}

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
