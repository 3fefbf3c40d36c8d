/*
 * Image media item whose lifecycle events go to native code through a long handle. initialize
 * stores the handle. prepare decodes the image on an AsyncTask and then reports either prefetched
 * or error. play, pause, stop and click forward to native callbacks, passing a time of 0. release
 * zeroes the handle, so any later call passes 0 to native code.
 */
package com.king.kvast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.annotation.Keep;

import java.io.InputStream;
import java.net.URL;

@Keep
public class ImageItem implements MediaItem {
    /**
     * Handle passed to every native callback. It is 0 until initialize is called and again after
     * release.
     */
    private long mInstance;
    private Activity mContext;
    private Bitmap mBitmap;

    public ImageItem(Activity context) {
        mContext = context;
    }

    private native void onClick(long instance, int clickBeacon);
    private native void onCompleted(long instance, long time);
    private native void onError(long instance);
    private native void onPause(long instance, long time);
    private native void onPlay(long instance, long time);
    private native void onPrefetched(long instance);
    private native void onStop(long instance, long time, int reason);

    @Override
    public void click(int clickBeacon) {
        onClick(mInstance, clickBeacon);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public int getType() {
        return 0;
    }

    public void initialize(long instance) {
        mInstance = instance;
    }

    @Override
    public void pause() {
        onPause(mInstance, 0);
    }

    @Override
    public void play() {
        onPlay(mInstance, 0);
    }

    public void prepare(String url) {
        // Returns immediately; mBitmap is assigned later on the worker thread.
        new DecodeTask().execute(url);
    }

    public void release() {
        mInstance = 0;
    }

    @Override
    public void stop(int finalTrackingBeacon) {
        onStop(mInstance, 0, finalTrackingBeacon);
    }

    private class DecodeTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... param) {
            InputStream inputStream = null;
            try {
                String imageUrl = param[0];

                // Plain paths are treated as local files
                if (!imageUrl.contains("://"))
                    imageUrl = "file://" + imageUrl;

                inputStream = new URL(imageUrl).openStream();

                // decodeStream returns null for data it cannot decode, without throwing; that is
                // reported as an error, not as a prefetched image.
                mBitmap = BitmapFactory.decodeStream(inputStream);

                if (mBitmap == null) {
                    onError(mInstance);
                    return null;
                }
                onPrefetched(mInstance);
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a missing file or a malformed URL, is reported to native
                // code as an error.
                onError(mInstance);
            }
            finally {
                // The stream is closed on both the success path and the error path.
                try {
                    if (inputStream != null)
                        inputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
