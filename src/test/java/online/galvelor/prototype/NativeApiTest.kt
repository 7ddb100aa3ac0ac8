/*
 * Exercises the native API bridge end to end against GameServerStandIn. Each install puts the
 * bridge on a fresh WebView with its own HTTP client, session manager and vault; a test then posts
 * JSON on the API channel and reads back the bridge's JSON envelope. A second install in one test
 * stands for an app restart, since only what the vault keeps outlives the first. The last test
 * calls the wire policy and the email protocol checks directly.
 */
package online.galvelor.prototype

import android.os.Looper
import android.webkit.WebView
import java.security.Security
import online.galvelor.stubs.AndroidKeyStoreStandIn
import online.galvelor.stubs.GameServerStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeApiTest {
    private val server = GameServerStandIn()
    private lateinit var activity: MainActivity
    /**
     * Reassigned by every install, so it is always the manager of the latest bridge; the restart
     * test closes that one.
     */
    private lateinit var session: MegaNativeSessionManager

    @Before
    fun setUp() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
        activity = launch().get()
    }

    @After
    fun tearDown() = server.close()

    /** The native API on a new WebView, wired as MainActivity wires it, its transport on the server's stand-in. */
    private fun install(): WebView {
        val transport = MegaNativeHttpClient(server.origin)
        session = MegaNativeSessionManager(MegaSecureSessionVault(activity), transport)
        session.providerAdapters = setOf("google")
        return entryView(activity).also {
            MegaNativeApiBridge.install(it, ENTRY, transport, session, MegaAndroidIdentityBridge(activity, "client.apps.example"))
        }
    }

    private fun WebView.api(message: String) = call("megaNativeApiChannel", message)

    private fun WebView.email(action: String, fields: String = """"email":"ada@example.com"""") =
        api("""{"id":1,"op":"email","payload":{"action":"$action",$fields}}""")

    /**
     * The default code is read from the server's mailbox when the helper runs, so it is the latest
     * code mailed to that address; getValue throws if none was mailed.
     */
    private fun WebView.verify(challenge: JSONObject, code: String = server.mailbox.getValue("ada@example.com")) =
        email("verify", """"challengeId":"${challenge.getString("challengeId")}","code":"$code"""")

    private fun WebView.emailSignIn() = verify(email("continue"))

    private fun WebView.session() = api("""{"id":1,"op":"session"}""")

    private fun WebView.restore() = api("""{"id":1,"op":"restore"}""").getString("outcome")

    /**
     * Returns the reply list without waiting, so a test can start several refreshes before any of
     * them is answered.
     */
    private fun WebView.refresh(id: Int = 1) = post("megaNativeApiChannel", """{"id":$id,"op":"refresh"}""")

    /**
     * tail is spliced in raw after the path field and must begin with a comma.
     */
    private fun WebView.request(path: String, tail: String = "") =
        api("""{"id":1,"op":"request","path":"$path"$tail}""")

    @Test
    fun sessionIsLinkedAfterASignIn() {
        val web = install()
        val before = web.session()
        assertFalse(before.getBoolean("linked"))
        assertTrue(before.getBoolean("online"))
        assertEquals("[\"google\"]", before.getJSONArray("providers").toString())
        web.emailSignIn()
        val after = web.session()
        assertTrue(after.getBoolean("linked"))
        assertEquals("email:ada@example.com", after.getString("actorId"))
        assertTrue(after.getLong("expiresAt") > System.currentTimeMillis())
    }

    @Test
    fun emailResetsAndSignsInWithTheMailedCode() {
        val web = install()
        val reset = web.verify(web.email("forgot").also { assertTrue(it.getString("message").isNotEmpty()) })
        assertTrue(reset.getBoolean("resetReady"))
        assertFalse(reset.getBoolean("linked"))

        val started = web.email("continue")
        assertTrue(started.getBoolean("verificationRequired"))
        assertEquals("a***@example.com", started.getString("maskedEmail"))
        assertFalse(started.has("sessionToken"))
        // A wrong code gives an error envelope with the server's code and status but leaves the
        // challenge usable: the right code on the same challenge then links.
        val wrong = web.verify(started, code = "000000")
        assertEquals(false, wrong.getBoolean("ok"))
        assertEquals("EMAIL_CODE_INVALID", wrong.getString("error"))
        assertEquals(400, wrong.getInt("status"))
        val linked = web.verify(started)
        assertTrue(linked.getBoolean("ok") && linked.getBoolean("linked"))
    }

    @Test
    fun googleSignInLinksTheSessionAndStoresTheRefreshCredential() {
        val web = install()
        val signedIn = web.api("""{"id":1,"op":"signIn","provider":"google","intent":"login"}""")
        assertTrue(signedIn.getBoolean("ok"))
        assertEquals("OK", signedIn.getString("outcome"))
        assertEquals("google:104200000000000000001", web.session().getString("actorId"))
        // A second install restores with OK, so the Google sign-in left a refresh credential in
        // the vault.
        assertEquals("OK", install().restore())

        val unknownIntent = web.api("""{"id":2,"op":"signIn","provider":"google","intent":"takeover"}""")
        assertEquals("INVALID_AUTH_REQUEST", unknownIntent.getString("error"))
    }

    @Test
    fun googleSignInNeedsTheServerClientId() {
        // MainActivity's own bridge, while the server client id is a placeholder.
        val web = activity.game
        assertEquals(0, web.session().getJSONArray("providers").length())
        val refused = web.api("""{"id":1,"op":"signIn","provider":"google","intent":"login"}""")
        assertEquals("PROVIDER_NOT_CONFIGURED", refused.getString("error"))
    }

    @Test
    fun refreshRotatesOnceForConcurrentCallersAndA401Revokes() {
        val web = install()
        web.emailSignIn()
        val rotations = { server.requests.count { it == "/api/account/native/refresh" } }
        assertTrue(web.refresh().reply().getBoolean("ok"))
        // These two are posted back to back before either reply is awaited. A total of 2
        // rotations, one for the first refresh and one shared by these two, shows they rode a
        // single rotation.
        val first = web.refresh(2)
        val second = web.refresh(3)
        assertTrue(first.reply().getBoolean("ok") && second.reply().getBoolean("ok"))
        assertEquals(2, rotations())

        server.revokeAll("email:ada@example.com")
        assertEquals("REVOKED", web.refresh().reply().getString("error"))
        assertFalse(web.session().getBoolean("linked"))
    }

    @Test
    fun restoreAfterARestartUsesTheStoredCredential() {
        val web = install()
        assertEquals("INVALID", web.restore())
        web.emailSignIn()
        val restarted = install()
        assertEquals("OK", restarted.restore())
        assertTrue(restarted.session().getBoolean("linked"))

        // Closing while a refresh waits, its answer already queued, answers the waiter, clears the vault and drops the answer.
        val waiting = restarted.refresh()
        val main = shadowOf(Looper.getMainLooper())
        // Idles the main looper until the server has logged two refresh calls, then spins until a
        // task waits on the main looper, which is the queued answer. The looper is not run again,
        // so that answer is still undelivered when close runs.
        await { main.idle(); server.requests.count { it == "/api/account/native/refresh" } == 2 }
        await { !main.isIdle }
        session.close()
        assertEquals("UNAVAILABLE", waiting.reply().getString("error"))
        // A fresh install finds nothing to restore, so close cleared the vault.
        assertEquals("INVALID", install().restore())
    }

    @Test
    fun signOutLogsOutAndClearsTheSessionAndTheVault() {
        val web = install()
        web.emailSignIn()
        assertTrue(web.api("""{"id":1,"op":"signOut","allDevices":true}""").getBoolean("ok"))
        assertTrue("/api/account/native/logout" in server.requests)
        assertFalse(web.session().getBoolean("linked"))
        assertEquals("INVALID", web.restore())
    }

    @Test
    fun requestsFollowThePathPolicyAndComeBackInTheEnvelope() {
        val web = install()
        val anonymous = web.request("/api/v1/leaderboard?scope=global")
        assertEquals(false, anonymous.getBoolean("ok"))
        assertEquals("UNAUTHENTICATED", anonymous.getString("error"))
        assertEquals(401, anonymous.getInt("status"))

        web.emailSignIn()
        val board = web.request("/api/v1/leaderboard?scope=global&metric=wins").getJSONObject("data")
        assertEquals("scope=global&metric=wins", board.getString("query"))
        assertEquals("email:ada@example.com", board.getString("actor"))
        val posted = web.request("/api/party/create", ""","method":"POST","body":{"size":4},"key":"party-1"""")
        assertEquals(200, posted.getInt("status"))
        assertEquals(4, posted.getJSONObject("data").getJSONObject("body").getInt("size"))
        assertEquals("party-1", posted.getJSONObject("data").getString("idempotencyKey"))
        for (path in listOf("/api/v1/leaderboard?scope=a&scope=b", "/elsewhere")) {
            assertEquals("INVALID_NATIVE_REQUEST", web.request(path).getString("error"))
        }
        server.close()
        assertEquals("ONLINE_UNAVAILABLE", web.request("/api/account/me").getString("error"))
    }

    @Test
    fun wirePolicyAndEmailProtocolRules() {
        val accepted = listOf("/api/account/me", "/api/community/search?q=a%20b", "/api/v1/leaderboard?scope=global&region=eu")
        accepted.forEach { assertTrue(it, MegaNativeWirePolicy.acceptsPath(it)) }
        // Refused, in order: an empty path, a relative path, absolute and scheme-relative URLs, a
        // dot segment, an empty segment, an encoded dot, a fragment, a raw space, an unknown
        // prefix, a query the path does not allow, a key with no value, an unknown key, a repeated
        // key and an encoded line feed.
        val refused = listOf(
            "", "api/v1/x", "https://evil.example/api/v1/x", "//evil.example/api/v1/x", "/api/v1/../admin",
            "/api/v1//x", "/api/v1/%2e", "/api/v1/x#top", "/api/v1/a b", "/api/other", "/api/v1/x?a=1",
            "/api/community/search?q", "/api/community/search?x=1", "/api/v1/leaderboard?scope=a&scope=b",
            "/api/community/search?q=%0A"
        )
        refused.forEach { assertFalse(it, MegaNativeWirePolicy.acceptsPath(it)) }

        // For this 409 the server's error code reaches the page unchanged, while the 500 below is
        // reported as SERVICE_UNAVAILABLE whatever its body says.
        val conflict = MegaNativeWirePolicy.responseEnvelope(409, """{"error":"PARTY_FULL"}""")
        assertEquals(false, conflict.getBoolean("ok"))
        assertEquals("PARTY_FULL", conflict.getString("error"))
        assertEquals("SERVICE_UNAVAILABLE", MegaNativeWirePolicy.responseEnvelope(500, """{"error":"full"}""").getString("error"))
        // A JSON array counts as data. Trailing text after the JSON, or a bare number, is refused
        // with IllegalArgumentException.
        assertTrue(MegaNativeWirePolicy.responseEnvelope(200, "[1]").getBoolean("ok"))
        assertThrows(IllegalArgumentException::class.java) { MegaNativeWirePolicy.responseEnvelope(200, """{"a":1} extra""") }
        assertThrows(IllegalArgumentException::class.java) { MegaNativeWirePolicy.responseEnvelope(200, "42") }

        assertEquals("SERVICE_UNAVAILABLE", MegaNativeEmailProtocol.error("lower_case").getString("error"))
        assertThrows(IllegalArgumentException::class.java) {
            // A continue reply holding only a challenge id is refused, while the forgot reply
            // below is accepted with the same id.
            MegaNativeEmailProtocol.unlinked("continue", JSONObject().put("challengeId", "c1"))
        }
        // Unlisted fields, here sessionToken and admin, are dropped from the forgot reply the page
        // sees.
        val forgot = MegaNativeEmailProtocol.unlinked("forgot", JSONObject("""{"challengeId":"c1","message":"sent","sessionToken":"x","admin":true}"""))
        assertEquals(setOf("ok", "linked", "challengeId", "message"), forgot.keys().asSequence().toSet())
        // An object holding only a session token, here "short", gives no continuation.
        assertNull(MegaNativeEmailProtocol.anonymousContinuation(JSONObject().put("sessionToken", "short")))
    }
}
