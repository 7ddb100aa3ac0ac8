package online.galvelor.prototype

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.Executors

/**
 * The game server's transport. Requests run off the main thread; every completion runs on the main
 * thread with the status and body of any HTTP answer, error statuses included, or ONLINE_UNAVAILABLE
 * when no answer came.
 */
internal class MegaNativeHttpClient(private val origin: String) {
    private val io = Executors.newCachedThreadPool { Thread(it, "galvelor-http").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var accessToken: String? = null

    /** The online target is on and the origin is an absolute http(s) URL. */
    fun isConfigured(): Boolean = BuildConfig.MEGA_ONLINE_TARGET && runCatching {
        URI(origin).let { it.scheme in listOf("http", "https") && !it.host.isNullOrEmpty() }
    }.getOrDefault(false)

    fun installVerifiedAccessToken(token: String) {
        accessToken = token
    }

    fun revokeLocalAccess() {
        accessToken = null
    }

    fun request(path: String, method: String, body: String?, key: String?, complete: (Result<Pair<Int, String>>) -> Unit) =
        send(path, method, accessToken, body, key, complete)

    fun authRequest(path: String, bearer: String?, body: String, complete: (Result<Pair<Int, String>>) -> Unit) =
        send(path, "POST", bearer, body, null, complete)

    private fun send(
        path: String,
        method: String,
        bearer: String?,
        body: String?,
        key: String?,
        complete: (Result<Pair<Int, String>>) -> Unit
    ) = io.execute {
        val result = runCatching {
            val connection = URL(origin + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.setRequestProperty("Accept", "application/json")
                bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                key?.let { connection.setRequestProperty("Idempotency-Key", it) }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                status to (stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "")
            } finally {
                connection.disconnect()
            }
        }.recoverCatching { throw IOException("ONLINE_UNAVAILABLE", it) }
        main.post { complete(result) }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
    }
}
