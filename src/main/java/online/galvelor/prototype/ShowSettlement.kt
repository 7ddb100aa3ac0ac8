package online.galvelor.prototype

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Run-once settlement for one ad show attempt. A watchdog resolves the attempt
 * as false if no callback arrives in time. The first outcome wins; late
 * callbacks are swallowed; every path removes its callbacks and posts
 * `done(ok)` to the main thread.
 */
internal class ShowSettlement(private val done: (ok: Boolean) -> Unit) {
    private val main = Handler(Looper.getMainLooper())
    private val settled = AtomicBoolean(false)
    /**
     * Fires after 30 s if no other outcome arrived first.
     */
    private val watchdog = Runnable { settle(false) }

    /** Starts the watchdog; false when it cannot be posted. */
    fun arm(): Boolean = main.postDelayed(watchdog, 30000L)

    /** The ad content is displayed. */
    fun shown() = settle(true)

    fun failed() = settle(false)

    /** A dismissal before the ad was shown counts as a failed attempt. */
    fun dismissed() = settle(false)

    /** The session ended: the attempt resolves false unless already settled. */
    fun close() = settle(false)

    private fun settle(ok: Boolean) {
        // Only the first caller, on any thread, passes; later outcomes return here.
        if (!settled.compareAndSet(false, true)) return
        main.removeCallbacks(watchdog)
        // Posted rather than called, so done always runs on the main thread after settle returns.
        main.post { done(ok) }
    }
}
