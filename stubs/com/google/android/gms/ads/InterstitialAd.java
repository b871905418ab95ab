/* Stand-in for Google Mobile Ads' InterstitialAd (see MobileAds). */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private final Context context;
    private AdListener listener;
    private String adUnitId;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answer(context, () -> {
            loaded = true;
            listener.onAdLoaded();
        }, listener::onAdFailedToLoad);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Only logs, unlike the library's, which displays the ad and reports opened and closed.
     */
    public void show() {
        Log.i(MobileAds.TAG, "interstitial shown: " + adUnitId);
        loaded = false;
    }
}
