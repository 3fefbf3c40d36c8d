/*
 * Bridges a native ad provider, known only by the address it passes in, to a Google Publisher
 * medium-rectangle banner. Native code drives the lifecycle through the onEnter methods and
 * updateDimensions. View work is posted to the main thread and carried out by the view controller.
 * SDK events arrive through the listener and go back to native code through the static native
 * callbacks, keyed by mAdProviderAddress. A small state enum gates clicks and lets completion be
 * reported once. The address is read and zeroed under the instance lock, so any callback made
 * after resetPointerToAdProviderAddress carries zero.
 */
package com.king.googlemv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.king.amp.AdRunnable;
import com.king.amp.Logging;
import com.king.gma.GMAInitializeHelper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class AdProviderGoogleMediaViewV19 {

    /**
     * Only DISPLAYING and COMPLETED are ever tested; the other values just record progress.
     */
    private enum BannerState {
        BANNER_STATE_DEFAULT,
        BANNER_STATE_LOADING,
        BANNER_STATE_LOADED,
        BANNER_STATE_DISPLAYING,
        BANNER_STATE_CLICKED,
        BANNER_STATE_COMPLETED,
    }

    private static final String TestPlacementAdId = "/6499/example/APIDemo/AdSizes";
    private final String LOG_TAG;
    private BannerState mBannerState = BannerState.BANNER_STATE_DEFAULT;
    /**
     * Native handle passed to every callback. onEnterLoading sets it and
     * resetPointerToAdProviderAddress zeroes it.
     */
    private long mAdProviderAddress;
    private PublisherAdView mAdView;
    /**
     * Ad size in pixels. Main-thread runnables write it and onAdLoaded reads it.
     */
    private final AtomicInteger mAdWidth = new AtomicInteger();
    private final AtomicInteger mAdHeight = new AtomicInteger();
    private AdProviderGoogleMediaViewControllerV19 mViewController;
    private Activity mActivity;

    public AdProviderGoogleMediaViewV19(final String name, Activity activity) {
        LOG_TAG = "ads_provider_" + name;

        mActivity = activity;
        GMAInitializeHelper.initialize(activity.getApplicationContext());
    }

    /**
     * Marks completion and notifies native code once. Later calls do nothing until onEnterLoading
     * moves the state away from COMPLETED.
     */
    private void ShowCompleted() {
        if (mBannerState != BannerState.BANNER_STATE_COMPLETED) {
            mBannerState = BannerState.BANNER_STATE_COMPLETED;

            synchronized (this) {
                AdProviderGoogleMediaViewV19.onShowCompleted(mAdProviderAddress);
            }
        }
    }

    /**
     * Any code other than the four SDK load errors maps to a generic text.
     */
    private static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "network error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "no fill";
            default:
                return "Unknown error";
        }
    }

    // Callbacks into the native ad provider
    public static native void onError(long adImpl, int errorType, String errorMessage);

    public static native void onNativeAdClicked(long adImpl);

    public static native void onRequestSuccess(
            long adImpl,
            String adm,
            String adInfo0,
            String adInfo1,
            String adInfo2,
            String adInfo3,
            String adInfo4,
            String adInfo5);

    public static native void onShowCompleted(long adImpl);

    public static native void onSizeUpdated(long adImpl, float adWidth, float adHeight);

    /**
     * Clicks count only while DISPLAYING. The first click moves the state to CLICKED and then
     * COMPLETED, so later calls from the open and leave-application events return early.
     */
    public void onAdClicked() {
        if (mBannerState != BannerState.BANNER_STATE_DISPLAYING) {
            return;
        }

        mBannerState = BannerState.BANNER_STATE_CLICKED;

        try {
            synchronized (this) {
                onNativeAdClicked(mAdProviderAddress);
            }
        } catch (Exception e) {
            // A failing native callback is only logged, and completion is still reported.
            Logging.logException(LOG_TAG + " exception in onAdClicked ", e);
        }

        ShowCompleted();
    }

    /**
     * Clears the stored size and passes the SDK's own error code to native code, together with its
     * text.
     */
    public void onAdFailedToLoad(int errorCode) {
        mAdWidth.set(0);
        mAdHeight.set(0);

        try {
            onError(errorCode, errorCodeToString(errorCode));
        } catch (Exception e) {
            Logging.logException(LOG_TAG + " exception in onAdFailedToLoad ", e);
        }
    }

    public void onAdLoaded() {
        mBannerState = BannerState.BANNER_STATE_LOADED;

        // Measures the loaded ad in pixels on the main thread. The measurement is skipped if there
        // is no view, ad size or controller yet.
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                if (mAdView != null && mAdView.getAdSize() != null) {
                    if (mViewController != null) {
                        mAdWidth.set(mAdView.getAdSize().getWidthInPixels(mViewController.getContext()));
                        mAdHeight.set(mAdView.getAdSize().getHeightInPixels(mViewController.getContext()));
                    }
                }
            }
        }.postOnMainThread();

        try {
            synchronized (this) {
                AdProviderGoogleMediaViewV19.onSizeUpdated(mAdProviderAddress, mAdWidth.get(), mAdHeight.get());
                // The ad markup and all six info arguments are always empty strings for this
                // provider.
                AdProviderGoogleMediaViewV19.onRequestSuccess(mAdProviderAddress,
                        "", "", "", "", "", "", "");
            }
        } catch (Exception e) {
            Logging.logException(LOG_TAG + " exception in onAdLoaded ", e);
        }
    }

    public void onEnterAboutToShow() {
        // Arms click handling; onAdClicked ignores clicks in any other state.
        mBannerState = BannerState.BANNER_STATE_DISPLAYING;
    }

    public void onEnterLoading(long adImplAddress,
                               final String adUnit,
                               final boolean debug,
                               final String[] key_values,
                               final boolean personalisedAds,
                               final String gmaFtCreativeType) {
        // The address and state are set at once on the calling thread; everything after this is
        // queued to the main thread.
        mAdProviderAddress = adImplAddress;
        mBannerState = BannerState.BANNER_STATE_LOADING;

        final AdProviderGoogleMediaViewV19 provider = this;
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                // The controller is created once and reused across loads.
                if (mViewController == null) {
                    mViewController = new AdProviderGoogleMediaViewControllerV19(provider, mActivity);
                }

                // Any previous ad view is destroyed, and refreshLayout then removes it from the
                // box before the new view is built.
                if (mAdView != null) {
                    mAdView.destroy();
                    mAdView = null;
                }

                mViewController.refreshLayout();

                mAdView = new PublisherAdView(mViewController.getContext());
                mAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                mAdView.setAdUnitId(adUnit);
                mAdView.setAdListener(new GoogleMediaViewAdListenerV19(provider));

                mAdWidth.set(0);
                mAdHeight.set(0);

                try {
                    PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

                    Bundle extras = new Bundle();

                    //handle the ads_personalisation choice
                    if(personalisedAds) {
                        //clear the flag, to get personalised ads
                        if (mActivity != null) {
                            // In this case nothing is added to the extras bundle; only the stored
                            // preference entry is removed.
                            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.remove("gad_rdp");
                            prefsEditor.apply();
                        }
                    }
                    else {
                        //request non-personalised ads
                        extras.putString("npa", "1");
                    }

                    //add creative type to ad request
                    if(!gmaFtCreativeType.isEmpty()){
                        //add the creative type
                        extras.putString("ft_ctype", gmaFtCreativeType);
                        //mark the request as a test request
                        extras.putString("is_test_request", "true");
                    }

                    //add google extras to request
                    if(!extras.isEmpty()) {
                        // The bundle is attached only when it holds npa, ft_ctype or both, so a
                        // personalised request with no creative type sends no extras.
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }

                    // Add custom targeting keys/values (if any)
                    if (key_values.length > 0) {
                        Logging.logBreadcrumb("google", "add custom targeting ");
                        int i;
                        // key_values alternates key and value, and an odd trailing key is skipped
                        // because i + 1 must stay in range. A value starting with '|' becomes a
                        // list: "|a|b" drops the first bar and splits into a and b. An empty value
                        // is sent as a single empty string.
                        for (i = 0; i + 1 < key_values.length; i += 2) {
                            if(key_values[i+1].length() > 0 && key_values[i+1].charAt(0) == '|') {
                                builder.addCustomTargeting(key_values[i], Arrays.asList(key_values[i+1].substring(1).split("\\|")));
                            }
                            else {
                                builder.addCustomTargeting(key_values[i], key_values[i + 1]);
                            }
                        }
                    }

                    PublisherAdRequest request = builder.build();
                    mAdView.loadAd(request);
                    // The view joins the box only after loadAd is called, and it stays hidden
                    // until dimensions arrive.
                    mViewController.registerView(mAdView);
                } catch (Exception e) {
                    // Reports code 5006 to native code, then rethrows to the AdRunnable.
                    AdProviderGoogleMediaViewV19.this.onError(5006, "loadAd threw exception");
                    throw e;
                }
            }
        }.postOnMainThread();
    }

    /**
     * Expects onEnterLoading to have run first, since mViewController is created only there.
     */
    public void onEnterShowCompleted() {
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                // Hides the box and removes the ad view from it before the view is destroyed.
                mViewController.showCompleted();

                if (mAdView != null) {
                    mAdView.destroy();
                    mAdView = null;
                }
            }
        }.postOnMainThread();
    }

    /**
     * Sends the error under the lock, so it uses the address current at that moment, or zero after
     * a reset.
     */
    public void onError(int error, String errorString) {
        synchronized (this) {
            onError(mAdProviderAddress, error, errorString);
        }
    }

    /**
     * Completion is reported at once on the calling thread, while hiding the box waits for the
     * main thread.
     */
    public void onPopupClosed() {
        ShowCompleted();

        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                mViewController.hideViews();
            }
        }.postOnMainThread();
    }

    public void resetPointerToAdProviderAddress() {
        synchronized (this) {
            mAdProviderAddress = 0;
        }
    }

    /**
     * The arrays are captured by reference and read when the runnable runs on the main thread, not
     * at call time.
     */
    public void updateDimensions(final int[] screenSize, final float[] sourceCoords) {
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                mViewController.updateDimensions(screenSize, sourceCoords);
            }
        }.postOnMainThread();
    }
}
