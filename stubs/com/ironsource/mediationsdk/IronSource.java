// Stand-in for ironSource's mediation SDK (not served by any registry): an ad network with no ad
// to give. A load reports a failure through the app's listener, unless a test's own call has handed
// it an ad; a held ad reports its opening, showing (a click if it is clicked) and closing when shown.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

public final class IronSource {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static LevelPlayInterstitialListener listener;
    private static AdInfo offered;
    private static AdInfo loaded;

    private IronSource() {}

    /** For tests only: the next load gets this ad. */
    public static void handAd(AdInfo ad) {
        offered = ad;
    }

    public static void init(Activity activity, String appKey) {}

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    // Reported after the caller's current work, so a listener set right after the load hears it.
    public static void loadInterstitial() {
        MAIN.post(() -> {
            loaded = offered;
            offered = null;
            if (listener == null) return;
            if (loaded != null) listener.onAdReady(loaded);
            else listener.onAdLoadFailed(new IronSourceError(509, "No ads to show"));
        });
    }

    public static void showInterstitial() {
        AdInfo ad = loaded;
        loaded = null;
        if (listener == null) return;
        if (ad == null) {
            listener.onAdShowFailed(new IronSourceError(509, "No ads to show"), null);
            return;
        }
        listener.onAdOpened(ad);
        listener.onAdShowSucceeded(ad);
        if (ad.clicked) listener.onAdClicked(ad);
        listener.onAdClosed(ad);
    }

    public static void onPause(Activity activity) {}

    public static void onResume(Activity activity) {}
}
