/*
 * Log pass-throughs and a parser that copies an ad's metadata bundle into name/value pairs under
 * the engine's names, skipping absent and empty values.
 */
package com.king.amp;

import android.os.Bundle;
import android.os.Parcelable;

public class Utils {
    public static void log(String tag, String message) {
        Logging.logDebug(tag, message);
    }

    public static void warning(String tag, String message) {
        Logging.logWarning(tag, message);
    }

    public static void error(String tag, String message) {
        Logging.logError(tag, message);
    }

    /**
     * Fills the pairs from an ad's metadata bundle under the keys the rewarded video bridge uses.
     */
    public static void parseMetaData(Bundle metadata, AdProviderNameValuePairs pairs) {
        // A null bundle adds nothing, and the pairs are left as they were.
        if (metadata == null) {
            return;
        }
        addString(metadata, pairs, "adId", "AdId");
        addString(metadata, pairs, "adCreativeName", "AdTitle");
        addString(metadata, pairs, "dealId", "DealId");
        addString(metadata, pairs, "adTagUrid", "adtagurid");
        if (metadata.containsKey("CreativeDurationMs")) {
            // The whole milliseconds are divided by 1000.0 and narrowed to float: 2500 becomes
            // 2.5f.
            pairs.add("adDuration", (float) (metadata.getInt("CreativeDurationMs") / 1000.0));
        }
        addString(metadata, pairs, "vastAdSystem", "AdSystem");
        addString(metadata, pairs, "vastCreativeId", "CreativeId");
        addString(metadata, pairs, "mainAssetURL", "MediaUrl");
        Parcelable[] wrappers = metadata.getParcelableArray("Wrappers");
        // Without a Wrappers array, or with an empty one, neither wrapper key is added.
        if (wrappers == null || wrappers.length < 1) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        StringBuilder systems = new StringBuilder();
        for (Parcelable w : wrappers) {
            // Entries that are not Bundles are skipped and add nothing to either list.
            if (!(w instanceof Bundle)) {
                continue;
            }
            append(ids, ((Bundle) w).getString("AdId"));
            append(systems, ((Bundle) w).getString("AdSystem"));
        }
        // Both keys are added even when every wrapper lacked the field, in which case the value is
        // "".
        pairs.add("wrapperAdIds", ids.toString());
        pairs.add("wrapperAdSystems", systems.toString());
    }

    /**
     * Reads internalKey from the bundle and stores it under key, so a bundle's "AdId" becomes the
     * pair "adId". Null and "" are not stored.
     */
    private static void addString(Bundle metadata, AdProviderNameValuePairs pairs, String key, String internalKey) {
        String value = metadata.getString(internalKey);
        if (value != null && value.length() > 0) {
            pairs.add(key, value);
        }
    }

    /**
     * A comma goes only between kept values: "a", null, "b" gives "a,b".
     */
    private static void append(StringBuilder list, String value) {
        if (value != null && value.length() > 0) {
            list.append(list.length() > 0 ? "," : "").append(value);
        }
    }
}
