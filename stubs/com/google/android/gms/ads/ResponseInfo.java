/* Stand-in for the Google Mobile Ads SDK (not served as a jar): only the members the bridges call. */
package com.google.android.gms.ads;

import java.util.List;

public class ResponseInfo {
    private final String mResponseId;
    private final String mAdapterClassName;
    private final List<AdapterResponseInfo> mAdapterResponses;

    public ResponseInfo(String responseId, String adapterClassName, List<AdapterResponseInfo> adapterResponses) {
        mResponseId = responseId;
        mAdapterClassName = adapterClassName;
        mAdapterResponses = adapterResponses;
    }

    public String getResponseId() {
        return mResponseId;
    }

    public String getMediationAdapterClassName() {
        return mAdapterClassName;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return mAdapterResponses;
    }
}
