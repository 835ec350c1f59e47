/*
 * Shows an anchored adaptive banner ad by hosting a classic AdView inside Compose. The factory
 * builds the view with the ad unit and size, lays it out full width and starts loading an ad
 * immediately. Compose resumes the view on each update and destroys it when the view is released.
 */
package com.example.ambientedeexamesapp

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun BottomBannerAd() {
    val context = LocalContext.current
    // Uses the screen width in dp, but never less than 320. For example, a reported width of 300
    // gives 320 for the adaptive size request.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.coerceAtLeast(320)
    // remember keeps the same factory lambda while the context and width are unchanged. If either
    // value changes, a new lambda is built that captures the new values.
    val factory = remember(context, screenWidthDp) {
        { _: Context ->
            AdView(context).apply {
                adUnitId = "ca-app-pub-3940256099942544/9214589741"
                // The size is set before loadAd, because the SDK needs a size before it can load a
                // banner.
                setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, screenWidthDp))
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                loadAd(AdRequest.Builder().build())
            }
        }
    }
    AndroidView(
        factory = factory,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 8.dp)
            .navigationBarsPadding()
            .heightIn(min = 50.dp),
        update = { it.resume() },
        onRelease = { it.destroy() }
    )
}
