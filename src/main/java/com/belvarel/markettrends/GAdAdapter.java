package com.belvarel.markettrends;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Class to manage all Google advertisement
 */
class GAdAdapter extends AdListener implements RewardedVideoAdListener {
    // Logger for this class
    private static final Logger logger = Logger.getLogger(GAdAdapter.class.getName());
    // State for rewarded ads
    enum RewardedAdState { UNINITIALIZED, LOADING, READY, SHOWING, ERROR_LOAD }

    // Instance of main activity
    private MainActivity activity  = null;
    // Banner adView
    private AdView       adView    = null;
    // Variable for holding current big ad
    private InterstitialAd interstitialAd = null;
    // Amount of attempts to load interstitial
    private int interstitialAttempts = 0;
    // Rewarded ad
    private RewardedVideoAd rewardedAd = null;
    // Amount of attempts to load rewarded video
    private int rewardAttempts = 0;
    // Rewarded video clip state
    private RewardedAdState rewardedState = RewardedAdState.UNINITIALIZED;
    // Current handler callback for receiving result after clip watch finish
    private PurchaseCallback rewardCallback = null;
    // Runnable to run if user watched video clip till the end
    private Runnable rewardRunnable = null;
    // Holding current advertisement state
    private AdAvailability adAvailability = AdAvailability.UNITIALIZED;

    /**
     * Construct GAdAdapter and store context
     * @param context MainActivity context
     */
    GAdAdapter(MainActivity context, AdView adView) {
        this.activity = context;
        this.adView = adView;
    }

    /**
     * Initialize everything that is needed before watching an ads
     */
    void initAds() {
        // Runs from the activity's onCreate, so the activity's prefs must already exist: the
        // availability check below reads getAppPrefs(). It shows DONT_SHOW while the stored second
        // count is still ahead of the current time in seconds.
        MobileAds.initialize(activity, activity.getString(R.string.gad_app_key));

        // The listener is attached before the first load so that the load result reaches this
        // adapter's callbacks.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedAd.setRewardedVideoAdListener(this);

        loadRewardedAd();

        // Check if we need to show an advertisement or now
        setAdAvailability(activity.getAppPrefs().getAdsDontShowTillSec() > (new Date().getTime()/1000) ?
                AdAvailability.DONT_SHOW : AdAvailability.AVAILABLE
        );
    }

    /**
     * Load a rewarded ad.
     */
    private void loadRewardedAd() {
        // At most one load per request. requestRewardedVideo and a successful load reset the
        // counter to 0, so the first call makes it 1 and loads. A second call without a reset
        // makes it 2 and delivers false instead of loading.
        if (++rewardAttempts < 2) {
            rewardedState = RewardedAdState.LOADING;
            activity.runOnUiThread(() -> rewardedAd.loadAd(
                    activity.getString(R.string.gad_video_clip_key),
                    new AdRequest.Builder().build())
            );
        } else {
            // Reports failure to any pending requester and clears it.
            deliverResult(false);
        }
    }

    /**
     * Resumes ad processing.
     * Must be called from the MainActivity in appropriate method.
     */
    void resumeAds() {
        rewardedAd.resume(activity);
    }

    /**
     * Pauses ad processing.
     * Must be called from the MainActivity in appropriate method.
     */
    void pauseAds() {
        rewardedAd.pause(activity);
    }

    /**
     * Must be called from the MainActivity in appropriate method.
     */
    void destroyAds() {
        rewardedAd.destroy(activity);
    }

    /**
     * Functions to set app advertisement availability.
     * @param availability new advertisement availability
     */
    void setAdAvailability(AdAvailability availability) {
        // Repeating the current value does nothing, so the banner is not requested again.
        if (availability == adAvailability) {
            return;
        }

        // Both branches touch views, so they are posted to the UI thread. This method can be
        // called from any thread.
        if (availability == AdAvailability.AVAILABLE) {
            activity.runOnUiThread(() -> {
                adView.setEnabled(true);

                AdRequest adRequest = (new AdRequest.Builder()).build();
                adView.loadAd(adRequest);
                adView.setAdListener(new BannerListener());
            });
        } else if (availability == AdAvailability.DONT_SHOW) {
            activity.runOnUiThread(() -> {
                adView.setEnabled(false);
                adView.setVisibility(View.GONE);
            });
        }
        // UNITIALIZED is stored without changing the banner view.
        adAvailability = availability;
    }

