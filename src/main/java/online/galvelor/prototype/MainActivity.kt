package online.galvelor.prototype

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLConnection

/** The launcher: the game WebView on the entry page served from the app's assets, with every bridge installed. */
class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var session: MegaNativeSessionManager
    private lateinit var ads: MegaAndroidAds
    private var themeBridge: MegaAndroidThemeBridge? = null
    private var adsBridge: MegaAdsBridge? = null
    private var lanBridge: MegaAndroidLanBridge? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url
                val path = url.path.orEmpty()
                if (url.scheme != "https" || url.host != ASSET_HOST || !path.startsWith(ASSET_PATH)) return null
                return runCatching {
                    WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, assets.open(path.removePrefix(ASSET_PATH)))
                }.getOrElse { WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null) }
            }
        }
        setContentView(web)

        themeBridge = MegaAndroidThemeBridge.install(this, web, ENTRY_URL)
        val transport = MegaNativeHttpClient(BuildConfig.MEGA_API_ORIGIN)
        session = MegaNativeSessionManager(MegaSecureSessionVault(this), transport)
        val identity = MegaAndroidIdentityBridge(this, BuildConfig.MEGA_GOOGLE_SERVER_CLIENT_ID)
        if (isSet(BuildConfig.MEGA_GOOGLE_SERVER_CLIENT_ID)) session.providerAdapters = setOf("google")
        MegaNativeApiBridge.install(web, ENTRY_URL, transport, session, identity)
        ads = MegaAndroidAds(this, BuildConfig.MEGA_ADMOB_APP_ID, BuildConfig.MEGA_ADMOB_REWARDED_UNIT, BuildConfig.MEGA_ADMOB_INTERSTITIAL_UNIT)
        adsBridge = MegaAdsBridge.install(this, web, ENTRY_URL, ads)
        lanBridge = MegaAndroidLanBridge.install(this, web, ENTRY_URL)
        web.loadUrl(ENTRY_URL)
    }

    override fun onDestroy() {
        themeBridge?.close()
        adsBridge?.close()
        lanBridge?.close()
        session.close()
        ads.close()
        web.destroy()
        super.onDestroy()
    }

    private companion object {
        const val ASSET_HOST = "appassets.androidplatform.net"
        const val ASSET_PATH = "/assets/"
        const val ENTRY_URL = "https://$ASSET_HOST${ASSET_PATH}index.html"

        /** A setting that holds a value, not a blank or a YOUR_... placeholder. */
        fun isSet(value: String) = value.isNotBlank() && !value.startsWith("YOUR_")
    }
}
