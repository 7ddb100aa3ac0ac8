package online.galvelor.prototype

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Run-once settlement for one rewarded-ad attempt. The first outcome wins and
 * later ones are ignored; a watchdog settles the attempt as TIMEOUT if nothing
 * else does. The result is posted to the main thread.
 */
internal class RewardSettlement(
    private val done: (AdRewardResult) -> Unit,
) {
    /**
     * Volatile because shown() and settle() may run on different threads, so settlement must read
     * the latest write.
     */
    @Volatile
    private var shown = false  // set once the ad content was displayed
    private val main = Handler(Looper.getMainLooper())
    private val settled = AtomicBoolean(false)
    private val watchdog = Runnable { settle(AdRewardOutcome.TIMEOUT) }

    /** Grace window for a reward callback the SDK delivers just after dismiss. */
    private val lateDismiss = Runnable { settle(AdRewardOutcome.DISMISSED) }

    /** Starts the watchdog; false when it cannot be posted. */
    fun arm(): Boolean = main.postDelayed(watchdog, 600000L)

    /** The ad content is displayed. */
    fun shown() { shown = true }

    /**
     * Within the 500 ms window after dismissed(), this wins over DISMISSED.
     */
    fun earned() = settle(AdRewardOutcome.EARNED)

    fun failed() = settle(AdRewardOutcome.FAILED)

    /**
     * The ad layer asked to close. A reward callback may arrive just after
     * the dismiss callback, so settlement waits briefly for it instead of
     * deciding at dismiss time.
     */
    fun dismissed() { main.postDelayed(lateDismiss, 500L) }

    /** Ends the attempt as UNAVAILABLE unless it has already settled. */
    fun close() = settle(AdRewardOutcome.UNAVAILABLE)

    private fun settle(outcome: AdRewardOutcome) {
        // Only the first caller, on any thread, gets past this check.
        if (!settled.compareAndSet(false, true)) return
        main.removeCallbacks(watchdog)
        // Removes every pending grace runnable, even if dismissed() ran more than once.
        main.removeCallbacks(lateDismiss)
        // Capture the result now so the posted callback sees the state at settlement.
        val result = AdRewardResult(outcome, shown)
        main.post { done(result) }
    }
}
