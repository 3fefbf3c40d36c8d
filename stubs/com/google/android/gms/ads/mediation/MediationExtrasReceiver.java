/* Stand-in for the Google Mobile Ads SDK (not served as a jar): only the members the bridges call. */
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
