/* Stand-in for the Meta Audience Network SDK (not served as a jar): only the members the helper calls. */
package com.facebook.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The token is made once per install and kept in the app's preferences. */
public class BidderTokenProvider {
    public static String getBidderToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("audience-network", Context.MODE_PRIVATE);
        String token = prefs.getString("bidder_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("bidder_token", token).apply();
        }
        return token;
    }
}
