/* Stand-in for the Google Mobile Ads SDK (not served as a jar): only the members the bridges call. */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdapterResponseInfo {
    private final Bundle mCredentials;

    public AdapterResponseInfo(Bundle credentials) {
        mCredentials = credentials;
    }

    public Bundle getCredentials() {
        return mCredentials;
    }
}
