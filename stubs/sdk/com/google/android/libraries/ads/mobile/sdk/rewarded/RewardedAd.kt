// Stand-in for the Google Mobile Ads SDK's rewarded ad (not served here): only the members called.
// A load succeeds for a non-empty unit id. A shown ad reports that it is showing; then the user's
// actions, earning the reward and closing the ad, come from whoever plays the user (a test here).
package com.google.android.libraries.ads.mobile.sdk.rewarded

import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

class RewardItem(val type: String, val amount: Int)

class ServerSideVerificationOptions(val userId: String, val customData: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

interface RewardedAdEventCallback {
    fun onAdShowedFullScreenContent() {}
    fun onAdDismissedFullScreenContent() {}
    fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {}
}

class RewardedAd private constructor(val adUnitId: String) {
    var adEventCallback: RewardedAdEventCallback? = null
    var serverSideVerificationOptions: ServerSideVerificationOptions? = null
    private var rewardListener: OnUserEarnedRewardListener? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        rewardListener = listener
        onScreen = this
        adEventCallback?.onAdShowedFullScreenContent()
    }

    /** The user watched long enough to earn the unit's reward. */
    fun userEarnsReward() = rewardListener?.onUserEarnedReward(RewardItem("reward", 1))

    /** The user closed the ad. */
    fun userClosesAd() {
        onScreen = null
        adEventCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        /** The rewarded ad on screen, for whoever plays the user. */
        @Volatile
        var onScreen: RewardedAd? = null
            private set

        /**
         * Synchronous here and succeeds for any non-empty id, unlike the real asynchronous network
         * load.
         */
        fun load(request: AdRequest, callback: AdLoadCallback<RewardedAd>) =
            if (request.adUnitId.isEmpty()) callback.onAdFailedToLoad(LoadAdError("no ad unit id"))
            else callback.onAdLoaded(RewardedAd(request.adUnitId))
    }
}
