package online.galvelor.prototype

import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.rewarded.ServerSideVerificationOptions
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Consent, the ad SDK and the one kept ad of each kind behind MegaAdsBridge. Every callback that
 * reaches the bridge runs on the main thread; each show attempt settles once, through
 * RewardSettlement or ShowSettlement, and close() ends an attempt that is still open.
 */
internal class MegaAndroidAds(
    private val activity: Activity,
    private val appId: String,
    private val rewardedUnitId: String,
    private val interstitialUnitId: String,
) {
    private val consent = UserMessagingPlatform.getConsentInformation(activity)
    @Volatile private var consentUpdated = false
    @Volatile private var initialized = false
    @Volatile private var rewarded: RewardedAd? = null
    @Volatile private var interstitial: InterstitialAd? = null
    private var rewardAttempt: RewardSettlement? = null
    private var showAttempt: ShowSettlement? = null

    /** All three ids are set, none blank or a YOUR_... placeholder. */
    fun isConfigured(): Boolean =
        listOf(appId, rewardedUnitId, interstitialUnitId).all { it.isNotBlank() && !it.startsWith("YOUR_") }

    fun rewardedUnitId(): String = rewardedUnitId

    fun interstitialUnitId(): String = interstitialUnitId

    /** This run's consent information update has finished. */
    fun consentUpdated(): Boolean = consentUpdated

    fun canRequestAds(): Boolean = consent.canRequestAds()

    fun isPrivacyOptionsRequired(): Boolean =
        consent.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    fun isInitialized(): Boolean = initialized

    /** Updates the consent information, shows the consent form if one is required, then done(). */
    fun gatherConsent(done: () -> Unit) {
        consent.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {
            consentUpdated = true
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { activity.runOnUiThread(done) }
        }, { activity.runOnUiThread(done) })
    }

    /** Shows the privacy options form; true when it was shown. */
    fun privacyOptions(done: (Boolean) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error -> activity.runOnUiThread { done(error == null) } }
    }

    /** Starts the SDK with the app id once. */
    fun initialize(done: (Boolean) -> Unit) {
        if (initialized) return done(true)
        runCatching {
            MobileAds.initialize(activity, InitializationConfig.Builder(appId).build()) {
                initialized = true
                activity.runOnUiThread { done(true) }
            }
        }.onFailure { done(false) }
    }

    /** Loads one ad of [kind] for its configured unit and keeps it. */
    fun prepare(kind: String, done: (loaded: Boolean) -> Unit) {
        fun <T> kept(keep: (T) -> Unit) = object : AdLoadCallback<T> {
            override fun onAdLoaded(ad: T) = activity.runOnUiThread { keep(ad); done(true) }
            override fun onAdFailedToLoad(adError: LoadAdError) = activity.runOnUiThread { done(false) }
        }
        if (kind == "rewarded") {
            RewardedAd.load(AdRequest.Builder(rewardedUnitId).build(), kept { rewarded = it })
        } else {
            InterstitialAd.load(AdRequest.Builder(interstitialUnitId).build(), kept { interstitial = it })
        }
    }

    fun ready(kind: String): Boolean = when (kind) {
        "rewarded" -> rewarded != null
        "interstitial" -> interstitial != null
        else -> false
    }

    /**
     * Shows the kept rewarded ad with the ticket as server-side verification data. No kept ad or an
     * expired ticket ends UNAVAILABLE; a shown ad is used up.
     */
    fun showRewarded(
        platform: String,
        adUnit: String,
        actor: String,
        ticket: String,
        rewardItem: String,
        rewardAmount: Int,
        expiresMillis: Long,
        done: (AdRewardResult) -> Unit,
    ) {
        val ad = rewarded
        val settlement = RewardSettlement(done)
        if (ad == null || expiresMillis <= System.currentTimeMillis() || !settlement.arm()) return settlement.close()
        rewarded = null
        rewardAttempt = settlement
        ad.serverSideVerificationOptions = ServerSideVerificationOptions(actor, ticket)
        ad.adEventCallback = object : RewardedAdEventCallback {
            override fun onAdShowedFullScreenContent() = settlement.shown()
            override fun onAdDismissedFullScreenContent() = settlement.dismissed()
            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) =
                settlement.failed()
        }
        activity.runOnUiThread { ad.show(activity) { settlement.earned() } }
    }

    /** Shows the kept interstitial ad; done(true) once it is displayed. */
    fun showInterstitial(platform: String, adUnit: String, ready: Boolean, expires: Long, done: (Boolean) -> Unit) {
        val ad = interstitial
        val settlement = ShowSettlement(done)
        if (!ready || ad == null || expires <= System.currentTimeMillis() || !settlement.arm()) return settlement.close()
        interstitial = null
        showAttempt = settlement
        ad.adEventCallback = object : InterstitialAdEventCallback {
            override fun onAdShowedFullScreenContent() = settlement.shown()
            override fun onAdDismissedFullScreenContent() = settlement.dismissed()
            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) =
                settlement.failed()
        }
        activity.runOnUiThread { ad.show(activity) }
    }

    /** Ends an attempt that is still open. */
    fun close() {
        rewardAttempt?.close()
        showAttempt?.close()
    }
}
