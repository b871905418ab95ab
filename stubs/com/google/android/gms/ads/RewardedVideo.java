/* Stand-in for Google Mobile Ads' rewarded video (see MobileAds): a shown video runs to its reward. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

class RewardedVideo implements RewardedVideoAd {
    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    RewardedVideo(Context context) {
        this.context = context;
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(String adUnitId, AdRequest request) {
        MobileAds.answer(context, () -> {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        }, listener::onRewardedVideoAdFailedToLoad);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void show() {
        // Runs the whole callback sequence even when no ad was loaded, unlike the library, which
        // shows nothing then.
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            // Fixed reward, where the library takes type and amount from the ad unit's settings.
            listener.onRewarded(new RewardItem() {
                @Override
                public String getType() {
                    return "notification";
                }

                @Override
                public int getAmount() {
                    return 1;
                }
            });
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoAdClosed();
        });
    }

    @Override
    public void pause(Context context) {
        Log.i(MobileAds.TAG, "rewarded video paused");
    }

    @Override
    public void resume(Context context) {
        Log.i(MobileAds.TAG, "rewarded video resumed");
    }

    @Override
    public void destroy(Context context) {
        Log.i(MobileAds.TAG, "rewarded video destroyed");
    }
}
