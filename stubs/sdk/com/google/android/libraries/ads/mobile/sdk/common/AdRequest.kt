// Stand-in for the Google Mobile Ads SDK's common types (not served here): only the members called.
package com.google.android.libraries.ads.mobile.sdk.common

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

interface AdLoadCallback<T> {
    fun onAdLoaded(ad: T)
    fun onAdFailedToLoad(adError: LoadAdError)
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

class FullScreenContentError(message: String) : AdError(message)

class AdInspectorError(message: String) : AdError(message)

fun interface OnAdInspectorClosedListener {
    fun onAdInspectorClosed(adInspectorError: AdInspectorError?)
}
