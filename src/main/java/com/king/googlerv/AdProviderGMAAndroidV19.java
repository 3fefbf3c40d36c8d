/*
 * Connects Google Mobile Ads rewarded video to native code, which is identified by a long address
 * passed back through static native callbacks. The constructor starts the SDK. load stores the
 * address and clears per-ad state, sets Unity Ads consent on a background thread, then builds and
 * loads a new RewardedAd through postOnMainThread. The load result, the first metadata set of each
 * ad, completion of the reward and closing are all forwarded to native with that address. show
 * posts to the main thread and plays the ad only if one is loaded. Address, completion flag and
 * metadata are mostly read and written inside synchronized(this).
 */
package com.king.googlerv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.king.amp.AdProviderNameValuePairs;
import com.king.amp.AdRunnable;
import com.king.amp.Logging;
import com.king.gma.GMAInitializeHelper;
import com.unity3d.ads.metadata.MetaData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Keep stops code shrinking from removing or renaming the class, so it stays reachable under its
 * declared names.
 */
@Keep
public class AdProviderGMAAndroidV19 implements OnAdMetadataChangedListener {
    /**
     * Opaque handle passed as the first argument of every native callback; set by each load and
     * cleared to 0 by resetPointerToAdProviderGMAAndroid.
     */
    private long mAdProviderAddress;
    private Activity mActivity;
    private RewardedAd mRewardedAd;
    private final String LOG_TAG;
    /**
     * Set to true when the user earns the reward, reported to native on close and then cleared;
     * load also clears it.
     */
    private boolean mPlayCompleted = false;
    /**
     * Metadata collected for the current ad; once it is non-empty, onMetadataReceived treats it as
     * already reported and ignores later changes. Each load replaces it.
     */
    private AdProviderNameValuePairs mMetadata = new AdProviderNameValuePairs();

    public AdProviderGMAAndroidV19(String package_name, Activity activity)
    {
        // The tag is built from the package name, e.g. "foo" gives "ads_provider_foo".
        LOG_TAG = "ads_provider_" + package_name;
        mActivity = activity;
        Logging.logBreadcrumb("External", "GMA RV - MobileAds.initialize");
        // The application context is passed rather than the activity itself.
        GMAInitializeHelper.initialize(mActivity.getApplicationContext());
    }

    private void addDurationToMetadata(final Bundle networkExtras)
    {
        if (!networkExtras.containsKey("CreativeDurationMs")) {
            return;
        }
        int duration = networkExtras.getInt("CreativeDurationMs");
        // Converts milliseconds to seconds, e.g. 15000 becomes 15.0; it is stored as a Float
        // because getDuration casts the value back to Float.
        mMetadata.add("adDuration", (float) (duration / 1000.0));
    }

    private void addMetadataAsStringIfValueIsValid(final Bundle networkExtras, final String key, final String internalKey)
    {
        String value = networkExtras.getString(internalKey);
        // Missing or empty values are skipped, so the key is left out rather than added blank.
        if (value == null || value.length() < 1) {
            return;
        }
        mMetadata.add(key, value);
    }

    private void addMetadataWrappersIfPresent(final Bundle networkExtras)
    {
        // Each wrapper is expected to be a Bundle holding optional AdId and AdSystem strings.
        Parcelable[] wrappers = networkExtras.getParcelableArray("Wrappers");
        if (wrappers == null || wrappers.length < 1) {
            return;
        }
        StringBuilder adids = new StringBuilder();
        StringBuilder systems = new StringBuilder();
        for (Parcelable w: wrappers) {
            // Entries that are not Bundles are logged and skipped, and the loop continues.
            Bundle wrapper = w instanceof Bundle ? (Bundle)w : null;
            if (wrapper == null) {
                Logging.logWarning(LOG_TAG, "Metadata wrapper is not of type Bundle");
                continue;
            }
            String adid = wrapper.getString("AdId");
            if (adid != null && adid.length() > 0) {
                adids.append(adid).append(",");
            }
            String system = wrapper.getString("AdSystem");
            if (system != null && system.length() > 0) {
                systems.append(system).append(",");
            }
        }
        // Trims the trailing comma left by the loop, e.g. ids "a" and "b" build "a,b," which
        // becomes "a,b".
        if (adids.length() > 0) {
            adids.setLength(adids.length() - 1);
        }
        if (systems.length() > 0) {
            systems.setLength(systems.length() - 1);
        }
        // Both keys are added whenever the array is non-empty, even if every entry was skipped and
        // the strings are empty.
        mMetadata.add("wrapperAdIds", adids.toString());
        mMetadata.add("wrapperAdSystems", systems.toString());
    }

