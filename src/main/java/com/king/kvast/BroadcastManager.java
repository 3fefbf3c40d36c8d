/*
 * Forwards wired-headset plug and unplug broadcasts to a VolumeController. register must be called
 * to start receiving through the activity, and unregister to stop. Both print any failure instead
 * of throwing, for example when unregistering a receiver that was never registered.
 */
package com.king.kvast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Keep;

@Keep
public class BroadcastManager extends BroadcastReceiver {

    private Activity mActivity;
    private VolumeController mVolumeController;

    public BroadcastManager(Activity activity, VolumeController vc) {

        mActivity = activity;
        mVolumeController = vc;

    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // Gets -1 when the broadcast has no state extra, and passes it on unchanged.
            int state = intent.getIntExtra("state", -1);

            mVolumeController.audioRouteChanged(state);
        }
    }

    public void register() {

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);

            mActivity.registerReceiver(this, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister() {

        try {
            mActivity.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