    /**
     * Callback for advertisement delegate.
     * Called each time we have a banner to display.
     */
    private class BannerListener extends AdListener {
        @Override
        public void onAdFailedToLoad(int error) {
            String errorString = "UNKNOWN";
            switch (error) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorString = "ERROR_CODE_INTERNAL_ERROR";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorString = "ERROR_CODE_INVALID_REQUEST";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorString = "ERROR_CODE_NETWORK_ERROR";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorString = "ERROR_CODE_NO_FILL";
                    break;
            }
            logger.severe(String.format(Locale.ENGLISH, "onAdFailedToLoad error: %d#%s", error, errorString));
        }
        // Code to be executed when an ad finishes loading.
        @Override
        public void onAdLoaded() {
            logger.severe("onAdLoaded");
            // A banner that finishes loading after ads were switched to DONT_SHOW stays hidden.
            if (adAvailability == AdAvailability.AVAILABLE) {
                adView.post(() -> adView.setVisibility(View.VISIBLE));
            }
        }
    }

    /**
     * Interstitial listener is responsible for handling when an ad can be loaded.
     */
    private class InterstitialListener extends AdListener {
        Runnable callback = null;
        InterstitialListener(Runnable callback) {
            this.callback = callback;
        }
        /**
         * Code to be invoked when the ad has finished loading.
         */
        @Override
        public void onAdLoaded() {
            // A successful load resets the counter, so the next prepareInterstitial or retry chain
            // starts from zero.
            interstitialAttempts = 0;
            if (callback != null) {
                callback.run();
            }
        }

        /**
         * Code to be invoked when an ad request fails.
         * Retries loading with the same callback.
         * @param i error code
         */
        @Override
        public void onAdFailedToLoad(int i) {
            logger.severe("Can't load BIG AD Banner: " + i);
            // Retries with the same callback. Each retry goes through loadInterstitial, so the
            // resource limit bounds the chain.
            loadInterstitial(callback);
        }
    }

    /**
     * Preload interstitial.
     */
    void prepareInterstitial() {
        // Counts attempts from zero for this preload. Once loaded, showInterstitialIfReady runs as
        // the callback.
        interstitialAttempts = 0;
        loadInterstitial(this::showInterstitialIfReady);
    }

    /**
     * Run a function when interstitial ad loaded.
     * @param runnable action to run after the interstitial is loaded
     */
    void loadInterstitial(Runnable runnable) {
        // The counter is incremented before the check. With a limit of 3, loads 1 to 3 run and the
        // 4th call gives up.
        if (++interstitialAttempts > activity.getResources().getInteger(R.integer.gad_interstitial_load_limit)) {
            // Clearing the ad also stops any showInterstitialIfReady polling, which returns on
            // null.
            interstitialAd = null;
            return;
        }

        activity.runOnUiThread(() -> {
            interstitialAd = new InterstitialAd(activity);
            // Set the ad unit ID for the interstitial ad.
            String interstitialAdId = activity.getString(R.string.gad_interstitial_key);
            interstitialAd.setAdUnitId(interstitialAdId);
            interstitialAd.setAdListener(new InterstitialListener(runnable));

            // Load the interstitial ad.
            interstitialAd.loadAd((new AdRequest.Builder()).build());
        });
    }

    /**
     * Function to try show interstitial if can, or post
     * request to check if interstitial can be shown once again.
     */
    void showInterstitialIfReady() {
        if (null == interstitialAd) {
            return;
        }

        activity.runOnUiThread(() -> {
            // Polls every 100 ms on the UI thread until the ad is loaded or cleared.
            if(interstitialAd.isLoaded()) {
                interstitialAttempts = 0;
                interstitialAd.show();
                // Cleared after showing, so the same ad is not shown twice and pending polls end.
                interstitialAd = null;
            } else {
                Utils.runWithDelay(100, this::showInterstitialIfReady);
            }
        });
    }

    ///
    /// Rewarded video clip related stuff.
    /// Since this is RewardedVideoAdListener we need to implement all this functions.
    ///

    /**
     * Load a rewarded video and deliver the load result to the callback.
     * @param callback callback receiving the load result
     */
    void requestRewardedVideo(PurchaseCallback callback) {
        // Only the latest requester receives the load result. A callback set earlier is replaced
        // without being called.
        rewardCallback = callback;
        rewardAttempts = 0;
        loadRewardedAd();
    }

    /**
     * Deliver result that ad failed/succeed.
     * @param result load result
     */
    void deliverResult(Object result) {
        // The result is true after a load and false after the attempt limit.
        if (rewardCallback != null) {
            rewardCallback.onResult(result);
        }
        // Cleared so each request gets at most one result.
        rewardCallback = null;
    }

    /**
     * Show rewarded video if ready.
     * Run callback on watch success.
     *
     * @param runnable action to run when the user is rewarded
     */
    void showRewardedVideo(Runnable runnable) {
        // Stored before the ad is shown, because onRewarded runs it later. It stays set until the
        // next call replaces it.
        rewardRunnable = runnable;
        activity.runOnUiThread(() -> {
            if (!rewardedAd.isLoaded()) {
                // Re-posts itself every 200 ms until the ad reports loaded.
                Utils.runWithDelay(200, () -> showRewardedVideo(runnable)); return;
            }
            rewardedAd.show();
        });
    }

    boolean isRewardedReady() {
        return rewardedState == RewardedAdState.READY;
    }

    boolean isAdsDisabled() {
        return adAvailability == AdAvailability.DONT_SHOW;
    }

    boolean isRewardedLoading() {
        return rewardedState == RewardedAdState.LOADING;
    }

    /**
     * Ad loaded callback.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        logger.fine("onRewardedVideoAdLoaded");
        rewardedState = RewardedAdState.READY;
        // Resets the counter so that the load after the clip closes is allowed.
        rewardAttempts = 0;
        deliverResult(true);
    }
    /**
     * Ad opened callback.
     */
    @Override
    public void onRewardedVideoAdOpened() {
        logger.fine("onRewardedVideoAdOpened");
        // Leaves READY, so isRewardedReady is false while the clip plays.
        rewardedState = RewardedAdState.SHOWING;
    }
    /**
     * Ad Start callback.
     */
    @Override
    public void onRewardedVideoStarted() {
        logger.fine("onRewardedVideoStarted");
    }
    /**
     * Ad closed callback.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        // After a watched clip, the counter was reset on load, so this load is allowed.
        logger.fine("onRewardedVideoAdClosed");

        // Load the next rewarded video
        loadRewardedAd();
    }
    /**
     * Ad left Application callback.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {
        logger.fine("onRewardedVideoAdLeftApplication");
    }
    /**
     * User earned rewarded callback.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        logger.fine("onRewarded! currency: " + rewardItem.getType() + "  amount: " + rewardItem.getAmount());
        // Runs only if showRewardedVideo supplied an action.
        if (rewardRunnable != null) {
            rewardRunnable.run();
        }
    }
    /**
     * Video completed callback.
     */
    @Override
    public void onRewardedVideoCompleted() {
        logger.fine("onRewardedVideoCompleted ?? ");
    }
    /**
     * Ad can't load callback.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        logger.severe("Can't load rewarded video clip error #" + i);
        // The state stays ERROR_LOAD if loadRewardedAd reaches the limit and delivers false
        // instead of loading.
        rewardedState = RewardedAdState.ERROR_LOAD;
        // Try to re-load rewarded video once again
        loadRewardedAd();
    }
}
