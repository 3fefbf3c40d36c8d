/* Stand-in for the AdMob mediation adapter (not served as a jar): the class that keys its network extras. */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdMobAdapter implements MediationExtrasReceiver {
}
