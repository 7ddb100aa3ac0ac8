/*
 * Lets a page in a WebView drive an ad adapter through JSON messages on a named channel. install
 * checks the adapter and WebView features, then registers a message listener and a document-start
 * script, both limited to the asset host origin; the script defines a frozen window.MegaAds
 * object. The script tags each request with a rising id and keeps its promise in a map, while
 * receive checks the frame, origin and URL, dispatches on "op", and every handler answers through
 * send or fail with that id plus a capability snapshot, which the script stores as its state.
 * close only flips a flag: later messages get no reply and the reported state turns all false.
 */
package online.galvelor.prototype

import android.app.Activity
import android.net.Uri
import android.webkit.WebView

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.android.libraries.ads.mobile.sdk.MobileAds

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Exposes the MegaAds surface to the game page. Only the trusted, top-level HTTPS
 * document at the entry URL may invoke it. Subframes and every other origin are
 * rejected before an operation reaches Ads.
 */
internal class MegaAdsBridge private constructor(
    private val activity: Activity,
    private val game: WebView,
    private val entryUrl: String,
    private val ads: MegaAndroidAds,
) {
    /**
     * Volatile so the write in close is seen by receive and capabilityState when they run on
     * another thread.
     */
    @Volatile
    private var closed = false

    /**
     * Adds the request id and a fresh capability snapshot to a handler's payload; any exception
     * from building or posting is swallowed, so the page's promise then simply stays pending.
     */
    private fun send(reply: JavaScriptReplyProxy, id: Int, payload: JSONObject) {
        runCatching {
            reply.postMessage(
                payload.put("id", id)
                    .put("state", capabilityState())
                    .toString(),
            )
        }
    }

    /**
     * Error reply with ok false; unless the op is a presented showRewarded, the script rejects the
     * promise with the code string as the Error message.
     */
    private fun fail(reply: JavaScriptReplyProxy, id: Int, code: String) {
        runCatching {
            reply.postMessage(
                JSONObject()
                    .put("id", id)
                    .put("ok", false)
                    .put("error", code)
                    .put("state", capabilityState())
                    .toString(),
            )
        }
    }

    /**
     * Each flag is forced false once closed, without asking the adapter. The page replaces its
     * stored state with this object on every reply, so privacyState and isReady show the last
     * answer, not live values.
     */
    private fun capabilityState(): JSONObject = JSONObject()
        .put("canRequestAds", !closed && ads.canRequestAds())
        .put("privacyOptionsRequired", !closed && ads.isPrivacyOptionsRequired())
        .put(
            "ready",
            JSONObject()
                .put("rewarded", !closed && ads.ready("rewarded"))
                .put("interstitial", !closed && ads.ready("interstitial")),
        )

    private fun receive(
        view: WebView,
        message: WebMessageCompat,
        origin: Uri,
        topFrame: Boolean,
        reply: JavaScriptReplyProxy,
    ) {
        // After close, nothing is posted back, so the page's promise never settles.
        if (closed) return
        // Null data becomes "", and invalid JSON leaves command null; both end with id -1 and are
        // dropped silently, since a reply without a positive id matches no entry in the script's
        // map (its ids start at 1).
        val command = runCatching { JSONObject(message.data ?: "") }.getOrNull()
        val id = command?.optInt("id", -1) ?: -1
        if (id <= 0) return
        // Besides frame and origin, the WebView's current URL must equal entryUrl exactly. A
        // same-origin page at another path therefore gets ADS_UNTRUSTED_FRAME, and so does an
        // explicit port such as 8443.
        if (
            !topFrame ||
            origin.scheme != "https" ||
            origin.host != assetHost ||
            (origin.port != -1 && origin.port != 443) ||
            view.url != entryUrl
        ) {
            fail(reply, id, "ADS_UNTRUSTED_FRAME")
            return
        }

        // command is non-null here because a positive id needs a parsed object. Only exceptions
        // thrown synchronously by a handler become ADS_UNAVAILABLE; those thrown later inside
        // adapter callbacks are not caught here.
        runCatching {
            when (command!!.optString("op", "")) {
                "prepare" -> prepare(command, reply, id)
                "privacyOptions" -> privacyOptions(reply, id)
                "showRewarded" -> showRewarded(command, reply, id)
                "showInterstitial" -> showInterstitial(command, reply, id)
                "report" -> report(reply, id)
                else -> fail(reply, id, "ADS_UNSUPPORTED")
            }
        }.onFailure { fail(reply, id, "ADS_UNAVAILABLE") }
    }

    /**
     * Gathers consent first only when it has not been updated yet, then initializes only if ads
     * may be requested. done gets true only when initialization succeeds and canRequestAds is
     * still true afterwards; denied consent gives done(false) without initializing.
     */
    private fun withConsentAndSdk(done: (Boolean) -> Unit) {
        fun initializeIfAllowed() {
            if (!ads.canRequestAds()) {
                done(false)
                return
            }
            ads.initialize { initialized -> done(initialized && ads.canRequestAds()) }
        }
        if (ads.consentUpdated()) {
            initializeIfAllowed()
        } else {
            ads.gatherConsent { initializeIfAllowed() }
        }
    }

    private fun prepare(command: JSONObject, reply: JavaScriptReplyProxy, id: Int) {
        val kind = command.optString("kind", "")
        // Rechecked natively because the page can post to the channel directly, bypassing
        // MegaAds.prepare.
        if (kind != "rewarded" && kind != "interstitial") {
            fail(reply, id, "ADS_INVALID_KIND")
            return
        }
        withConsentAndSdk { allowed ->
            if (!allowed) {
                send(reply, id, JSONObject().put("ok", false).put("error", "ADS_UNAVAILABLE"))
                return@withConsentAndSdk
            }
            // The reply carries this kind's readiness read after the load finishes, next to the
            // ready map inside state.
            ads.prepare(kind) { loaded ->
                send(
                    reply,
                    id,
                    JSONObject()
                        .put("ok", loaded)
                        .put("kind", kind)
                        .put("error", if (loaded) JSONObject.NULL else "AD_LOAD_FAILED")
                        .put("ready", ads.ready(kind)),
                )
            }
        }
    }

    /**
     * Gathers consent when needed, but unlike prepare it neither checks canRequestAds nor
     * initializes the SDK.
     */
    private fun privacyOptions(reply: JavaScriptReplyProxy, id: Int) {
        fun show() = ads.privacyOptions { shown ->
            send(
                reply,
                id,
                JSONObject()
                    .put("ok", shown)
                    .put("error", if (shown) JSONObject.NULL else "ADS_PRIVACY_OPTIONS_UNAVAILABLE"),
            )
        }
        if (ads.consentUpdated()) show() else ads.gatherConsent { show() }
    }

    private fun showRewarded(command: JSONObject, reply: JavaScriptReplyProxy, id: Int) {
        // opt returns the raw value; a string, array or missing ticket fails the cast and is
        // reported as ADS_INVALID_TICKET.
        val ticket = command.opt("ticket") as? JSONObject
        if (ticket == null) {
            send(
                reply,
                id,
                JSONObject()
                    .put("ok", false)
                    .put("granted", false)
                    .put("error", "ADS_INVALID_TICKET"),
            )
            return
        }
        val ticketId = ticket.optString("ticket", "")
        val actor = ticket.optString("actor", "")
        val unit = ticket.optString("adUnit", "")
        val rewardItem = ticket.optString("rewardItem", "")
        val amount = ticket.optInt("rewardAmount", -1)
        val expires = ticket.optLong("expires", 0L)
        val platform = ticket.optString("platform", "")
        // Stricter than the script's isTicket: the id needs 16 to 200 printable non-space ASCII
        // characters (0x21..0x7e), the unit must equal the adapter's rewarded unit, and platform
        // must be "android", a field isTicket ignores. A 15-character ticket passes the script but
        // fails here. expires is only checked to be positive, not compared with the clock.
        val credentialsAreValid = ticketId.length in 16..200 &&
            ticketId.all { it.code in 0x21..0x7e } &&
            actor.isNotEmpty() &&
            actor.length <= 200 &&
            unit == ads.rewardedUnitId() &&
            platform == "android" &&
            rewardItem.isNotEmpty() &&
            amount > 0 &&
            expires > 0L
        if (!credentialsAreValid) {
            send(
                reply,
                id,
                JSONObject()
                    .put("ok", false)
                    .put("granted", false)
                    .put("error", "ADS_INVALID_TICKET"),
            )
            return
        }
        // All ticket fields go to the adapter, which decides the outcome and whether anything was
        // shown.
        ads.showRewarded(
            platform = platform,
            adUnit = unit,
            actor = actor,
            ticket = ticketId,
            rewardItem = rewardItem,
            rewardAmount = amount,
            expiresMillis = expires,
        ) { result ->
            val earned = result.outcome == AdRewardOutcome.EARNED
            send(
                reply,
                id,
                JSONObject()
                    .put("ok", earned)
                    .put("granted", earned)
                    .put("earned", earned)
                    .put("shown", result.shown)
                    .put("outcome", result.outcome.name)
                    .put("error", if (earned) JSONObject.NULL else "AD_NOT_EARNED"),
            )
        }
    }

    private fun showInterstitial(command: JSONObject, reply: JavaScriptReplyProxy, id: Int) {
        // A missing or non-object permit leaves ready false, unit "" and expires 0, so it falls
        // into the ADS_INVALID_PERMIT branch.
        val permit = command.opt("permit") as? JSONObject
        val ready = permit?.optBoolean("allowed", false) == true
        val unit = permit?.optString("adUnit", "").orEmpty()
        val expires = permit?.optLong("expires", 0L) ?: 0L
        val platform = permit?.optString("platform", "").orEmpty()
        // Mirrors the script's isPermit, plus the adapter's interstitial unit and the "android"
        // platform; expires is checked only for being positive.
        val permitIsValid = ready &&
            unit == ads.interstitialUnitId() &&
            platform == "android" &&
            expires > 0L
        if (!permitIsValid) {
            send(
                reply,
                id,
                JSONObject()
                    .put("ok", false)
                    .put("shown", false)
                    .put("error", "ADS_INVALID_PERMIT"),
            )
            return
        }
        // ready is always true at this point, because permitIsValid requires it.
        ads.showInterstitial(
            platform,
            unit,
            ready,
            expires,
        ) { shown ->
            send(
                reply,
                id,
                JSONObject()
                    .put("ok", shown)
                    .put("shown", shown)
                    .put("error", if (shown) JSONObject.NULL else "AD_NOT_SHOWN"),
            )
        }
    }

    /**
     * Needs the SDK already initialized, for example by an earlier successful prepare; unlike
     * prepare it never gathers consent or initializes.
     */
    private fun report(reply: JavaScriptReplyProxy, id: Int) {
        if (!ads.isInitialized()) {
            send(reply, id, JSONObject().put("ok", false).put("error", "ADS_UNAVAILABLE"))
            return
        }
        // The ad inspector is opened from the UI thread, and the reply is built there as well.
        activity.runOnUiThread {
            // Ensures a single reply: if the inspector callback has run and openAdInspector then
            // throws, the failure path finds settled already true and sends nothing.
            val settled = AtomicBoolean(false)
            fun complete(opened: Boolean) {
                if (!settled.compareAndSet(false, true)) return
                send(
                    reply,
                    id,
                    JSONObject()
                        .put("ok", opened)
                        .put("error", if (opened) JSONObject.NULL else "ADS_REPORT_UNAVAILABLE"),
                )
            }
            runCatching {
                MobileAds.openAdInspector { error -> complete(error == null) }
            }.onFailure { complete(false) }
        }
    }

    /**
     * Does not unregister the listener or the injected script; it only stops replies and zeroes
     * the reported state.
     */
    fun close() {
        closed = true
    }

    companion object {
        /**
         * Also becomes the window property the bootstrap script reads to find the channel.
         */
        private const val channelName = "megaNativeAdsChannel"
        private const val assetHost = "appassets.androidplatform.net"
        /**
         * Runs at the start of each matching document. It exits in subframes or when MegaAds
         * already exists, and it defines MegaAds as a non-configurable property holding a frozen
         * object, so page code cannot redefine or reassign its methods. Client checks here only
         * reject early; the native handlers validate again.
         */
        private val bootstrap = """
            (() => {
              if (window.top !== window || window.MegaAds) return;
              const channel = window.$channelName;
              if (!channel || typeof channel.postMessage !== 'function') return;
              const outstanding = new Map();
              let next = 0;
              let state = {canRequestAds: false, privacyOptionsRequired: false, ready: {}};
              channel.onmessage = event => {
                try {
                  const result = JSON.parse(event.data);
                  const callbacks = outstanding.get(result.id);
                  if (!callbacks) return;
                  outstanding.delete(result.id);
                  if (result && result.state && typeof result.state === 'object') state = result.state;
                  // showRewarded resolves the honest payload even when the reward was NOT earned:
                  // the caller must be able to tell a shown-then-skipped ad (which consumes the
                  // exposure allowance) from a call that never presented anything. Every other op
                  // still rejects on ok:false, so a genuine failure is unchanged.
                  const presented = callbacks.kind === 'showRewarded'
                    && result.shown === true && typeof result.earned === 'boolean';
                  if (result.ok === true || presented) callbacks.resolve(result);
                  else callbacks.reject(new Error(
                    typeof result.error === 'string' ? result.error : 'ADS_UNAVAILABLE'));
                } catch (_) {}
              };
              const call = (op, fields) => new Promise((resolve, reject) => {
                const id = ++next;
                outstanding.set(id, {resolve, reject, kind: op});
                try { channel.postMessage(JSON.stringify({id, op, ...fields})); }
                catch (_) { outstanding.delete(id); reject(new Error('ADS_UNAVAILABLE')); }
              });
              const text = (value, max) => typeof value === 'string' &&
                value.length > 0 && value.length <= max;
              const isTicket = value => !!value && typeof value === 'object' &&
                text(value.ticket, 200) && text(value.actor, 200) &&
                text(value.adUnit, 200) && text(value.rewardItem, 200) &&
                Number.isInteger(value.rewardAmount) && value.rewardAmount > 0 &&
                Number.isSafeInteger(value.expires) && value.expires > 0;
              const isPermit = value => !!value && typeof value === 'object' &&
                value.allowed === true && text(value.adUnit, 200) &&
                Number.isSafeInteger(value.expires) && value.expires > 0;
              Object.defineProperty(window, 'MegaAds', {
                configurable: false, enumerable: false,
                value: Object.freeze({
                  platform: 'android',
                  privacyState: () => ({
                    canRequestAds: state.canRequestAds === true,
                    privacyOptionsRequired: state.privacyOptionsRequired === true
                  }),
                  isReady: kind => !!(state.ready && state.ready[kind] === true),
                  prepare: kind => (kind === 'rewarded' || kind === 'interstitial')
                    ? call('prepare', {kind})
                    : Promise.reject(new Error('ADS_INVALID_KIND')),
                  privacyOptions: () => call('privacyOptions', {}),
                  showRewarded: ticket => isTicket(ticket)
                    ? call('showRewarded', {ticket})
                    : Promise.reject(new Error('ADS_INVALID_TICKET')),
                  showInterstitial: permit => isPermit(permit)
                    ? call('showInterstitial', {permit})
                    : Promise.reject(new Error('ADS_INVALID_PERMIT')),
                  reportAd: () => call('report', {})
                })
              });
            })();
        """.trimIndent()

        /**
         * Returns null, and installs nothing, when the adapter is absent or unconfigured or the
         * WebView lacks message listeners or document-start scripts; the page then has no
         * window.MegaAds.
         */
        fun install(
            activity: Activity,
            game: WebView,
            entryUrl: String,
            ads: MegaAndroidAds?,
        ): MegaAdsBridge? {
            val adapter = ads ?: return null
            if (
                !adapter.isConfigured() ||
                !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
                !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            ) return null
            val bridge = MegaAdsBridge(activity, game, entryUrl, adapter)
            // The origin rule admits only https on the asset host; receive still checks port,
            // frame and exact URL itself.
            val origins = setOf("https://$assetHost")
            WebViewCompat.addWebMessageListener(
                game,
                channelName,
                origins,
            ) { view, message, origin, topFrame, reply ->
                bridge.receive(view, message, origin, topFrame, reply)
            }
            // Limited to the same origin set as the listener, so MegaAds is defined only where the
            // channel exists.
            WebViewCompat.addDocumentStartJavaScript(game, bootstrap, origins)
            return bridge
        }
    }
}
