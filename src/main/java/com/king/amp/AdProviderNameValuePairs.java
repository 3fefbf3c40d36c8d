package com.king.amp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values of an ad (metadata, response info) handed to the engine.
 */
public class AdProviderNameValuePairs {
    private final Map<String, Object> mPairs = new LinkedHashMap<>();

    public void add(String name, Object value) {
        mPairs.put(name, value);
    }

    public Object getValue(String name) {
        return mPairs.get(name);
    }

    public boolean isEmpty() {
        return mPairs.isEmpty();
    }

    @Override
    public String toString() {
        return mPairs.toString();
    }
}
