// Stand-in for the Google Mobile Ads SDK's interstitial ad (not served here): only the members
// called. A load succeeds for a non-empty unit id; a shown ad reports that it is showing.
package com.google.android.libraries.ads.mobile.sdk.interstitial

import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

interface InterstitialAdEventCallback {
    fun onAdShowedFullScreenContent() {}
    fun onAdDismissedFullScreenContent() {}
    fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {}
}

class InterstitialAd private constructor(val adUnitId: String) {
    var adEventCallback: InterstitialAdEventCallback? = null

    fun show(activity: Activity) {
        adEventCallback?.onAdShowedFullScreenContent()
    }

    companion object {
        /**
         * Answers at once on the caller's thread and succeeds for any non-empty id, whereas the
         * real load fetches an ad asynchronously.
         */
        fun load(request: AdRequest, callback: AdLoadCallback<InterstitialAd>) =
            if (request.adUnitId.isEmpty()) callback.onAdFailedToLoad(LoadAdError("no ad unit id"))
            else callback.onAdLoaded(InterstitialAd(request.adUnitId))
    }
}
