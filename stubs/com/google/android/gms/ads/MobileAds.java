/* Stand-in for the Google Mobile Ads SDK (not served as a jar): only the members the bridges call. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

public class MobileAds {
    private static Bundle sAdMetadata = new Bundle();
    private static ResponseInfo sResponseInfo;

    public static void initialize(Context context) {
    }

    /** Stand-in only: the metadata and response info that ads loaded from now on carry. */
    public static void setAdResponse(Bundle adMetadata, ResponseInfo responseInfo) {
        sAdMetadata = adMetadata == null ? new Bundle() : adMetadata;
        sResponseInfo = responseInfo;
    }

    /** Stand-in only: what a loaded ad reports as its metadata. */
    public static Bundle loadedAdMetadata() {
        return new Bundle(sAdMetadata);
    }

    /** Stand-in only: what a loaded ad reports as its response info. */
    public static ResponseInfo loadedResponseInfo() {
        return sResponseInfo;
    }
}
