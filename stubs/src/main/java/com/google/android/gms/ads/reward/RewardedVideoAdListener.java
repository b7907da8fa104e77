// Stand-in for the Google Mobile Ads SDK (not served here): the callbacks under the names the app
// implements; i_ is the one called when the video closes.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void h_();

    void i_();

    void j_();

    void onRewarded(RewardItem reward);

    void g_();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void f_();

    void e();
}
