/* Stand-in for the Google Mobile Ads SDK (not served as a jar): only the members the bridges call. */
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "{ Code: " + mCode + ", Message: " + mMessage + " }";
    }
}
