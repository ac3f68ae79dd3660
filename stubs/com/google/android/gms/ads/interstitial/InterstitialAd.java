// Stand-in for Google Mobile Ads' interstitial (API not served by any registry): an ad network with
// no ad to give. A load reports "no fill" through the app's callback, unless a test's own call has
// handed it an ad; a loaded ad reports its opening (a click if it is clicked) and closing when shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static InterstitialAd offered;
    private final boolean clicked;
    private FullScreenContentCallback callback;

    public InterstitialAd(boolean clicked) {
        this.clicked = clicked;
    }

    /** For tests only: the next load gets this ad. */
    public static void handAd(InterstitialAd ad) {
        offered = ad;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        InterstitialAd ad = offered;
        offered = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad != null) loadCallback.onAdLoaded(ad);
            else loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill"));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        callback = fullScreenContentCallback;
    }

    public void show(Activity activity) {
        if (callback == null) return;
        callback.onAdShowedFullScreenContent();
        if (clicked) callback.onAdClicked();
        callback.onAdDismissedFullScreenContent();
    }
}
