package online.galvelor.prototype

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.webkit.WebResourceRequest
import androidx.webkit.WebViewCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheGameOnTheEntryPageWithItsBridgesAndClosesThemOnDestroy() {
        val controller = launch()
        val web = controller.get().game
        assertEquals(ENTRY, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        val channels = WebViewCompat.channels(web)
        // The ads channel stays away while the ad ids are placeholders.
        assertEquals(setOf("megaNativeThemeChannel", "megaNativeApiChannel", "megaNativeLanChannel"), channels.keys)
        channels.values.forEach { assertEquals(setOf(ORIGIN), it.allowedOriginRules) }
        assertEquals(3, WebViewCompat.startScripts(web).size)

        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(ENTRY)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Intercepting a main-frame GET of the entry URL gives a non-null HTML response, which
        // shows that the app serves that page itself.
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, request)!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("<h1>GalveLor</h1>"))

        controller.destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        // This message is posted after destroy, and the main looper is drained so any queued reply
        // would land, yet it must get no reply at all.
        val late = web.post("megaNativeLanChannel", """{"id":1,"op":"browse"}""")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(late.isEmpty())
    }

    @Test
    fun themePaintsBarsBackgroundsAndBarIconsFromValidMessagesOnly() {
        val activity = launch().get()
        val web = activity.game
        val window = activity.window
        fun apply(payload: String, origin: String = ORIGIN, mainFrame: Boolean = true) =
            web.post("megaNativeThemeChannel", payload, origin, mainFrame)
        fun assertPainted(color: Int, light: Boolean) {
            assertEquals(color, window.statusBarColor)
            assertEquals(color, window.navigationBarColor)
            assertEquals(color, (window.decorView.background as ColorDrawable).color)
            assertEquals(color, shadowOf(web).backgroundColor)
            val lightBars = APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS
            assertEquals(if (light) lightBars else 0, window.insetsController!!.systemBarsAppearance and lightBars)
        }

        // dark false means a light surface, so both light-appearance flags must be set, which
        // gives dark bar icons.
        apply("""{"theme":"paperclub","dark":false,"surface":"#F0E0D0"}""")
        assertPainted(Color.parseColor("#F0E0D0"), light = true)
        apply("""{"theme":"midnight","dark":true,"surface":"#102030"}""")
        assertPainted(Color.parseColor("#102030"), light = false)

        apply("""{"theme":"unknown","dark":false,"surface":"#405060"}""")
        apply("""{"theme":"vector","dark":false,"surface":"#fff"}""")
        apply("""{"theme":"vector","dark":"true","surface":"#405060"}""")
        apply("""{"theme":"vector","dark":false,"surface":"#405060"}""", mainFrame = false)
        apply("""{"theme":"vector","dark":false,"surface":"#405060"}""", origin = "https://elsewhere.example")
        assertPainted(Color.parseColor("#102030"), light = false)
    }
}
