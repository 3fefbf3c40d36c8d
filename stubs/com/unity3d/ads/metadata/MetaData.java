/* Stand-in for the Unity Ads SDK (not served as a jar): only the members the bridges call, by reflection. */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the values set until commit, then stores them in the app's preferences. */
public class MetaData {
    private final Context mContext;
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public MetaData(Context context) {
        mContext = context;
    }

    public void set(String key, Object value) {
        mValues.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }
}
