// Stand-in for androidx.webkit, which is not served here: only the members that the app calls.
// It keeps each WebView's message listeners and document-start scripts, so that a test can play the
// page: post a message to a channel from an origin and a frame, and read the replies.
package androidx.webkit

import android.net.Uri
import android.webkit.WebView
import java.util.Collections
import java.util.WeakHashMap

abstract class JavaScriptReplyProxy {
    abstract fun postMessage(message: String)
}

class WebMessageCompat(val data: String?)

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    /**
     * Fixed here: exactly these two features count as supported, whereas the real check depends on
     * the installed WebView.
     */
    fun isFeatureSupported(feature: String): Boolean =
        feature == WEB_MESSAGE_LISTENER || feature == DOCUMENT_START_SCRIPT
}

object WebViewCompat {
    fun interface WebMessageListener {
        fun onPostMessage(
            view: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy
        )
    }

    class Channel(val allowedOriginRules: Set<String>, val listener: WebMessageListener)

    private val channels = WeakHashMap<WebView, MutableMap<String, Channel>>()
    private val startScripts = WeakHashMap<WebView, MutableList<Pair<String, Set<String>>>>()

    fun addWebMessageListener(
        webView: WebView,
        jsObjectName: String,
        allowedOriginRules: Set<String>,
        listener: WebMessageListener
    ) = synchronized(this) {
        channels.getOrPut(webView) { mutableMapOf() }[jsObjectName] = Channel(allowedOriginRules, listener)
    }

    fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>) =
        synchronized(this) { startScripts.getOrPut(webView) { mutableListOf() }.add(script to allowedOriginRules) }

    /** The channels registered on [webView], by name. */
    fun channels(webView: WebView): Map<String, Channel> = synchronized(this) { channels[webView].orEmpty().toMap() }

    /** The document-start scripts added to [webView], each with its origin rules. */
    fun startScripts(webView: WebView): List<Pair<String, Set<String>>> =
        synchronized(this) { startScripts[webView].orEmpty().toList() }

    /**
     * Plays the page: posts [data] on [channel] from a frame of [origin]. As in the browser, the
     * listener hears only an origin that its rules allow. The returned list fills with the replies.
     */
    fun postFromPage(webView: WebView, channel: String, data: String, origin: String, isMainFrame: Boolean): List<String> {
        val replies = Collections.synchronizedList(mutableListOf<String>())
        // Origins are matched by exact set membership here; real origin rules also accept wildcard
        // forms such as a star subdomain.
        val target = channels(webView)[channel]?.takeIf { origin in it.allowedOriginRules } ?: return replies
        target.listener.onPostMessage(webView, WebMessageCompat(data), Uri.parse(origin), isMainFrame,
            object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) { replies += message }
            })
        return replies
    }
}
