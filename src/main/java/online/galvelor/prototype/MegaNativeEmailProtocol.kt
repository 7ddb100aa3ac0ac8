/*
 * Filters email-auth server replies before they reach the page. Error codes must match a strict
 * pattern, and continuation tokens must fit a length and character set. unlinked copies only
 * listed public fields, and only after an action-specific check passes.
 */
package online.galvelor.prototype

import org.json.JSONObject

// validates email-auth responses from the server and keeps only the public fields
internal object MegaNativeEmailProtocol {
    /**
     * "RATE_LIMITED" passes, while "bad code" becomes SERVICE_UNAVAILABLE.
     */
    private val errorCode = Regex("^[A-Z][A-Z0-9_]{0,63}$")
    /**
     * Tokens shorter than 24 characters or containing other characters yield null.
     */
    private val anonymousToken = Regex("^[A-Za-z0-9_-]{24,2048}$")
    private val publicFields = listOf(
        "verificationRequired", "challengeId", "email", "maskedEmail", "message",
        "resetReady", "expiresAt", "resendAt"
    )

    fun error(code: String, status: Int = 0): JSONObject = JSONObject()
        .put("ok", false)
        .put("error", code.takeIf { errorCode.matches(it) } ?: "SERVICE_UNAVAILABLE")
        .put("status", status)

    fun anonymousContinuation(server: JSONObject): String? =
        server.optString("sessionToken", "").takeIf { anonymousToken.matches(it) }

    fun unlinked(action: String, server: JSONObject): JSONObject {
        val challengeOk = server.optString("challengeId", "").let { it.isNotEmpty() && it.length <= 64 }
        // Each action needs its own marker field; unknown actions always fail.
        val modeOk = when (action) {
            "continue" -> server.optBoolean("verificationRequired", false)
            "forgot" -> server.optString("message", "").isNotEmpty()
            "verify" -> server.optBoolean("resetReady", false)
            else -> false
        }
        // require throws IllegalArgumentException with this message, which the caller has to
        // catch.
        require(challengeOk && modeOk) { "EMAIL_RESPONSE_INVALID" }
        val output = JSONObject().put("ok", true).put("linked", false)
        // JSON null fields are skipped; other fields are copied as they are.
        publicFields.forEach { field -> if (server.has(field) && !server.isNull(field)) output.put(field, server.get(field)) }
        return output
    }
}