    /**
     * Writes into the metadata object it is given, so the load callback can use a fresh object
     * while metadata changes use mMetadata.
     */
    private void addResponseInfo(final ResponseInfo info, AdProviderNameValuePairs metadata)
    {
        // Network class name.
        String networkClassName = info.getMediationAdapterClassName();
        if (networkClassName != null) {
            metadata.add("adNetworkClassName", networkClassName);
        }
        // Response id.
        String responseId = info.getResponseId();
        if (responseId != null) {
            metadata.add("adResponseId", responseId);
        }
        // Mediation placement.
        if ("com.google.ads.mediation.unity.UnityAdapter".equals(networkClassName)) {
            List<AdapterResponseInfo> adapters = info.getAdapterResponses();
            if (adapters != null) {
                for (Iterator<AdapterResponseInfo> it = adapters.iterator(); it.hasNext(); ) {
                    AdapterResponseInfo adapter = it.next();
                    Bundle credentials = adapter.getCredentials();
                    if (credentials != null) {
                        String zoneId = credentials.getString("zoneId");
                        if (zoneId != null && zoneId.length() > 0) {
                            metadata.add("adMediationPlacement", zoneId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the four known AdRequest codes to readable text; any other code, e.g. 7, gives "Unknown
     * Android error (7)".
     */
    private static String errorCodeToString(int errorCode) {
        switch (errorCode) {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            return "Internal error. Something happened internally; for instance, an invalid response was received from the ad server.";
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
            return "Invalid request. The ad request was invalid; for instance, the ad unit ID was incorrect.";
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
            return "Network error. The ad request was unsuccessful due to network connectivity.";
        case AdRequest.ERROR_CODE_NO_FILL:
            return "No fill. The ad request was successful, but no ad was returned due to lack of ad inventory.";
        default:
            break;
        }
        return "Unknown Android error (" + errorCode + ")";
    }

    /**
     * Native callbacks are static and receive the stored address so native code can route them to
     * the right provider.
     */
    public native static void onAdLoaded(long address, AdProviderNameValuePairs metadata);

    public native static void onAdMetaReceived(long address, AdProviderNameValuePairs metadata);

    public native static void onClosed(long address, boolean playCompleted);

    public native static void onError(long address, int errorCode, String errorMessage);

    /**
     * Fills mMetadata from the ad's metadata bundle and response info, then reports it once per
     * load.
     */
    private void onMetadataReceived()
    {
        Logging.logBreadcrumb(LOG_TAG, "onMetadataReceived");

        try {
            // The lock keeps this filling step consistent with getDuration and with other
            // callbacks reading the address.
            synchronized(this) {
                // Keep the first metadata.
                if (!mMetadata.isEmpty()) {
                    return;
                }

                Bundle networkExtras = mRewardedAd.getAdMetadata();

                // adId           : string  : Returns the Ad Id.
                addMetadataAsStringIfValueIsValid(networkExtras, "adId", "AdId");
                // adCreativeName : string  : Returns the Ad name.
                addMetadataAsStringIfValueIsValid(networkExtras, "adCreativeName", "AdTitle");
                // dealId         : string  : Returns the Deal ID.
                addMetadataAsStringIfValueIsValid(networkExtras, "dealId", "DealId");
                // adTagUrid      : string  : Returns the Ad Tag URID.
                addMetadataAsStringIfValueIsValid(networkExtras, "adTagUrid", "adtagurid");
                // adDuration     : number  : Returns the Ad duration (in seconds).
                addDurationToMetadata(networkExtras);
                // vastAdSystem   : string  : Returns the Vast AdSystem.
                addMetadataAsStringIfValueIsValid(networkExtras, "vastAdSystem", "AdSystem");
                // vastCreativeId : string  : Returns the Vast CreativeId.
                addMetadataAsStringIfValueIsValid(networkExtras, "vastCreativeId", "CreativeId");
                // mainAssetURL   : string  : Returns the main asset URL.
                addMetadataAsStringIfValueIsValid(networkExtras, "mainAssetURL", "MediaUrl");
                // wrapperAdIds   : string  : Returns the wrapper Ad Ids separated by commas.
                // wrapperAdSystem: string  : Returns the wrapper Ad Systems separated by commas.
                addMetadataWrappersIfPresent(networkExtras);
                // adMediationPlacemment : string : Returns the placement defined in mediation.
                // adNetworkClassName : string  : Returns the network class name.
                // adResponseId :string   : Returns the response ID for the ad.
                ResponseInfo responseInfo = mRewardedAd.getResponseInfo();
                if (responseInfo != null) {
                    addResponseInfo(responseInfo, mMetadata);
                }

                Logging.logBreadcrumb("Internal", "GMA RV - onAdMetaReceived");
                // Sends the same mMetadata object that later calls check for emptiness.
                onAdMetaReceived(mAdProviderAddress, mMetadata);
            }
        } catch (Throwable t) {
            // Any failure while reading or reporting metadata is sent to native as error code
            // 9999.
            Logging.logError(LOG_TAG, "error in onMetadataReceived");
            Logging.logBreadcrumb("Internal", "GMA RV - onError");
            onError(mAdProviderAddress, 9999, "error receiving metadata");
        }
    }

    public native static void onPlayCompleted(long address);

    /**
     * Returns 0 when no duration has been recorded for the current ad yet.
     */
    public float getDuration() {
        synchronized(this) {
            Object obj = mMetadata.getValue("adDuration");
            if (obj == null) {
                return 0.0f;
            }
            return (Float) obj;
        }
    }

    /**
     * customTargeting is a flat array of key and value pairs; a non-empty creativeType marks the
     * request as a test request.
     */
    public void load(final long address, final String ad_unit, final String[] customTargeting, final boolean isAdsPersonalized, final boolean isUnityAdsPersonalized, final String creativeType) {
            synchronized(this) {
            // Updated under the lock so callbacks already running see either the old or the new
            // address as a whole.
            mAdProviderAddress = address;
            mPlayCompleted = false;
            // A fresh object makes mMetadata empty again, so the first metadata of the new ad gets
            // recorded and reported.
            mMetadata = new AdProviderNameValuePairs();
        }

        // Captured so the anonymous callbacks below can call back into this provider.
        final AdProviderGMAAndroidV19 instance = this;

        // Consent is set on a separate thread; the ad itself is created and loaded afterwards
        // through postOnMainThread.
        new Thread(new Runnable(){
            public void run() {
                try {
                    // Any exception from these reflective calls is caught and logged, and loading
                    // continues without setting consent.
                    Method setMetaData = MetaData.class.getMethod("set",String.class,Object.class);
                    Method commitMetaData = MetaData.class.getMethod("commit");
                    Constructor<MetaData> class_construct = MetaData.class.getDeclaredConstructor(Context.class);
                    Object metadata = class_construct.newInstance(mActivity);
                    // The Unity Ads privacy.consent value mirrors isUnityAdsPersonalized and is
                    // committed below.
                    if(isUnityAdsPersonalized) {
                        setMetaData.invoke(metadata, "privacy.consent", true);
                    }else {
                        setMetaData.invoke(metadata, "privacy.consent", false);
                    }
                    Log.d(LOG_TAG, "AdProviderGMAAndroid:unity ads personalized status : "+isUnityAdsPersonalized);
                    commitMetaData.invoke(metadata);
                } catch (Exception e) {

                    Log.d(LOG_TAG, "AdProviderGMAAndroid:Unity is not enabled : "+e);
                }
                new AdRunnable(LOG_TAG) {
                    public void wrappedCode() {
                        //Always create a new rewarded ad
                        Logging.logBreadcrumb(LOG_TAG, "no mRewardedAd, creating now");
                        // A new RewardedAd is made on every load, replacing any earlier one, and
                        // this provider is registered for its metadata changes.
                        mRewardedAd = new RewardedAd(mActivity, ad_unit);
                        mRewardedAd.setOnAdMetadataChangedListener(instance);

                        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

                        Bundle networkExtras = new Bundle();

                        // Personalized ads remove the gad_rdp entry from the activity's private
                        // preferences; non-personalized ads send npa=1 instead.
                        if(isAdsPersonalized) {
                            if(mActivity!=null) {
                                SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                                editor.remove("gad_rdp");
                                editor.apply();
                            }
                        }else {
                            networkExtras.putString("npa", "1");
                        }

                        // Adds the creative type and a test flag to the extras; creativeType must
                        // not be null here.
                        if (!creativeType.isEmpty()) {
                            networkExtras.putString("ft_ctype", creativeType);
                            networkExtras.putString("is_test_request", "true");
                        }

                        // Only apply a non-empty bundle.
                        if (!networkExtras.isEmpty()) {
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
                        }


                        if(customTargeting.length > 0)
                        {
                            Logging.logBreadcrumb("google", "add custom targeting ");
                            // Reads keys and values two at a time; a trailing key without a value
                            // is ignored. For example, ["k","v","size","|a|b"] sets k to "v" and
                            // size to [a, b].
                            for (int i = 0 ; i + 1 < customTargeting.length ; i += 2)
                            {
                                // A value starting with a pipe is a list: "|a|b" drops the leading
                                // pipe and splits "a|b" on the literal pipe into "a" and "b".
                                if(customTargeting[i + 1].length() > 0 && customTargeting[i + 1].charAt(0) == '|')
                                {
                                    builder.addCustomTargeting(customTargeting[i], Arrays.asList(customTargeting[i + 1].substring(1).split("\\|")));
                                }else
                                {
                                    builder.addCustomTargeting(customTargeting[i], customTargeting[i + 1]);
                                }
                            }
                        }

                        PublisherAdRequest adRequest = builder.build();
                        Logging.logBreadcrumb("External", "GMA RV - loadAd");
                        // Load results are forwarded to the instance methods, which report them to
                        // native.
                        mRewardedAd.loadAd(adRequest, new RewardedAdLoadCallback(){
                            @Override
                            public void onRewardedAdLoaded() {
                                Log.d(LOG_TAG,"AdProviderGMAAndroid:onRewardedAdLoaded");
                               instance.onRewardedVideoAdLoaded();
                            }
                            @Override
                            public void onRewardedAdFailedToLoad(int errorCode) {
                                Log.d(LOG_TAG,"AdProviderGMAAndroid:onRewardedAdFailedToLoad | Error code:"+errorCode);
                                instance.onRewardedVideoAdFailedToLoad(errorCode);
                            }
                        });
                    }
                }.postOnMainThread();
            }
        }).start();
    }

    @Override
    public void onAdMetadataChanged() {

        Log.d(LOG_TAG,"AdProviderGMAAndroid:onAdMetadataChanged");
        onMetadataReceived();
    }

    /**
     * Reports whether the reward was earned before the close, then clears the flag for the next
     * ad.
     */
    public void onRewardedVideoAdClosed() {
        try {
            synchronized(this) {
                Logging.logBreadcrumb("Internal", "GMA RV - onClosed");
                onClosed(mAdProviderAddress, mPlayCompleted);
                mPlayCompleted = false;
            }
        } catch (Throwable t) {

            // Failures here are only logged, not reported to native as errors.
            Logging.logBreadcrumb(LOG_TAG, "video ad closed failed: " + t.getMessage());
        }

    }

    /**
     * Reports a failed load to native with readable text, then drops the ad so a later show does
     * nothing.
     */
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

        try {
            synchronized(this) {
                String errorMessage = errorCodeToString(errorCode);
                Logging.logBreadcrumb("Internal", "GMA RV - onError");
                onError(mAdProviderAddress, errorCode, errorMessage);
            }
        } catch (Throwable t) {
            Logging.logBreadcrumb(LOG_TAG, "failed to load failed: " + t.getMessage());
        }
        mRewardedAd = null;
    }

    /**
     * Reports a loaded ad with response info gathered into a separate object, leaving mMetadata
     * for the metadata callback.
     */
    public void onRewardedVideoAdLoaded() {
        Logging.logBreadcrumb(LOG_TAG, "onRewardedVideoAdLoaded");
        try {
            synchronized(this) {
                ResponseInfo responseInfo = mRewardedAd.getResponseInfo();
                AdProviderNameValuePairs metadata = new AdProviderNameValuePairs();
                if (responseInfo != null)
                {
                    Logging.logDebug("Internal", "GMA RV - onAdLoaded - " + responseInfo.getResponseId() + " - " + responseInfo.getMediationAdapterClassName());
                    Logging.logBreadcrumb("Internal", "GMA RV - onAdLoaded - " + responseInfo.getResponseId() + " - " + responseInfo.getMediationAdapterClassName());
                    addResponseInfo(responseInfo, metadata);
                }
                onAdLoaded(mAdProviderAddress, metadata);
            }
        } catch (Throwable t) {
            Logging.logError(LOG_TAG, "error in onRewardedVideoAdLoaded");
            Logging.logBreadcrumb("Internal", "GMA RV - onError");
            // Any failure here is reported to native as error code 8888 instead of a load success.
            onError(mAdProviderAddress, 8888, "error loading video");
        }
    }

    /**
     * Records completion so the close that follows reports true, tells native at once, then drops
     * the ad reference.
     */
    public void onRewardedVideoCompleted() {
        try {
            synchronized(this) {
                mPlayCompleted = true;
                Logging.logBreadcrumb("Internal", "GMA RV - onPlayCompleted");
                onPlayCompleted(mAdProviderAddress);
            }
        } catch (Throwable t) {
            Logging.logBreadcrumb(LOG_TAG, "play completed failed: " + t.getMessage());
        }
        mRewardedAd = null;
    }

    /**
     * Clears the address; every native callback made after this passes 0.
     */
    public void resetPointerToAdProviderGMAAndroid() {
        synchronized(this) {
            Logging.logBreadcrumb(LOG_TAG, "reset address");
            mAdProviderAddress = 0L;
        }
    }

    /**
     * Does nothing when no ad is loaded, and in that case no callback reaches native.
     */
    public void show() {

        final AdProviderGMAAndroidV19 instance = this;

        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                //If an ad is loaded, play that one, otherwise we do nothing

                if(mRewardedAd != null && mRewardedAd.isLoaded()) {

                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            Log.d(LOG_TAG,"AdProviderGMAAndroid:onRewardedAdOpened");
                        }
                        @Override
                        public void onRewardedAdClosed() {
                            Log.d(LOG_TAG,"AdProviderGMAAndroid:onRewardedAdClosed");
                            instance.onRewardedVideoAdClosed();
                        }
                        @Override
                        public void onUserEarnedReward(RewardItem item) {
                            Log.d(LOG_TAG,"AdProviderGMAAndroid:onUserEarnedReward");
                            instance.onRewardedVideoCompleted();
                        }
                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            // A failure to show is reported to native as an error, so it stops waiting for the ad.
                            // Show codes are not load codes, so errorCodeToString does not describe them.
                            Log.d(LOG_TAG,"AdProviderGMAAndroid:onRewardedAdFailedToShow");
                            synchronized (instance) {
                                onError(mAdProviderAddress, errorCode, "error showing video");
                            }
                        }
                    };
                    Logging.logBreadcrumb("Internal", "GMA RV - show");
                    mRewardedAd.show(mActivity, adCallback);
                }
            }
        }.postOnMainThread();

    }
}
