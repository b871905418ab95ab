/*
 * Stand-in for Google Mobile Ads (an ad service that no registry reachable here serves).
 * Every ad request fills while the device has a network and fails with ERROR_CODE_NETWORK_ERROR
 * without one; the answer comes later on the main thread, as from a network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.IntConsumer;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    static final String TAG = "MobileAds";

    /** Initialize the ads with the application id. */
    public static void initialize(Context context, String appId) {
        // Only logs, while the real initialize() starts the ads SDK.
        Log.i(TAG, "initialized with " + appId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideo(context);
    }

    /** Answer an ad request later on the main thread: loaded, or failed with the error code. */
    @SuppressWarnings("deprecation")
    static void answer(Context context, Runnable loaded, IntConsumer failed) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) {
                loaded.run();
            } else {
                failed.accept(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }
}
