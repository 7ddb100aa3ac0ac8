package online.galvelor.prototype

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helpers that play the game page, as its bootstrap scripts would. */
internal const val ENTRY = "https://appassets.androidplatform.net/assets/index.html"
internal const val ORIGIN = "https://appassets.androidplatform.net"

internal fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

internal val MainActivity.game: WebView get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** A WebView of [activity] on the entry page, for a bridge that a test installs as MainActivity does. */
internal fun entryView(activity: MainActivity) = WebView(activity).apply { loadUrl(ENTRY) }

internal fun WebView.post(channel: String, message: String, origin: String = ORIGIN, mainFrame: Boolean = true) =
    WebViewCompat.postFromPage(this, channel, message, origin, mainFrame)

/** Polls [done] until it holds, for at most ten seconds. */
internal fun await(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    // On timeout it returns quietly, leaving the caller's next step to fail.
    while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(5)
}

/** Runs the main looper until the first reply comes, for at most ten seconds. */
internal fun List<String>.reply(): JSONObject {
    // Each poll idles the main looper so that replies posted to it run; if none comes within ten
    // seconds, first() throws NoSuchElementException.
    await { shadowOf(Looper.getMainLooper()).idle(); isNotEmpty() }
    return JSONObject(first())
}

internal fun WebView.call(channel: String, message: String) = post(channel, message).reply()
