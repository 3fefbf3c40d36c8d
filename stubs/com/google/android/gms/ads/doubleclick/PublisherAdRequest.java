/* Stand-in for the Google Mobile Ads SDK (not served as a jar): only the members the bridges call. */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder keeps network extras per adapter class and a value list per targeting key; build copies
 * both maps, and a repeated key replaces its earlier values.
 */
public class PublisherAdRequest {
    private final Map<Class<?>, Bundle> mNetworkExtras;
    private final Map<String, List<String>> mCustomTargeting;

    private PublisherAdRequest(Builder builder) {
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
        mCustomTargeting = new HashMap<>(builder.mCustomTargeting);
    }

    public Bundle getNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass) {
        return mNetworkExtras.get(adapterClass);
    }

    public Map<String, List<String>> getCustomTargeting() {
        return mCustomTargeting;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();
        private final Map<String, List<String>> mCustomTargeting = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle extras) {
            mNetworkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            List<String> values = new ArrayList<>();
            values.add(value);
            mCustomTargeting.put(key, values);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            mCustomTargeting.put(key, new ArrayList<>(values));
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
