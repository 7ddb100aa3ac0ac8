// Stand-in for the Google Mobile Ads SDK (next-gen), which is not served here; an ad service is not
// rebuilt. Only the members that the app calls: initialize starts at once, the ad inspector opens
// (and at once closes) once the SDK was initialized.
package com.google.android.libraries.ads.mobile.sdk

import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.common.AdInspectorError
import com.google.android.libraries.ads.mobile.sdk.common.OnAdInspectorClosedListener
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener

object MobileAds {
    @Volatile
    private var initialized = false

    fun initialize(context: Context, config: InitializationConfig, listener: OnAdapterInitializationCompleteListener) {
        require(config.applicationId.isNotBlank()) { "application id required" }
        initialized = true
        // The listener runs at once on the calling thread; the real SDK finishes initialization
        // asynchronously.
        listener.onAdapterInitializationComplete(InitializationStatus())
    }

    fun openAdInspector(listener: OnAdInspectorClosedListener) =
        listener.onAdInspectorClosed(if (initialized) null else AdInspectorError("SDK not initialized"))
}
