/*
 * Bridges a host ad provider to the Google Mobile Ads rewarded interstitial API, reporting each
 * load, show, reward and close event through a callbacks object tagged with a stored address. The
 * load and show methods both post their work through run, so the SDK calls happen later on the
 * main thread, not in the caller's thread. Load records the address, builds a request with consent
 * extras and custom targeting, and keeps the loaded ad in mRIAd. Show then plays that ad, and the
 * reward listener and dismiss callback together report whether the reward was earned.
 */
package com.king.gma.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.king.amp.AdProviderNameValuePairs;
import com.king.amp.AdRunnable;
import com.king.amp.Logging;
import com.king.amp.Utils;
import com.king.gma.GMAInitializeHelper;
import com.unity3d.ads.metadata.MetaData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@Keep
public class GMAInterstitialImplV19 {

	/**
	 * Built from the provider name, so each provider's log lines carry their own tag.
	 */
	private final String LOG_TAG;

	/**
	 * Null until a load succeeds; show depends on it being set by then.
	 */
	private RewardedInterstitialAd mRIAd;
	private Activity mActivity;
	/**
	 * Passed as the first argument of every callback; load sets it and resetPointer sets it to 0.
	 */
	private long mAdProviderAddress;
	/**
	 * Cleared by load, set by the reward listener, then reported and cleared again on dismiss.
	 */
	private boolean mPlayerEarnedReward = false;
	/**
	 * Stays the default unless the second constructor receives a non-null implementation.
	 */
	private GMAInterstitialCallbacksNative mNativeImpl = new DefaultGMAInterstitialCallbacks();

	/**
	 * Starts Mobile Ads initialization with the application context, so the activity stored here
	 * is the one load and show later use.
	 */
	@Keep
	@SuppressWarnings("unused")
	public GMAInterstitialImplV19(String adProviderName, Activity activity) {
		LOG_TAG = "ads_provider_" + adProviderName;
		mActivity = activity;
		Logging.logBreadcrumb("External", "GMA RI - MobileAds.initialize");
		GMAInitializeHelper.initialize(mActivity.getApplicationContext());
	}

	/**
	 * Sets only the tag and callbacks; mActivity is left null by this constructor.
	 */
	@Keep
	@SuppressWarnings("unused")
	public GMAInterstitialImplV19(String adProviderName, GMAInterstitialCallbacksNative nativeImpl) {
		LOG_TAG = "ads_provider_" + adProviderName;
		if (nativeImpl != null) {
			mNativeImpl = nativeImpl;
		}
	}

	/**
	 * Copies the adapter class name and response id into the carrier when present. For the Unity
	 * adapter it also adds each adapter response's non-empty zoneId credential as
	 * adMediationPlacement, so several adapter responses can add several entries.
	 */
	private void addResponseInfo(ResponseInfo info, AdProviderNameValuePairs carrier) {
		String mediationClassName = info.getMediationAdapterClassName();
		if (mediationClassName != null) {
			carrier.add("adNetworkClassName", mediationClassName);
		}
		String responseId = info.getResponseId();
		if (responseId != null) {
			carrier.add("adResponseId", responseId);
		}
		// The constant comes first, so a null class name simply fails the comparison.
		if ("com.google.ads.mediation.unity.UnityAdapter".equals(mediationClassName)) {
			List<AdapterResponseInfo> adapterResponses = info.getAdapterResponses();
			if (adapterResponses != null) {
				for (AdapterResponseInfo adapterResponse : adapterResponses) {
					Bundle credentials = adapterResponse.getCredentials();
					if (credentials != null) {
						String zoneId = credentials.getString("zoneId");
						if (zoneId != null && zoneId.length() > 0) {
							carrier.add("adMediationPlacement", zoneId);
						}
					}
				}
			}
		}
	}

	/**
	 * Reports a failure with the fixed code 8889. Any exception thrown by the callback is only
	 * logged, so it never reaches the SDK callback that called this.
	 */
	private void onError(String message) {
		try {
			synchronized (this) {
				mNativeImpl.onErrorCb(mAdProviderAddress, 8889, message);
			}
		} catch (Throwable t) {
			Utils.error(LOG_TAG, "error in interstitial onError: " + t.getMessage());
		}
	}

	private void onShowError(String errorMsg) {
		try {
			synchronized (this) {
				mNativeImpl.onShowErrorCb(mAdProviderAddress, 8889, errorMsg);
			}
		} catch (Throwable t) {
			Utils.error(LOG_TAG, "error in interstitial onShowError: " + t.getMessage());
		}
	}

