// Stand-in for the Google Mobile Ads SDK (which can't be had here): only the members this app
// calls. Initialisation completes at once; nothing is fetched from any network.
package com.google.android.gms.ads

import android.content.Context

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: Any)
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete("ready")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
