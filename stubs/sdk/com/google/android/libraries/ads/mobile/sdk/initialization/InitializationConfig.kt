// Stand-in for the Google Mobile Ads SDK's start-up types (not served here): only the members called.
package com.google.android.libraries.ads.mobile.sdk.initialization

class InitializationConfig private constructor(val applicationId: String) {
    class Builder(private val applicationId: String) {
        fun build() = InitializationConfig(applicationId)
    }
}

/**
 * Empty here; the SDK's status also reports each adapter's state.
 */
class InitializationStatus

fun interface OnAdapterInitializationCompleteListener {
    fun onAdapterInitializationComplete(initializationStatus: InitializationStatus)
}