	/**
	 * The address and reward flag are set at once, before the posted work runs. Any later event
	 * from this load reports whatever address is current when that event fires.
	 */
	@Keep
	@SuppressWarnings("unused")
	public void load(
		long adProviderAddress,
		String adUnit,
		String[] customTargets,
		boolean googlePersonalized,
		boolean unityPersonalized,
		String gmaFtCreativeType
	) {
		synchronized (this) {
			mAdProviderAddress = adProviderAddress;
			mPlayerEarnedReward = false;
		}

		run(new Runnable() {
			@Override
			public void run() {
				Logging.logBreadcrumb(LOG_TAG, "creating interstitial ads");

				try {
					try {
						// The Unity MetaData consent is set through reflection. Any Exception is
						// logged and the Google request still goes ahead.
						Method set = MetaData.class.getMethod("set", String.class, Object.class);
						Method commit = MetaData.class.getMethod("commit");
						Constructor<?> constructor = MetaData.class.getDeclaredConstructor(Context.class);
						Object metaData = constructor.newInstance(mActivity);
						if (unityPersonalized) {
							set.invoke(metaData, "privacy.consent", true);
						} else {
							set.invoke(metaData, "privacy.consent", false);
						}
						Utils.log(LOG_TAG, "AdProviderGMAAndroid:unity ads personalized status : " + unityPersonalized);
						commit.invoke(metaData);
					} catch (Exception e) {
						Utils.log(LOG_TAG, "AdProviderGMAAndroid:Unity is not enabled : " + e);
					}


					PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
					Bundle extrasBundle = new Bundle();
					// Personalized ads remove the stored gad_rdp preference. Otherwise npa=1 goes
					// into the network extras.
					if (googlePersonalized) {
						if (mActivity != null) {
							SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("gad_rdp"); // give option for personalized ads
							editor.apply();
						}
					} else {
						extrasBundle.putString("npa", "1"); // disable personalized ads
					}

					// A non-empty creative type also marks the request as a test request.
					if (!gmaFtCreativeType.isEmpty()) {
						extrasBundle.putString("ft_ctype", gmaFtCreativeType);
						extrasBundle.putString("is_test_request", "true");
					}

					// The extras bundle is attached only if npa or the creative type put something
					// in it.
					if (!extrasBundle.isEmpty()) {
						builder.addNetworkExtrasBundle(AdMobAdapter.class, extrasBundle);
					}

					// customTargets holds key, value pairs. For example, ["genre","|a|b"] adds key
					// genre with the list [a, b], and ["lvl","5"] adds the single value 5. A
					// trailing key with no value is skipped because the loop needs i + 1 in range.
					if (customTargets.length > 0) {
						Logging.logBreadcrumb("google", "add custom targeting");
						int i = 0;
						while (i + 1 < customTargets.length) {
							// The leading '|' marks a list. It is dropped by substring(1) before
							// splitting on the remaining '|' characters.
							if (customTargets[i + 1].length() > 0 && customTargets[i + 1].charAt(0) == '|') {
								builder.addCustomTargeting(customTargets[i], Arrays.asList(customTargets[i + 1].substring(1).split("\\|")));
							} else {
								builder.addCustomTargeting(customTargets[i], customTargets[i + 1]);
							}
							i += 2;
						}
					}

					Logging.logBreadcrumb("External", "GMA RI - load");

					// Each success or failure of this load arrives in one of the two callbacks
					// below.
					RewardedInterstitialAd.load(mActivity, adUnit, builder.build(), new RewardedInterstitialAdLoadCallback() {
						@Override
						public void onRewardedInterstitialAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
							// The new ad replaces any earlier one, so show always plays the most
							// recent load.
							mRIAd = rewardedInterstitialAd;
							Logging.logBreadcrumb("Internal", "GMA RI - onAdLoaded");

							try {
								mRIAd.setFullScreenContentCallback(new FullScreenContentCallback() {
									@Override
									public void onAdDismissedFullScreenContent() {
										Utils.log(LOG_TAG, "onAdDismissedFullScreenContent");
										Logging.logBreadcrumb(LOG_TAG, "GMA RI - onAdDismissedFullScreenContent");
										try {
											synchronized (GMAInterstitialImplV19.this) {
												// Reports the flag from the reward listener, then
												// clears it so the next show starts false.
												mNativeImpl.onClosedCb(mAdProviderAddress, mPlayerEarnedReward);
												mPlayerEarnedReward = false;
											}
										} catch (Throwable t) {
											Logging.logBreadcrumb(LOG_TAG, "failed when closing interstitial ad session: " + t.getMessage());
										}
									}

									@Override
									public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
										Utils.log(LOG_TAG, "onAdFailedToShowFullScreenContent");
										Logging.logBreadcrumb(LOG_TAG, "GMA RI - onAdFailedToShowFullScreenContent");
										onShowError(adError.toString());
									}

									@Override
									public void onAdShowedFullScreenContent() {
										Utils.log(LOG_TAG, "onAdShowedFullScreenContent");
										Logging.logBreadcrumb(LOG_TAG, "GMA RI - onAdShowedFullScreenContent");
									}
								});

								// Metadata can arrive after loading, so it is reported again,
								// together with the response info, through onAdMetaReceivedCb.
								mRIAd.setOnAdMetadataChangedListener(new OnAdMetadataChangedListener() {
									@Override
									public void onAdMetadataChanged() {
										Logging.logBreadcrumb("Internal", "onAdMetadataChanged");

										try {
											synchronized (GMAInterstitialImplV19.this) {
												Bundle bundle = mRIAd.getAdMetadata();
												AdProviderNameValuePairs carrier = new AdProviderNameValuePairs();
												ResponseInfo response = mRIAd.getResponseInfo();
												Utils.parseMetaData(bundle, carrier);
												if (response != null) {
													addResponseInfo(response, carrier);
												}
												mNativeImpl.onAdMetaReceivedCb(mAdProviderAddress, carrier);
											}
										} catch (Throwable t) {
											Logging.logBreadcrumb(LOG_TAG, "on meta received failed: " + t.getMessage());
										}
									}
								});

								// The response info is added to the carrier before the parsed
								// metadata, and both go to onAdLoadedCb. Any exception during this
								// setup is reported as a generic load error.
								synchronized (GMAInterstitialImplV19.this) {
									ResponseInfo response = mRIAd.getResponseInfo();
									AdProviderNameValuePairs carrier = new AdProviderNameValuePairs();
									if (response != null) {
										Logging.logDebug("Internal", "GMA RI - onAdLoaded - " + response.getResponseId() + " - " + response.getMediationAdapterClassName());
										Logging.logBreadcrumb("Internal", "GMA RI - onAdLoaded - " + response.getResponseId() + " - " + response.getMediationAdapterClassName());
										addResponseInfo(response, carrier);
									}

									Bundle bundle = mRIAd.getAdMetadata();
									Utils.parseMetaData(bundle, carrier);
									mNativeImpl.onAdLoadedCb(mAdProviderAddress, carrier);
								}
							} catch (Throwable t) {
								Utils.error(LOG_TAG, "error in onAdLoaded: " + t.getMessage());
								onError("error loading video");
							}
						}

						// The SDK error text is passed on through onError with code 8889.
						@Override
						public void onRewardedInterstitialAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							try {
								synchronized (GMAInterstitialImplV19.this) {
									onError(loadAdError.toString());
								}
							} catch (Throwable t) {
								Utils.error(LOG_TAG, "error in interstitial onError: " + t.getMessage());
							}
						}
					});
				} catch (Throwable t) {
					onError("error loading interstitial ads: " + t.getMessage());
					Utils.warning(LOG_TAG, "failed to load interstitial ads: " + t.getMessage());
				}
			}
		});
	}

	/**
	 * After this, callbacks still fire but carry address 0.
	 */
	@Keep
	@SuppressWarnings("unused")
	public void resetPointer() {
		synchronized (this) {
			Logging.logBreadcrumb(LOG_TAG, "RI - reset address");
			mAdProviderAddress = 0;
		}
	}

	/**
	 * Wraps the runnable in an AdRunnable tagged with LOG_TAG and posts it to the main thread, so
	 * the caller returns before the work runs.
	 */
	public void run(final Runnable runnable) {
		new AdRunnable(LOG_TAG) {
			@Override
			public void wrappedCode() {
				runnable.run();
			}
		}.postOnMainThread();
	}

	/**
	 * If no ad has loaded, mRIAd is null and the resulting exception is caught below and reported
	 * through onShowError.
	 */
	@Keep
	@SuppressWarnings("unused")
	public void show() {
		run(new Runnable() {
			@Override
			public void run() {
				Utils.log(LOG_TAG, "will show interstitial ads");
				try {
					Logging.logBreadcrumb("External", "GMA RI - show");

					// The reward listener fires only when the user earns the reward; close is
					// reported separately by the dismiss callback.
					mRIAd.show(mActivity, new OnUserEarnedRewardListener() {
						@Override
						public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
							// Handle the reward.
							Logging.logBreadcrumb("Internal", "GMA RI - show, reward earned");
							try {
								synchronized (GMAInterstitialImplV19.this) {
									Logging.logBreadcrumb(LOG_TAG, "GMA RI - onPlayCompleted");
									// The flag is set before onPlayCompletedCb, so a later
									// dismiss reports true even if that callback throws.
									mPlayerEarnedReward = true;
									mNativeImpl.onPlayCompletedCb(mAdProviderAddress);
								}
							} catch (Throwable e) {
								Logging.logBreadcrumb(LOG_TAG, "GMA RI - onPlayCompleted failed");
							}
						}
					});
				} catch (Throwable t) {
					onShowError("error showing interstitial ads: " + t.getMessage());
					Utils.warning(LOG_TAG, "failed to show interstitial ads: " + t.getMessage());
					Logging.logBreadcrumb(LOG_TAG, "GMA RI - show failed");
				}
			}
		});
	}
}
