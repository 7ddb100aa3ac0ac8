// Stand-in for the game's server, which is not part of this project: a small HTTP server on
// 127.0.0.1 and a free port with its state in memory, started by the tests. The app reaches it
// through the origin given to MegaNativeHttpClient. It answers what the session manager and a
// request need: native challenge, token, refresh, logout and email, and echoes any other path.
package online.galvelor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.json.JSONTokener

class GameServerStandIn : AutoCloseable {
    private class Grant(val actor: String, val refresh: String)
    private class MailChallenge(val session: String, val address: String, val code: String, val reset: Boolean)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    private val challenges = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val mailChallenges = ConcurrentHashMap<String, MailChallenge>()

    /** The last code mailed to each address, read as the user reads mail. */
    val mailbox = ConcurrentHashMap<String, String>()

    /** Every path asked, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Revokes every refresh and access token of [actor], as a sign-out on all devices does. */
    fun revokeAll(actor: String) {
        refreshTokens.values.removeIf { it == actor }
        accessTokens.values.removeIf { it.actor == actor }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += path
        val text = String(exchange.requestBody.readBytes(), Charsets.UTF_8)
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val (status, body) = try {
            val parsed = if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue()
            route(exchange, path, parsed, parsed as? JSONObject ?: JSONObject(), bearer)
        } catch (_: Exception) {
            400 to error("BAD_REQUEST")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, path: String, parsed: Any, json: JSONObject, bearer: String): Pair<Int, JSONObject> {
        return when (path) {
            "/api/account/native/challenge" -> {
                val state = token()
                val nonce = token()
                challenges[state] = nonce
                200 to JSONObject().put("state", state).put("nonce", nonce)
            }
            "/api/account/native/token" -> {
                val nonce = challenges.remove(json.optString("state")) ?: return 400 to error("STATE_INVALID")
                val payload = json.optString("idToken").split('.').getOrNull(1) ?: return 400 to error("ID_TOKEN_INVALID")
                val claims = JSONObject(String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8))
                if (claims.optString("nonce") != nonce) return 400 to error("NONCE_MISMATCH")
                200 to issue(json.optString("provider") + ":" + claims.getString("sub"))
            }
            "/api/account/native/refresh" -> {
                val actor = refreshTokens.remove(json.optString("refreshToken")) ?: return 401 to error("REFRESH_REVOKED")
                200 to issue(actor)
            }
            "/api/account/native/logout" -> {
                val grant = accessTokens[bearer] ?: return 401 to error("UNAUTHENTICATED")
                if (json.optBoolean("allDevices")) revokeAll(grant.actor) else {
                    accessTokens.remove(bearer)
                    refreshTokens.remove(grant.refresh)
                }
                200 to JSONObject().put("ok", true)
            }
            "/api/account/native/email" -> email(json, bearer)
            else -> {
                val actor = accessTokens[bearer]?.actor ?: return 401 to error("UNAUTHENTICATED")
                val asked = JSONObject().put("path", path).put("query", exchange.requestURI.rawQuery).put("actor", actor)
                if (exchange.requestMethod == "POST") {
                    asked.put("body", parsed).put("idempotencyKey", exchange.requestHeaders.getFirst("Idempotency-Key"))
                }
                200 to asked
            }
        }
    }

    private fun email(json: JSONObject, bearer: String): Pair<Int, JSONObject> {
        return when (val action = json.optString("action")) {
            "continue", "forgot" -> {
                val address = json.optString("email")
                if (!address.matches(Regex("^[^@\\s]+@[^@\\s]+$"))) return 400 to error("EMAIL_INVALID")
                val code = (100_000 + random.nextInt(900_000)).toString()
                val challengeId = token().take(16)
                val challenge = MailChallenge(token(), address, code, action == "forgot")
                mailbox[address] = code
                mailChallenges[challengeId] = challenge
                val out = JSONObject().put("challengeId", challengeId).put("sessionToken", challenge.session)
                200 to if (challenge.reset) out.put("message", "If the address has an account, a code was sent.")
                else out.put("verificationRequired", true).put("maskedEmail", address.first() + "***" + address.substring(address.indexOf('@')))
            }
            "verify" -> {
                val challengeId = json.optString("challengeId")
                val challenge = mailChallenges[challengeId] ?: return 400 to error("EMAIL_CHALLENGE_INVALID")
                if (bearer != challenge.session && !accessTokens.containsKey(bearer)) return 401 to error("EMAIL_SESSION_INVALID")
                if (json.optString("code") != challenge.code) return 400 to error("EMAIL_CODE_INVALID")
                mailChallenges.remove(challengeId)
                200 to if (challenge.reset) JSONObject().put("resetReady", true).put("challengeId", challengeId)
                else issue("email:" + challenge.address)
            }
            else -> 400 to error("EMAIL_ACTION_INVALID")
        }
    }

    private fun issue(actor: String): JSONObject {
        val access = "${token()}.${token()}.${token()}"
        val refresh = token()
        refreshTokens[refresh] = actor
        accessTokens[access] = Grant(actor, refresh)
        return JSONObject().put("accessToken", access).put("refreshToken", refresh).put("expiresIn", 900).put("actorId", actor)
    }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    private fun error(code: String) = JSONObject().put("error", code)
}
