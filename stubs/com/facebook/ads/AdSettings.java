/* Stand-in for the Meta Audience Network SDK (not served as a jar): only the members the helper calls. */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AdSettings {
    public static void turnOnSDKDebugger(Context context) {
        Log.d("AudienceNetwork", "SDK debugger on");
    }
}
