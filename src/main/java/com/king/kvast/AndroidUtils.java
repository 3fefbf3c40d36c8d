/*
 * Fragment helpers for the player's dialogs.
 */
package com.king.kvast;

import android.app.Activity;
import android.app.FragmentManager;

import androidx.annotation.Keep;

@Keep
public class AndroidUtils {
    /**
     * Pops every entry off the activity's fragment back stack, back to the activity itself.
     */
    public static void fragmentPopToRoot(Activity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
