package online.galvelor.prototype

import android.app.Activity
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * LAN parties over network service discovery: the page advertises this device's party and browses
 * for others through a main-frame WebMessage channel of the entry origin, checked again for every
 * message. Found services are resolved one at a time on the main thread; a browse replies once,
 * after a fixed window, with the services resolved so far.
 */
internal class MegaAndroidLanBridge private constructor(
    private val manager: NsdManager,
    private val entryUrl: String
) {
    @Volatile
    private var closed = false
    val main = Handler(Looper.getMainLooper())
    val pending = ArrayDeque<NsdServiceInfo>()
    private var resolving = false
    private var advertised: MegaAndroidLanBridgeAdvertiseListener? = null
    @Volatile
    private var browsing: Pair<AtomicBoolean, MegaAndroidLanBridgeBrowseListener>? = null

    fun close() {
        closed = true
        advertised?.let { runCatching { manager.unregisterService(it) } }
        advertised = null
        stopBrowsing()
    }

    private fun send(reply: JavaScriptReplyProxy, id: Int, payload: JSONObject) {
        runCatching { reply.postMessage(payload.put("id", id).toString()) }
    }

    private fun fail(reply: JavaScriptReplyProxy, id: Int, code: String) =
        send(reply, id, JSONObject().put("ok", false).put("error", code))

    private fun receive(view: WebView, message: WebMessageCompat, origin: Uri, isMainFrame: Boolean, reply: JavaScriptReplyProxy) {
        if (closed) return
        val body = try { JSONObject(message.data.orEmpty()) } catch (_: Exception) { return }
        val id = body.optInt("id", -1)
        if (id <= 0) return
        if (!isMainFrame || origin.scheme != "https" || origin.host != assetHost ||
            (origin.port != -1 && origin.port != 443) || view.url != entryUrl
        ) return fail(reply, id, "LAN_UNTRUSTED_FRAME")
        when (body.optString("op", "")) {
            "advertise" -> advertise(body.optString("name", ""), reply, id)
            "browse" -> browse(reply, id)
            else -> fail(reply, id, "LAN_UNSUPPORTED")
        }
    }

    private fun advertise(name: String, reply: JavaScriptReplyProxy, id: Int) {
        if (name.length !in 1..63 || name.any { it.code < 0x20 || it.code == 0x7f }) return fail(reply, id, "LAN_INVALID_NAME")
        advertised?.let { runCatching { manager.unregisterService(it) } }
        val listener = MegaAndroidLanBridgeAdvertiseListener()
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = SERVICE_TYPE
            port = PARTY_PORT
        }
        manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        advertised = listener
        send(reply, id, JSONObject().put("ok", true).put("requested", true))
    }

    private fun browse(reply: JavaScriptReplyProxy, id: Int) {
        stopBrowsing()
        val settled = AtomicBoolean(false)
        val results = ConcurrentHashMap<String, JSONObject>()
        val complete: (Boolean, String, JSONArray?) -> Unit = { ok, _, services ->
            main.post { send(reply, id, JSONObject().put("ok", ok).put("services", services)) }
        }
        val listener = MegaAndroidLanBridgeBrowseListener(settled, this, complete, results, manager)
        browsing = settled to listener
        manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        main.postDelayed({ browseFinish(settled, complete, results, manager) }, BROWSE_WINDOW_MILLIS)
    }

    private fun stopBrowsing() {
        val current = browsing ?: return
        browsing = null
        runCatching { manager.stopServiceDiscovery(current.second) }
    }

    /** Settles a browse once: stops its discovery if it still runs and replies with what was resolved. */
    fun browseFinish(
        settled: AtomicBoolean,
        complete: (Boolean, String, JSONArray?) -> Unit,
        results: ConcurrentHashMap<String, JSONObject>,
        manager: NsdManager
    ) {
        if (!settled.compareAndSet(false, true)) return
        if (browsing?.first === settled) stopBrowsing()
        complete(true, "", JSONArray(results.values))
    }

    /** Resolves the next queued service, one at a time; each resolved one goes into results by name. */
    fun resolveNext(results: ConcurrentHashMap<String, JSONObject>) {
        if (resolving) return
        val info = synchronized(pending) { pending.removeFirstOrNull() } ?: return
        resolving = true
        val next = { main.post { resolving = false; resolveNext(results) } }
        manager.resolveService(info, object : NsdManager.ResolveListener {
            override fun onServiceResolved(resolved: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                results[resolved.serviceName] = JSONObject().put("name", resolved.serviceName)
                    .put("host", resolved.host?.hostAddress).put("port", resolved.port)
                next()
            }

            override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) {
                next()
            }
        })
    }

    companion object {
        private const val channelName = "megaNativeLanChannel"
        private const val assetHost = "appassets.androidplatform.net"
        private const val SERVICE_TYPE = "_galvelor._tcp"
        private const val PARTY_PORT = 47_610
        private const val BROWSE_WINDOW_MILLIS = 3_000L

        private val bootstrap = """(() => {
  if (window.top !== window || window.MegaNativeLan) return;
  const channel = window.$channelName;
  if (!channel || typeof channel.postMessage !== 'function') return;
  const outstanding = new Map();
  let next = 0;
  channel.onmessage = event => {
    try {
      const result = JSON.parse(event.data);
      const resolve = outstanding.get(result.id);
      if (!resolve) return;
      outstanding.delete(result.id);
      resolve(result);
    } catch (_) {}
  };
  const call = (op, fields) => new Promise((resolve, reject) => {
    const id = ++next;
    outstanding.set(id, resolve);
    try { channel.postMessage(JSON.stringify({id, op, ...fields})); }
    catch (_) { outstanding.delete(id); reject(new Error('LAN_UNAVAILABLE')); }
  });
  Object.defineProperty(window, 'MegaNativeLan', {
    configurable: false, enumerable: false,
    value: Object.freeze({
      advertise: name => call('advertise', {name}),
      browse: () => call('browse')
    })
  });
})();"""

        fun install(activity: Activity, game: WebView, entryUrl: String): MegaAndroidLanBridge? {
            val manager = activity.getSystemService(NsdManager::class.java) ?: return null
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
                !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            ) return null
            val bridge = MegaAndroidLanBridge(manager, entryUrl)
            val allowed = setOf("https://$assetHost")
            WebViewCompat.addWebMessageListener(game, channelName, allowed) { view, message, origin, isMainFrame, reply ->
                bridge.receive(view, message, origin, isMainFrame, reply)
            }
            WebViewCompat.addDocumentStartJavaScript(game, bootstrap, allowed)
            return bridge
        }
    }
}
