/*
 * Stand-in for Google Mobile Ads' RewardedVideoAdListener (see com.google.android.gms.ads.MobileAds), under
 * its obfuscated names: a() loaded, b() opened, c() started, d() closed, e() left the application, f() completed.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void a();

    void b();

    void c();

    void d();

    void e();

    void f();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
