package com.torvitix.utils.interfaces

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.torvitix.utils.viewtypes.ViewType

/**
 * Tells the page the load and full-screen events of a Google interstitial under its key, with
 * ViewType's codes. A loaded ad is shown on the activity at once.
 */
class AdLoadListener(
    private val activity: AppCompatActivity,
    private val webViewInterface: WebViewInterface,
    private val key: String
) : InterstitialAdLoadCallback() {
    private fun resolve(code: String) = webViewInterface.jsResolve(key, code, true)

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        resolve(ViewType.ready)
        interstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = resolve(ViewType.open)
            override fun onAdDismissedFullScreenContent() = resolve(ViewType.close)
            override fun onAdFailedToShowFullScreenContent(adError: AdError) = resolve(ViewType.showFail)
            override fun onAdClicked() = resolve(ViewType.clicked)
        })
        interstitialAd.show(activity)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) = resolve(ViewType.fail)
}
