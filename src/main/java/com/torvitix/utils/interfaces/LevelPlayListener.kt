/*
 * Each callback sends one code through jsResolve with the listener's key and true as the last
 * argument. The page can therefore hear several codes for one ad, such as ready, then open,
 * success and close, or fail or showFail.
 */
package com.torvitix.utils.interfaces

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.torvitix.utils.viewtypes.ViewType

/**
 * Tells the page each interstitial event under its key, with ViewType's codes. A ready ad is shown
 * at once.
 */
class LevelPlayListener(private val webViewInterface: WebViewInterface, private val key: String) :
    LevelPlayInterstitialListener {
    private fun resolve(code: String) = webViewInterface.jsResolve(key, code, true)

    override fun onAdReady(adInfo: AdInfo?) {
        resolve(ViewType.ready)
        // showInterstitial is called without an ad or key, so it shows whatever interstitial
        // IronSource has ready.
        IronSource.showInterstitial()
    }

    override fun onAdLoadFailed(error: IronSourceError?) = resolve(ViewType.fail)

    override fun onAdOpened(adInfo: AdInfo?) = resolve(ViewType.open)

    override fun onAdShowSucceeded(adInfo: AdInfo?) = resolve(ViewType.success)

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) = resolve(ViewType.showFail)

    override fun onAdClicked(adInfo: AdInfo?) = resolve(ViewType.clicked)

    override fun onAdClosed(adInfo: AdInfo?) = resolve(ViewType.close)
}
