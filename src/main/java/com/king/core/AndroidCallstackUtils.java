package com.king.core;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidCallstackUtils {
    /** The versionName of this package from its manifest, or "" when there is none. */
    public static String getPackageVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
