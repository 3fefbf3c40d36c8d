/* Stand-in for the Google Mobile Ads SDK (not served as a jar): only the members the bridges call. */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/** A load with an ad unit id succeeds, an empty one fails as an invalid request; show opens, rewards, dismisses. */
public class RewardedInterstitialAd {
    private final Bundle mAdMetadata = MobileAds.loadedAdMetadata();
    private final ResponseInfo mResponseInfo = MobileAds.loadedResponseInfo();
    private FullScreenContentCallback mContentCallback;
    private OnAdMetadataChangedListener mMetadataListener;
    /** Stand-in only: the request of the latest load, as the ad network adapters would read it. */
    public static PublisherAdRequest lastRequest;

    /**
     * The request is only kept in lastRequest and is otherwise ignored here, while the SDK sends
     * it to the ad server.
     */
    public static void load(Context context, final String adUnitId, PublisherAdRequest request,
                            final RewardedInterstitialAdLoadCallback callback) {
        lastRequest = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onRewardedInterstitialAdFailedToLoad(
                            new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request"));
                    return;
                }
                RewardedInterstitialAd ad = new RewardedInterstitialAd();
                callback.onRewardedInterstitialAdLoaded(ad);
                if (!ad.mAdMetadata.isEmpty() && ad.mMetadataListener != null) {
                    ad.mMetadataListener.onAdMetadataChanged();
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mContentCallback = callback;
    }

    public void setOnAdMetadataChangedListener(OnAdMetadataChangedListener listener) {
        mMetadataListener = listener;
    }

    public Bundle getAdMetadata() {
        return mAdMetadata;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    /**
     * Unlike the SDK, where these follow the user, this stub fires showed, a fixed reward of type
     * reward and amount 1, then dismissed, all before returning.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (mContentCallback != null) {
            mContentCallback.onAdShowedFullScreenContent();
        }
        listener.onUserEarnedReward(new RewardItem() {
            public String getType() {
                return "reward";
            }

            public int getAmount() {
                return 1;
            }
        });
        if (mContentCallback != null) {
            mContentCallback.onAdDismissedFullScreenContent();
        }
    }
}
