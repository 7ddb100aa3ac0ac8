package online.galvelor.prototype

import android.os.Looper
import android.webkit.WebView
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val activity = launch().get()
    private val ads = MegaAndroidAds(activity, "ca-app-pub-1~2", "rewarded-unit", "interstitial-unit")
    private val web: WebView = entryView(activity)
    private val bridge = MegaAdsBridge.install(activity, web, ENTRY, ads)!!
    private val expires = System.currentTimeMillis() + 60_000

    private fun ads(message: String) = web.call("megaNativeAdsChannel", message)

    private fun prepare(kind: String) = ads("""{"id":1,"op":"prepare","kind":"$kind"}""")

    private fun showRewarded(unit: String = "rewarded-unit") = web.post("megaNativeAdsChannel",
        """{"id":2,"op":"showRewarded","ticket":{"ticket":"ticket-0123456789","actor":"email:ada","adUnit":"$unit",
        "rewardItem":"coins","rewardAmount":5,"expires":$expires,"platform":"android"}}""")

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun prepareGathersConsentStartsTheSdkAndLoads() {
        val prepared = prepare("rewarded")
        assertTrue(prepared.getBoolean("ok") && prepared.getBoolean("ready"))
        assertTrue(prepared.getJSONObject("state").getJSONObject("ready").getBoolean("rewarded"))
        assertTrue(prepared.getJSONObject("state").getBoolean("canRequestAds"))
        assertEquals("ADS_INVALID_KIND", prepare("banner").getString("error"))
    }

    @Test
    fun privacyOptionsShowTheForm() {
        assertTrue(ads("""{"id":1,"op":"privacyOptions"}""").getBoolean("ok"))
    }

    @Test
    fun showRewardedSettlesEarnedDismissedOrLateRewardAndUsesTheAd() {
        prepare("rewarded")
        val earned = showRewarded()
        assertEquals("ticket-0123456789", RewardedAd.onScreen!!.serverSideVerificationOptions!!.customData)
        RewardedAd.onScreen!!.userEarnsReward()
        RewardedAd.onScreen!!.userClosesAd()
        assertEquals("EARNED", earned.reply().getString("outcome"))
        assertTrue(earned.reply().getBoolean("granted"))
        assertFalse(ads.ready("rewarded"))

        prepare("rewarded")
        val skipped = showRewarded()
        RewardedAd.onScreen!!.userClosesAd()
        idle(499)
        assertTrue(skipped.isEmpty())
        idle(1)
        assertEquals("DISMISSED", skipped.reply().getString("outcome"))
        assertTrue(skipped.reply().getBoolean("shown"))
        assertFalse(skipped.reply().getBoolean("earned"))

        prepare("rewarded")
        val late = showRewarded()
        RewardedAd.onScreen!!.let { it.userClosesAd(); it.userEarnsReward() }
        assertEquals("EARNED", late.reply().getString("outcome"))

        assertEquals("UNAVAILABLE", showRewarded().reply().getString("outcome"))
        assertEquals("ADS_INVALID_TICKET", showRewarded("other-unit").reply().getString("error"))
    }

    @Test
    fun showInterstitialNeedsAnAllowedPermit() {
        prepare("interstitial")
        val permit = """"adUnit":"interstitial-unit","expires":$expires,"platform":"android""""
        assertTrue(ads("""{"id":1,"op":"showInterstitial","permit":{"allowed":true,$permit}}""").getBoolean("shown"))
        val refused = ads("""{"id":2,"op":"showInterstitial","permit":{"allowed":false,$permit}}""")
        assertEquals("ADS_INVALID_PERMIT", refused.getString("error"))
    }

    @Test
    fun reportOpensTheAdInspectorOnceTheSdkStarted() {
        assertEquals("ADS_UNAVAILABLE", ads("""{"id":1,"op":"report"}""").getString("error"))
        prepare("interstitial")
        assertTrue(ads("""{"id":2,"op":"report"}""").getBoolean("ok"))
    }

    @Test
    fun untrustedFramesAreRefusedAndAClosedBridgeIsSilent() {
        val subframe = web.post("megaNativeAdsChannel", """{"id":1,"op":"report"}""", mainFrame = false)
        assertEquals("ADS_UNTRUSTED_FRAME", subframe.reply().getString("error"))
        bridge.close()
        val late = web.post("megaNativeAdsChannel", """{"id":2,"op":"report"}""")
        idle()
        assertTrue(late.isEmpty())
    }

    @Test
    fun settlementsTakeTheFirstOutcomeTimeOutAndCloseUnavailable() {
        val results = mutableListOf<AdRewardResult>()
        RewardSettlement { results += it }.apply { arm(); shown(); earned(); failed(); close() }
        RewardSettlement { results += it }.apply { arm() }
        RewardSettlement { results += it }.apply { arm(); dismissed(); close() }
        idle(600_000)
        assertEquals(
            listOf(AdRewardResult(AdRewardOutcome.EARNED, true), AdRewardResult(AdRewardOutcome.UNAVAILABLE, false),
                AdRewardResult(AdRewardOutcome.TIMEOUT, false)),
            results
        )
        val shows = mutableListOf<Boolean>()
        ShowSettlement { shows += it }.apply { arm(); failed(); shown() }
        ShowSettlement { shows += it }.apply { arm() }
        idle(29_999)
        assertEquals(listOf(false), shows)
        idle(1)
        assertEquals(listOf(false, false), shows)
    }
}
