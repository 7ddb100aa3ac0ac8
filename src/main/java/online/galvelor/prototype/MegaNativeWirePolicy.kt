/*
 * Screens API request paths and checks native JSON responses before they are used. acceptsPath
 * runs every check inside runCatching, so any failed require or error call makes it return false.
 * parseResponse accepts exactly one JSON object or array with nothing after it. responseEnvelope
 * wraps that value with ok and status fields and adds an error code for non-2xx statuses.
 */
package online.galvelor.prototype

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object MegaNativeWirePolicy {
    private val prefixes = listOf("/api/account/", "/api/community/", "/api/monetization/", "/api/v1/", "/api/party/")
    /**
     * A query string is allowed only on these exact paths; a query on any other path fails.
     */
    private val queryKeys = mapOf(
        "/api/community/search" to setOf("q"),
        "/api/v1/leaderboard" to setOf("scope", "region", "league", "metric"),
    )

    // Accepts only relative, printable API paths under known prefixes, with whitelisted, non-repeated query keys.
    fun acceptsPath(value: String): Boolean = runCatching {
        require(value.length in 1..512 && value.none { it.code < 0x21 || it.code > 0x7e || it == '\\' })
        val parsed = URI(value)
        require(parsed.scheme == null && parsed.rawAuthority == null && parsed.rawFragment == null)
        val path = parsed.rawPath ?: error("PATH_REQUIRED")
        // Refusing any '%' means the '..' and '//' checks see the path exactly as sent.
        require(prefixes.any(path::startsWith) && listOf("..", "//", "%").none(path::contains))
        parsed.rawQuery?.let {
            val allowed = queryKeys[path] ?: error("QUERY_NOT_ALLOWED")
            val keys = mutableSetOf<String>()
            it.split('&').forEach { pair ->
                val parts = pair.split('=', limit = 2)
                // keys.add returns false on a repeated key, so "q=a&q=b" fails, as does a pair
                // without '='.
                require(parts.size == 2 && parts[0] in allowed && keys.add(parts[0]))
                // Values are decoded before checking, so "%0A" fails as a control character; a
                // malformed escape throws and fails too.
                require(URLDecoder.decode(parts[1], "UTF-8").all { item -> item.code >= 0x20 && item.code != 0x7f })
            }
        }
    }.isSuccess

    fun parseResponse(text: String): Any {
        val tokener = JSONTokener(text)
        val parsed = tokener.nextValue()
        require(parsed is JSONObject || parsed is JSONArray) { "INVALID_NATIVE_RESPONSE" }
        // nextClean returns 0 only at end of input, so trailing text such as "{} x" is rejected.
        require(tokener.nextClean().toInt() == 0) { "INVALID_NATIVE_RESPONSE" }
        return parsed
    }

    fun responseEnvelope(status: Int, text: String): JSONObject {
        // An invalid body throws here, so no envelope is built.
        val data = parseResponse(text)
        return JSONObject().put("ok", status in 200..299).put("status", status).put("data", data).apply {
            if (status !in 200..299) {
                // The body's error code is kept only if it is an upper-case identifier of up to 64
                // characters, such as "RATE_LIMITED"; otherwise "SERVICE_UNAVAILABLE" is used.
                put("error", ((data as? JSONObject)?.optString("error", "") ?: "").takeIf { Regex("^[A-Z][A-Z0-9_]{0,63}$").matches(it) } ?: "SERVICE_UNAVAILABLE")
            }
        }
    }
}
