/*
 * Connects a page in a WebView to native session, sign-in and HTTP calls. install registers a
 * WebMessage listener and injects a document-start script that defines a frozen
 * window.MegaNativeApi. Each JS call posts JSON with a rising id, and handle checks the frame and
 * origin before dispatching by op to the session manager, the identity provider or the HTTP
 * client. Every answer is posted back with the same id so the script can settle the matching
 * promise. Failures come back as ok false with an error code, not as rejections.
 */
package online.galvelor.prototype

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject

// exposes the bounded native API to the trusted main-frame page over a WebMessage channel
internal class MegaNativeApiBridge private constructor(
    private val entryUrl: String,
    private val transport: MegaNativeHttpClient,
    private val session: MegaNativeSessionManager,
    private val provider: MegaAndroidIdentityBridge?
) {
    /**
     * Limit in UTF-8 bytes on an encoded request body; request rejects anything larger before the
     * transport is called.
     */
    private val maxBody = 300_000

    companion object {
        /**
         * The script exits in subframes or if MegaNativeApi already exists. Pending promises are
         * keyed by id and are resolved, never rejected, on reply, so callers must check result.ok.
         * Replies with unknown ids or unparsable data are dropped, and the non-configurable
         * property cannot be redefined by later scripts.
         */
        private val bootstrap = """(() => {
  if (window.top !== window || window.MegaNativeApi) return;
  const channel = window.megaNativeApiChannel;
  if (!channel || typeof channel.postMessage !== 'function') return;
  const outstanding = new Map();
  let next = 0;
  channel.onmessage = event => {
    try {
      const result = JSON.parse(event.data);
      const callbacks = outstanding.get(result.id);
      if (!callbacks) return;
      outstanding.delete(result.id);
      callbacks.resolve(result);
    } catch (_) {}
  };
  const call = (op, fields) => new Promise((resolve, reject) => {
    const id = ++next;
    outstanding.set(id, {resolve, reject});
    try { channel.postMessage(JSON.stringify({id, op, ...fields})); }
    catch (_) { outstanding.delete(id); reject(new Error('NATIVE_API_UNAVAILABLE')); }
  });
  Object.defineProperty(window, 'MegaNativeApi', {
    configurable: false, enumerable: false,
    value: Object.freeze({
      session: () => call('session'),
      restore: () => call('restore'),
      refresh: () => call('refresh'),
      signOut: allDevices => call('signOut', {allDevices: allDevices === true}),
      signIn: (provider, intent) => call('signIn', {provider, intent}),
      email: payload => call('email', {payload: payload || {}}),
      request: (path, method, body, key) => call('request', {path, method, body, key})
    })
  });
})();""".trimIndent()

        /**
         * Returns null without registering anything when the transport is unconfigured or either
         * WebView feature is missing; the page then finds no channel and the script returns early.
         */
        fun install(
            view: WebView,
            entryUrl: String,
            transport: MegaNativeHttpClient,
            session: MegaNativeSessionManager,
            provider: MegaAndroidIdentityBridge?
        ): MegaNativeApiBridge? {
            if (!transport.isConfigured()) return null
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
                !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return null
            val bridge = MegaNativeApiBridge(entryUrl, transport, session, provider)
            // The listener and the script share this origin set, so the script only runs where the
            // channel object exists.
            val allowed = setOf("https://appassets.androidplatform.net")
            WebViewCompat.addWebMessageListener(view, "megaNativeApiChannel", allowed) { webView, message, origin, main, reply ->
                bridge.handle(webView, message, origin, main, reply)
            }
            WebViewCompat.addDocumentStartJavaScript(view, bootstrap, allowed)
            return bridge
        }
    }

    /**
     * put adds id to the passed object itself; any exception from postMessage is discarded,
     * leaving the page's promise for that id pending.
     */
    private fun send(reply: JavaScriptReplyProxy, id: Int, payload: JSONObject) {
        runCatching { reply.postMessage(payload.put("id", id).toString()) }
    }

    /**
     * Status 0 stands for no HTTP status; the code is sent as given, unlike
     * MegaNativeEmailProtocol.error, which filters codes.
     */
    private fun fail(
        reply: JavaScriptReplyProxy,
        id: Int,
        code: String,
        status: Int = 0
    ) = send(
        reply,
        id,
        JSONObject()
            .put("ok", false)
            .put("error", code)
            .put("status", status)
    )

    private fun handle(
        view: WebView,
        message: WebMessageCompat,
        origin: Uri,
        main: Boolean,
        reply: JavaScriptReplyProxy
    ) {
        // Unparsable messages get no reply, since there is no id to answer.
        val body = try { JSONObject(message.data.orEmpty()) } catch (_: Exception) { return }
        val id = body.optInt("id", -1)
        // Script ids start at 1, so a missing or non-positive id is dropped without a reply.
        if (id <= 0) return
        // Checked on top of the listener's origin set: main frame, https, exact host, default
        // port, and view.url equal to entryUrl, so any added query or fragment fails.
        if (!main || origin.scheme != "https" || origin.host != "appassets.androidplatform.net" ||
            (origin.port != -1 && origin.port != 443) || view.url != entryUrl) {
            fail(reply, id, "NATIVE_API_UNTRUSTED_FRAME")
            return
        }
        when (body.optString("op", "")) {
            "session" -> {
                // nativeProviders is returned so the page knows which names signIn will accept.
                val (linked, expiresAt, actorId) = session.status()
                send(reply, id, JSONObject().put("ok", true).put("linked", linked)
                    .put("actorId", actorId).put("expiresAt", expiresAt)
                    .put("online", transport.isConfigured())
                    .put("providers", JSONArray(session.nativeProviders())))
            }
            "restore" -> session.restoreIfStored { outcome ->
                send(reply, id, JSONObject().put("ok", outcome == MegaNativeSessionManager.Outcome.OK)
                    .put("outcome", outcome.name))
            }
            "refresh" -> session.refresh { outcome ->
                send(reply, id, JSONObject().put("ok", outcome == MegaNativeSessionManager.Outcome.OK)
                    .apply { if (outcome != MegaNativeSessionManager.Outcome.OK) put("error", outcome.name) })
            }
            "signOut" -> session.signOut(body.optBoolean("allDevices", false)) { outcome ->
                send(reply, id, JSONObject().put("ok", outcome == MegaNativeSessionManager.Outcome.OK))
            }
            "signIn" -> signIn(body, reply, id)
            "email" -> {
                // A missing or non-object payload becomes an empty object; the session manager's
                // response is forwarded unchanged.
                val input = body.optJSONObject("payload") ?: JSONObject()
                session.email(input) { response -> send(reply, id, response) }
            }
            "request" -> request(body, reply, id)
            else -> fail(reply, id, "NATIVE_API_UNSUPPORTED")
        }
    }

    private fun request(
        body: JSONObject,
        reply: JavaScriptReplyProxy,
        id: Int
    ) {
        val path = body.optString("path", "")
        // Case is normalised first, so "post" is accepted as POST.
        val method = body.optString("method", "GET").uppercase()
        if (method !in listOf("GET", "POST") || !MegaNativeWirePolicy.acceptsPath(path)) {
            fail(reply, id, "INVALID_NATIVE_REQUEST")
            return
        }
        // GET sends no body; POST with a missing or JSON null body sends "{}", and any other value
        // is encoded with toString.
        val requestBody = if (method == "GET") null else body.opt("body").takeIf { it != null && it != JSONObject.NULL } ?: JSONObject()
        val encoded = requestBody?.toString()
        // Counts bytes, not characters: 100,000 three-byte characters make exactly 300,000 bytes
        // and pass, and one more fails.
        if (encoded != null && encoded.toByteArray(Charsets.UTF_8).size > maxBody) {
            fail(reply, id, "INVALID_NATIVE_REQUEST")
            return
        }
        // The key is forwarded only when it has 1 to 128 characters; otherwise it becomes null
        // rather than an error.
        val key = body.optString("key", "").takeIf { it.isNotEmpty() && it.length <= 128 }
        // A transport failure message is used as the error code as is; an exception from
        // responseEnvelope becomes INVALID_NATIVE_RESPONSE and keeps the HTTP status.
        transport.request(path, method, encoded, key) { result ->
            result.fold(
                onSuccess = { (status, text) ->
                    runCatching { MegaNativeWirePolicy.responseEnvelope(status, text) }
                        .onSuccess { send(reply, id, it) }
                        .onFailure { fail(reply, id, "INVALID_NATIVE_RESPONSE", status) }
                },
                onFailure = { fail(reply, id, it.message ?: "ONLINE_UNAVAILABLE") }
            )
        }
    }

    private fun signIn(
        body: JSONObject,
        reply: JavaScriptReplyProxy,
        id: Int
    ) {
        val name = body.optString("provider", "")
        val intent = body.optString("intent", "login")
        val nativeProvider = provider
        // Needs both a provider object and the name among the session's native providers.
        if (nativeProvider == null || name !in session.nativeProviders()) {
            fail(reply, id, "PROVIDER_NOT_CONFIGURED")
            return
        }
        // Runs three steps in order: server challenge, native credential bound to the challenge
        // nonce, then session.signIn. Each path ends in exactly one reply.
        session.challenge(name, intent) { challengeResult ->
            challengeResult.fold(
                onSuccess = { challenge ->
                    val nonce = challenge.optString("nonce", "")
                    nativeProvider.credential(name, nonce) { credential ->
                        if (credential == null) {
                            // A null credential ends the flow here, with no server sign-in call.
                            fail(reply, id, "NATIVE_SIGNIN_FAILED")
                        } else {
                            // state and sessionToken come from the same challenge; missing fields
                            // are sent as empty strings.
                            session.signIn(JSONObject().put("provider", name)
                                .put("state", challenge.optString("state", ""))
                                .put("idToken", credential)
                                .put("sessionToken", challenge.optString("sessionToken", ""))) { outcome ->
                                send(reply, id, JSONObject().put("ok", outcome == MegaNativeSessionManager.Outcome.OK)
                                    .put("outcome", outcome.name))
                            }
                        }
                    }
                },
                onFailure = { fail(reply, id, it.message ?: "NATIVE_SIGNIN_FAILED") }
            )
        }
    }
}
