/* Stand-in for the Google Mobile Ads SDK (not served as a jar): only the members the bridges call. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/** A load with an ad unit id succeeds, an empty one fails as an invalid request; show opens, rewards, closes. */
public class RewardedAd {
    static final RewardItem REWARD = new RewardItem() {
        public String getType() {
            return "reward";
        }

        public int getAmount() {
            return 1;
        }
    };

    private final String mAdUnitId;
    private OnAdMetadataChangedListener mMetadataListener;
    private Bundle mAdMetadata = new Bundle();
    private ResponseInfo mResponseInfo;
    private boolean mLoaded;

    public RewardedAd(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setOnAdMetadataChangedListener(OnAdMetadataChangedListener listener) {
        mMetadataListener = listener;
    }

    /**
     * The request is ignored here, while the SDK sends it to the ad server.
     */
    public void loadAd(PublisherAdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                mAdMetadata = MobileAds.loadedAdMetadata();
                mResponseInfo = MobileAds.loadedResponseInfo();
                mLoaded = true;
                callback.onRewardedAdLoaded();
                if (!mAdMetadata.isEmpty() && mMetadataListener != null) {
                    mMetadataListener.onAdMetadataChanged();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public Bundle getAdMetadata() {
        return mAdMetadata;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    /**
     * Unlike the SDK, where these follow the user, this stub fires open, a fixed reward and close
     * before returning.
     */
    public void show(Activity activity, RewardedAdCallback callback) {
        mLoaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(REWARD);
        callback.onRewardedAdClosed();
    }
}
