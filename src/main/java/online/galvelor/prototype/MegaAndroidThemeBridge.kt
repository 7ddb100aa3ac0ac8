/*
 * Lets pages served from the https asset host recolor the Activity's system bars and backgrounds.
 * install() first checks that WebView supports the needed features. It then registers a message
 * channel and injects a script that defines window.MegaNativeTheme.apply, which checks its
 * arguments and posts them as JSON. Each message goes through receive(), which checks the sender,
 * then parse(), then paint(), which runs on the UI thread. The closed flag is shared by close(),
 * receive() and the posted runnable.
 */
package online.galvelor.prototype

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/**
 * Browser-to-native theme surface: a per-game, same-origin, main-frame
 * WebMessageListener and a JSON-only document-start bootstrap for the entry
 * origin. There is no JavascriptInterface and no arbitrary JavaScript bridge.
 *
 * Payloads are length-checked before JSONObject construction, then surface, dark
 * and theme are validated independently. A later message overwrites navigation bar
 * contrast enforcement, both bar colors, the decor view and game backgrounds, and
 * the bar icon appearance. close() is idempotent and prevents any already-posted
 * UI runnable from touching the Activity.
 *
 * Security: top-level entry https origin only, validated again for every message;
 * invalid input is silently ignored.
 */
internal class MegaAndroidThemeBridge private constructor(
    private val activity: Activity,
    private val game: WebView,
    private val entryUrl: String
) {
    /**
     * Volatile so that a write made by close() is seen by receive() and by the queued runnable,
     * whichever thread they run on.
     */
    @Volatile
    private var closed = false

    fun close() {
        closed = true
    }

    private fun receive(
        view: WebView,
        message: WebMessageCompat,
        origin: Uri,
        isMainFrame: Boolean
    ) {
        if (closed || !isMainFrame ||
            origin.scheme != "https" || origin.host != assetHost ||
            (origin.port != -1 && origin.port != 443) ||
            view.url != entryUrl
        ) return
        val bars = parse(message.data) ?: return
        // closed is checked again inside the runnable, because close() may run after the post but
        // before the runnable executes.
        activity.runOnUiThread { if (!closed) paint(bars) }
    }

    private data class Bars(val dark: Boolean, val surface: String)

    private fun parse(payload: String?): Bars? {
        /**
         * The limit counts UTF-16 chars, so a 257-char payload is rejected before any JSON
         * parsing.
         */
        if (payload == null || payload.length > maxPayloadLength) return null
        val json = try {
            JSONObject(payload)
        } catch (_: Exception) {
            return null
        }
        val surface = json.optString("surface", "")
        /**
         * Example: "#1A2b3C" passes. "#fff" fails on length 4, and "1A2B3C4" fails because its
         * first char is not '#'.
         */
        if (surface.length != 7 || surface[0] != '#' ||
            !surface.substring(1).all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        ) return null
        /**
         * Only a JSON true or false casts to Boolean. A string "true" or the number 1 makes the
         * message rejected.
         */
        val dark = json.opt("dark") as? Boolean ?: return null
        /**
         * theme is only checked against the allowed set. It is not kept in Bars, so it never
         * affects painting.
         */
        if (json.optString("theme", "") !in themes) return null
        return Bars(dark, surface)
    }

    private fun paint(bars: Bars) {
        // A validated #RRGGBB string parses to a fully opaque color, so this call cannot throw
        // here.
        val color = Color.parseColor(bars.surface)
        val window = activity.window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
        window.statusBarColor = color
        window.navigationBarColor = color
        window.decorView.setBackgroundColor(color)
        game.setBackgroundColor(color)
        setBarIconAppearance(window, bars.dark)
    }

    private fun setBarIconAppearance(window: Window, dark: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The first argument holds the new values and the second the mask of both light flags.
            // With dark=true both flags are cleared, which gives light icons. With dark=false both
            // are set, which gives dark icons. If insetsController is null, the icons stay as they
            // are.
            window.insetsController?.setSystemBarsAppearance(
                if (dark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
            return
        }
        @Suppress("DEPRECATION")
        val flags = window.decorView.systemUiVisibility
        val light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (dark) flags and light.inv() else flags or light
    }

    companion object {
        /**
         * This is the name of the JavaScript object that WebView exposes in matching frames. The
         * bootstrap reads window.megaNativeThemeChannel under the same name.
         */
        private const val channelName = "megaNativeThemeChannel"
        private const val assetHost = "appassets.androidplatform.net"
        private const val maxPayloadLength = 256
        // Must match the themes list in the bootstrap script.
        private val themes = setOf("vector", "midnight", "paperclub", "afterhours")

        /**
         * Runs only in the top frame and only once per document. The property is non-configurable
         * and its value is frozen, so page code cannot replace apply. Bad arguments or postMessage
         * errors are silently swallowed.
         */
        private val bootstrap = """
            (() => {
              if (window.top !== window || window.MegaNativeTheme) return;
              const channel = window.megaNativeThemeChannel;
              if (!channel || typeof channel.postMessage !== 'function') return;
              const hex = '0123456789abcdefABCDEF';
              const themes = ['vector', 'midnight', 'paperclub', 'afterhours'];
              const isSurface = value => typeof value === 'string' && value.length === 7 &&
                value.charAt(0) === '#' &&
                value.slice(1).split('').every(digit => hex.indexOf(digit) >= 0);
              Object.defineProperty(window, 'MegaNativeTheme', {
                configurable: false, enumerable: false,
                value: Object.freeze({
                  apply: ({theme, dark, surface} = {}) => {
                    if (typeof dark !== 'boolean' ||
                        themes.indexOf(theme) < 0 || !isSurface(surface)) return;
                    try { channel.postMessage(JSON.stringify({theme, dark, surface})); }
                    catch (_) {}
                  }
                })
              });
            })();
        """.trimIndent()

        fun install(activity: Activity, game: WebView, entryUrl: String): MegaAndroidThemeBridge? {
            // Both features are required. Without either one, nothing is registered and the caller
            // gets null.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
                !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            ) return null
            val bridge = MegaAndroidThemeBridge(activity, game, entryUrl)
            // The origin rule limits where the channel is exposed, and receive() repeats the
            // checks on every message.
            WebViewCompat.addWebMessageListener(
                game,
                channelName,
                setOf("https://$assetHost")
            ) { view, message, origin, isMainFrame, _ ->
                bridge.receive(view, message, origin, isMainFrame)
            }
            // The script runs before the page's own scripts, but only in frames whose origin
            // matches the same rule.
            WebViewCompat.addDocumentStartJavaScript(
                game,
                bootstrap,
                setOf("https://$assetHost")
            )
            // close() on this bridge stops any painting, but the listener and script stay
            // registered on the WebView.
            return bridge
        }
    }
}
