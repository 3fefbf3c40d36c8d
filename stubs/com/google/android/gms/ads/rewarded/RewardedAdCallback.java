/* Stand-in for the Google Mobile Ads SDK (not served as a jar): only the members the bridges call. */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem item);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
