// Stand-in for the Google Mobile Ads banner (the SDK can't be had here): a plain labelled box of
// the requested height, so the banner's place in the layout shows.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, 50)
    }
}

class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""
    private var adSize = AdSize(320, 50)

    init {
        text = "Publicidade"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(0xE2, 0xE8, 0xF0))
        setTextColor(Color.rgb(0x33, 0x41, 0x55))
    }

    fun setAdSize(size: AdSize) {
        adSize = size
        minHeight = (size.height * resources.displayMetrics.density).toInt()
    }

    fun loadAd(request: AdRequest) {
        text = "Publicidade"
    }

    fun resume() {}

    fun destroy() {}
}
