/*
 * Keeps one native sign-in session in memory and its refresh credential in the vault, and drives
 * the account endpoints that create, rotate, restore and end that session. Answers from sign-in,
 * linked email and refresh all go through applyServerResponse, which checks the token shapes,
 * saves the refresh credential on the io pool, then installs the session and the access token into
 * the transport on the main looper. Refreshes are merged: the first caller starts a rotation
 * numbered by rotationGeneration, later callers wait in pendingRefresh, and finishRotation
 * releases them once for that number, whether the server answered or a watchdog fired. close()
 * shuts both executors, so it must be the last call.
 */
package online.galvelor.prototype

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Completions from the io pool and from the watchdogs are posted to the main looper; challenge and
 * the input checks in signIn complete on the caller's thread instead.
 */
internal class MegaNativeSessionManager(
    private val vault: MegaSecureSessionVault,
    private val transport: MegaNativeHttpClient
) {
    /**
     * INVALID covers bad input or a malformed answer, UNAVAILABLE covers transport failures,
     * non-2xx statuses and timeouts, and REVOKED covers a 401 during rotation or the revoked flag
     * being set.
     */
    enum class Outcome { OK, INVALID, UNAVAILABLE, REVOKED }

    /**
     * expiresAt is in epoch milliseconds, computed as now() plus the server's TTL in seconds times
     * 1000.
     */
    data class Session(
        val accessToken: String,
        val refreshToken: String?,
        val expiresAt: Long,
        val actorId: String?
    )

    // Work handed in after close(), such as saving a late answer's credential or a restore's refresh, is dropped.
    private val io = ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(),
        { Thread(it, "galvelor-session-io").apply { isDaemon = true } }, ThreadPoolExecutor.DiscardPolicy())
    /**
     * Holds the timeout tasks for refresh and restore; shutdownNow in close() drops any that are
     * still pending.
     */
    private val watchdogs = ScheduledThreadPoolExecutor(1,
        { Thread(it, "galvelor-session-watchdog").apply { isDaemon = true } }, ThreadPoolExecutor.DiscardPolicy())
    private val main = Handler(Looper.getMainLooper())
    /**
     * Callbacks waiting on the rotation that is in flight; each is called once, by finishRotation
     * or by close().
     */
    private val pendingRefresh = mutableListOf<(Outcome) -> Unit>()
    private var session: Session? = null
    /**
     * Bearer for the anonymous email flow before any session exists; it is cleared once an account
     * is linked or when a 401 rejects it.
     */
    @Volatile private var emailSessionToken: String? = null
    private var refreshing = false
    /**
     * Set only by revokeEverything; until a new session is applied or signOut runs, refresh and
     * restoreIfStored answer REVOKED at once.
     */
    @Volatile private var revoked = false
    /**
     * Incremented by each refresh; an answer or timeout carrying an older number is treated as
     * stale.
     */
    private var rotationGeneration = 0L
    var providerAdapters: Set<String> = emptySet()

    fun currentAccessToken(): String? = synchronized(this) { session?.accessToken }
    /**
     * Returns whether a session exists, its expiry (0 when absent) and its actor id.
     */
    fun status(): Triple<Boolean, Long, String?> = synchronized(this) {
        Triple(session != null, session?.expiresAt ?: 0L, session?.actorId)
    }
    /**
     * The only candidate is "google", and it is returned only when the transport is configured and
     * the adapter set contains it; otherwise the list is empty.
     */
    fun nativeProviders(): List<String> = listOf("google").filter {
        transport.isConfigured() && providerAdapters.contains(it)
    }

    /**
     * Drops only the in-memory state and leaves the vault and the revoked flag alone, so a stored
     * credential can still be restored later.
     */
    fun clearLocal() = synchronized(this) {
        session = null
        emailSessionToken = null
        transport.revokeLocalAccess()
    }

    fun email(body: JSONObject, complete: (JSONObject) -> Unit) {
        // A signed-in session's access token takes precedence over the anonymous email token.
        val bearer = synchronized(this) { session?.accessToken } ?: emailSessionToken
        val action = body.optString("action", "")
        io.execute {
            transport.authRequest("/api/account/native/email", bearer, body.toString()) { result ->
                val response = result.getOrNull()
                if (response == null) {
                    // The transport's exception message becomes the error code sent to the caller.
                    val code = result.exceptionOrNull()?.message ?: "SERVICE_UNAVAILABLE"
                    main.post { complete(MegaNativeEmailProtocol.error(code)) }
                    return@authRequest
                }
                val (status, responseBody) = response
                val parsed = try { JSONObject(responseBody) } catch (_: Throwable) { null }
                if (parsed == null) {
                    main.post { complete(MegaNativeEmailProtocol.error("EMAIL_RESPONSE_INVALID", status)) }
                    return@authRequest
                }
                if (status !in 200..299) {
                    // Only the anonymous token is forgotten, and only if it is still the one that
                    // was sent and no session has appeared since.
                    if (status == 401 && bearer != null) {
                        synchronized(this) {
                            if (session == null && emailSessionToken == bearer) emailSessionToken = null
                        }
                    }
                    val code = parsed.optString("error", "SERVICE_UNAVAILABLE")
                    main.post { complete(MegaNativeEmailProtocol.error(code, status)) }
                    return@authRequest
                }
                // An access token in the answer means the email is now linked to an account; the
                // session is installed before the caller hears of it.
                if (parsed.has("accessToken")) {
                    applyServerResponse(result) { outcome ->
                        val finalResponse = if (outcome == Outcome.OK) {
                            synchronized(this) { emailSessionToken = null }
                            JSONObject().put("ok", true).put("linked", true).put("actorId", parsed.optString("actorId", ""))
                        } else {
                            MegaNativeEmailProtocol.error(outcome.name)
                        }
                        main.post { complete(finalResponse) }
                    }
                    return@authRequest
                }
                // A throw while building the unlinked answer is reported as an invalid response
                // rather than escaping the callback.
                val safe = try {
                    MegaNativeEmailProtocol.unlinked(action, parsed)
                } catch (_: Throwable) {
                    MegaNativeEmailProtocol.error("EMAIL_RESPONSE_INVALID", status)
                }
                if (safe.optBoolean("ok", false)) {
                    val continuation = MegaNativeEmailProtocol.anonymousContinuation(parsed)
                    // A request sent without a bearer has to yield a continuation token, otherwise
                    // the next step would have nothing to authenticate with.
                    if (bearer == null && continuation == null) {
                        main.post { complete(MegaNativeEmailProtocol.error("EMAIL_RESPONSE_INVALID", status)) }
                        return@authRequest
                    }
                    if (continuation != null) synchronized(this) { emailSessionToken = continuation }
                }
                main.post { complete(safe) }
            }
        }
    }

    fun challenge(provider: String, intent: String, complete: (Result<JSONObject>) -> Unit) {
        // Bad arguments fail synchronously, before any network call.
        if (provider !in listOf("google", "apple") || intent !in listOf("login", "link", "reauth")) {
            complete(Result.failure(IllegalArgumentException("INVALID_AUTH_REQUEST")))
            return
        }
        val body = JSONObject()
            .put("provider", provider)
            .put("intent", intent)
            .toString()
        transport.authRequest("/api/account/native/challenge", null, body) { result ->
            val response = result.getOrNull()
            if (response == null || response.first !in 200..299) {
                complete(Result.failure(IllegalStateException("NATIVE_CHALLENGE_FAILED")))
                return@authRequest
            }
            val parsed = try { JSONObject(response.second) } catch (_: Throwable) { null }
            val state = parsed?.optString("state", "").orEmpty()
            val nonce = parsed?.optString("nonce", "").orEmpty()
            // Both values must be non-empty base64url strings of at most 512 characters.
            val safeSecret = { value: String ->
                value.isNotEmpty() && value.length <= MAX_TOKEN_LENGTH && BASE64URL.matches(value)
            }
            if (!safeSecret(state) || !safeSecret(nonce)) {
                complete(Result.failure(IllegalStateException("NATIVE_CHALLENGE_FAILED")))
                return@authRequest
            }
            complete(Result.success(JSONObject().put("state", state).put("nonce", nonce).apply {
                // The session token is passed through only when the server supplied one.
                val sessionToken = parsed?.optString("sessionToken", "").orEmpty()
                if (sessionToken.isNotEmpty()) put("sessionToken", sessionToken)
            }))
        }
    }

    fun signIn(grant: JSONObject, complete: (Outcome) -> Unit) {
        val provider = grant.optString("provider", "")
        val state = grant.optString("state", "")
        val idToken = grant.optString("idToken", "")
        val providerSessionToken = grant.optString("sessionToken", "")
        // The id token must be three non-empty base64url segments, so "a.b.c" passes while "a..c"
        // or "a.b" return INVALID without a request.
        if (provider !in listOf("google", "apple") ||
            state.isEmpty() || state.length > MAX_TOKEN_LENGTH || !BASE64URL.matches(state) ||
            idToken.isEmpty() || idToken.length > MAX_ID_TOKEN_LENGTH ||
            idToken.split('.').let { parts ->
                parts.size != 3 || parts.any { it.isEmpty() || !BASE64URL.matches(it) }
            }
        ) {
            complete(Outcome.INVALID)
            return
        }
        val body = JSONObject()
            .put("provider", provider)
            .put("state", state)
            .put("idToken", idToken)
            .put("sessionToken", providerSessionToken)
            .toString()
        transport.authRequest("/api/account/native/token", null, body) {
            applyServerResponse(it, complete)
        }
    }

    fun refresh(complete: (Outcome) -> Unit) {
        val memoryRefresh: String?
        val generation = synchronized(this) {
            // The return inside synchronized leaves refresh itself, because the lock block is an
            // inline lambda.
            if (revoked) return complete(Outcome.REVOKED)
            // A caller that arrives during a rotation joins the waiting list and shares that
            // rotation's outcome.
            if (refreshing) {
                pendingRefresh += complete
                return
            }
            memoryRefresh = session?.refreshToken
            refreshing = true
            pendingRefresh += complete
            ++rotationGeneration
        }
        // If nothing ends this rotation within 15 s, the waiters get UNAVAILABLE; a later answer
        // for the same number can still install the session, but it finds no waiters.
        watchdogs.schedule({
            main.post { finishRotation(generation, Outcome.UNAVAILABLE) }
        }, REFRESH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        io.execute {
            // The in-memory token is preferred; the vault is read only when no session holds one,
            // and a vault error counts as no credential.
            val refreshToken = memoryRefresh ?: run {
                try { vault.loadRefreshCredential() } catch (_: Throwable) { null }
            }
            main.post {
                if (refreshToken == null) {
                    finishRotation(generation, Outcome.INVALID)
                    return@post
                }
                val body = JSONObject().put("grant", "refresh_token").put("refreshToken", refreshToken).toString()
                transport.authRequest("/api/account/native/refresh", null, body) {
                    applyServerResponse(it, rotating = true, generation = generation) { outcome ->
                        finishRotation(generation, outcome)
                    }
                }
            }
        }
    }

    /**
     * Stale numbers are ignored so that a timed-out rotation cannot release callers of a newer
     * one; the callbacks run outside the lock.
     */
    private fun finishRotation(generation: Long, outcome: Outcome) {
        val waiters = synchronized(this) {
            if (generation != rotationGeneration) return
            refreshing = false
            pendingRefresh.toList().also { pendingRefresh.clear() }
        }
        waiters.forEach { it(outcome) }
    }

    /**
     * An existing session answers OK at once; otherwise the vault load races an 8 s watchdog.
     */
    fun restoreIfStored(complete: (Outcome) -> Unit) {
        synchronized(this) {
            if (session != null) return complete(Outcome.OK)
            if (revoked) return complete(Outcome.REVOKED)
        }
        // compareAndSet lets only one of the timeout and the load reach complete.
        val finished = AtomicBoolean(false)
        watchdogs.schedule({
            main.post {
                if (finished.compareAndSet(false, true)) complete(Outcome.UNAVAILABLE)
            }
        }, RESTORE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        io.execute {
            val stored = try { vault.loadRefreshCredential() } catch (_: Throwable) { null }
            main.post {
                if (!finished.compareAndSet(false, true)) return@post
                // A stored credential hands over to refresh, which has its own 15 s watchdog.
                if (stored == null) complete(Outcome.INVALID) else refresh(complete)
            }
        }
    }

    fun signOut(allDevices: Boolean, complete: (Outcome) -> Unit) {
        val token = currentAccessToken()
        val body = JSONObject().apply { if (allDevices) put("allDevices", true) }.toString()
        // Local state is cleared whatever the server answered, and revoked is reset so a later
        // sign-in or restore is not blocked.
        val finish: (Outcome) -> Unit = { requested ->
            synchronized(this) {
                session = null
                emailSessionToken = null
                revoked = false
                transport.revokeLocalAccess()
            }
            val outcome = if (requested == Outcome.OK) Outcome.OK else Outcome.INVALID
            io.execute {
                try { vault.clear() } catch (_: Throwable) {}
                main.post { complete(outcome) }
            }
        }
        // With no session there is nothing to log out on the server, so the sign-out counts as OK.
        if (token == null) {
            finish(Outcome.OK)
        } else {
            transport.authRequest("/api/account/native/logout", token, body) { result ->
                finish(if (result.isSuccess) Outcome.OK else Outcome.INVALID)
            }
        }
    }

    /**
     * Unlike signOut, this leaves revoked set, so later refresh and restore calls stop at REVOKED.
     */
    private fun revokeEverything() {
        synchronized(this) {
            session = null
            emailSessionToken = null
            revoked = true
            transport.revokeLocalAccess()
        }
        io.execute { try { vault.clear() } catch (_: Throwable) {} }
    }

    private fun applyServerResponse(
        result: Result<Pair<Int, String>>,
        complete: (Outcome) -> Unit
    ) {
        applyServerResponse(result, rotating = false, generation = null, complete)
    }

    private fun applyServerResponse(
        result: Result<Pair<Int, String>>,
        rotating: Boolean,
        generation: Long?,
        complete: (Outcome) -> Unit
    ) {
        // A response is stale when a newer rotation has started since the request was sent.
        val stale = generation != null && synchronized(this) { generation != rotationGeneration }
        val response = result.getOrNull() ?: run {
            if (!stale) complete(Outcome.UNAVAILABLE)
            return
        }
        val (status, body) = response
        // A 401 revokes only during rotation; for sign-in or email it is reported as UNAVAILABLE.
        if (status == 401 && rotating) {
            if (!stale) {
                revokeEverything()
                complete(Outcome.REVOKED)
            }
            return
        }
        if (status !in 200..299) {
            complete(Outcome.UNAVAILABLE)
            return
        }
        val parsed = try { JSONObject(body) } catch (_: Throwable) { null } ?: return complete(Outcome.INVALID)
        val access = parsed.optString("accessToken", "").ifEmpty { return complete(Outcome.INVALID) }
        // The access token must be 24 to 8192 characters long and made of three non-empty
        // base64url segments.
        if (access.length !in 24..MAX_ACCESS_TOKEN_LENGTH || access.split('.').let { parts ->
            parts.size != 3 || parts.any { it.isEmpty() || !BASE64URL.matches(it) }
        }) return complete(Outcome.INVALID)
        val refresh = parsed.optString("refreshToken", "")
        if (refresh.isNotEmpty() && (refresh.length > MAX_REFRESH_TOKEN_LENGTH || !BASE64URL.matches(refresh))) {
            return complete(Outcome.INVALID)
        }
        // expiresIn must lie in 30..86400 seconds, and a non-numeric value yields -1 and so fails;
        // for example, 3600 gives expiresAt = now() + 3,600,000 ms, and a missing field means 300
        // s.
        val ttl = if (parsed.has("expiresIn")) {
            parsed.optInt("expiresIn", -1).also { if (it < 30 || it >= 86401) return complete(Outcome.INVALID) }
        } else {
            DEFAULT_ACCESS_TTL_SECONDS
        }
        val actor = parsed.optString("actorId", "").ifEmpty { null }
        val existingRefresh = session?.refreshToken
        io.execute {
            // If the server sent no new refresh token, the one in memory is kept, and after it the
            // one in the vault.
            val nextRefresh = refresh.ifEmpty { null } ?: existingRefresh ?: loadRefreshCredentialOrNull(vault)
            if (nextRefresh != null) {
                // A failed save aborts the update, so the session is never installed without a
                // persisted credential.
                if (runCatching { vault.saveRefreshCredential(nextRefresh) }.isFailure) {
                    if (!stale) main.post { complete(Outcome.UNAVAILABLE) }
                    return@execute
                }
            }
            main.post {
                // Rechecked because a newer rotation may have started while the credential was
                // being saved; the stale answer reports OK but does not overwrite the session.
                if (generation != null && synchronized(this) { generation != rotationGeneration }) {
                    complete(Outcome.OK)
                    return@post
                }
                synchronized(this) {
                    session = Session(access, nextRefresh, now() + ttl * 1000L, actor)
                    revoked = false
                }
                // The transport gets the token only after the session is set, so
                // currentAccessToken and the transport agree.
                transport.installVerifiedAccessToken(access)
                complete(Outcome.OK)
            }
        }
    }

    /**
     * The task queued here still runs, because shutdown lets queued work finish; it clears the
     * vault and then tells the waiters UNAVAILABLE.
     */
    fun close() {
        synchronized(this) {
            session = null
            val waiters = pendingRefresh.toList().also { pendingRefresh.clear() }
            io.execute {
                try { vault.clear() } catch (_: Throwable) {}
                main.post { waiters.forEach { it(Outcome.UNAVAILABLE) } }
            }
        }
        io.shutdown()
        watchdogs.shutdownNow()
    }

    private fun now(): Long = System.currentTimeMillis()

    companion object {
        const val MAX_REFRESH_TOKEN_LENGTH = 512
        private const val MAX_TOKEN_LENGTH = 512
        private const val MAX_ID_TOKEN_LENGTH = 16 * 1024
        private const val MAX_ACCESS_TOKEN_LENGTH = 8192
        // URL-safe base64 alphabet without padding, so a trailing "=" fails.
        private val BASE64URL = Regex("^[A-Za-z0-9_-]+$")
        const val DEFAULT_ACCESS_TTL_SECONDS = 300
        private const val REFRESH_TIMEOUT_SECONDS = 15L
        private const val RESTORE_TIMEOUT_SECONDS = 8L
        // Any vault error becomes null, so the caller simply skips saving.
        private fun loadRefreshCredentialOrNull(vault: MegaSecureSessionVault): String? =
            runCatching { vault.loadRefreshCredential() }.getOrNull()
    }
}
