/*
 * Wraps an Android MediaPlayer for one video and reports its events to native code through the
 * private native methods, each tagged with the handle stored by initialize. The intended order is
 * to construct it, call initialize, then prepare. Preparation is asynchronous and ends in
 * onPrefetched, after which play, pause, seekTo and stop drive playback, and update pushes the
 * current position to a PlayerInterface and to native code. Most player calls catch
 * IllegalStateException, log it and return 0 or false, so calls made in the wrong player state do
 * not throw. release comes last, since it drops the player.
 */
package com.king.kvast;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Keep;

@Keep
public class VideoItem {
    
    private Activity mContext;
    private MediaPlayer mPlayer;
    /**
     * Native handle passed back with every callback; it is 0 until initialize and again after
     * release.
     */
    private long mInstance;
    
    public VideoItem(Activity context) {
        mContext = context;
        mPlayer = new MediaPlayer();
        mPlayer.setScreenOnWhilePlaying(true);
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            // Reports only the start and end of buffering. Example: updates of 40, 60 and 100
            // percent send onBuffering(40) once and then onBufferingComplete at 100; the 60 is not
            // forwarded.
            private boolean mBuffering = false;
            
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mBuffering) {
                    if (percent == 100) {
                        mBuffering = false;
                        onBufferingComplete(mInstance);
                    }
                } else {
                    if (percent != 100) {
                        mBuffering = true;
                        onBuffering(mInstance, percent);
                    }
                }
            }
        });
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPrefetched(mInstance);
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("KVAST", "onError what=" + what + " extra=" + extra);
                VideoItem.this.onError(mInstance);
                // Returning false makes MediaPlayer also call the completion listener, so native
                // code gets onError followed by onCompleted.
                return false;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {            
            @Override
            public void onCompletion(MediaPlayer mp) {
                onCompleted(mInstance, mp.getCurrentPosition());
            }
        });
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.d("KVAST", "onInfo what=" + what + " extra=" + extra);
                // Info events are only logged; returning true marks them handled.
                return true;
            }
        });
    }
    
    private native void onBuffering(long instance, int percent);
    private native void onBufferingComplete(long instance);
    private native void onClick(long instance, int which);
    private native void onCompleted(long instance, long timestamp);
    private native void onError(long instance);
    private native void onPause(long instance, long timestamp);
    private native void onPlay(long instance, long timestamp);
    private native void onPrefetched(long instance);
    private native void onStop(long instance, long timestamp, int reason);
    private native void onUpdate(long instance, long timestamp);

    public void click(int which) {
        onClick(mInstance, which);
    }
    
    /**
     * Returns milliseconds, or 0 if the player is in a state that does not allow the query.
     */
    public int getCurrentPosition() {
        try {
            return mPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        }
    }
    
    public int getDuration() {
        try {
            return mPlayer.getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        }
    }
    
    public int getHeight() {
        try {
            return mPlayer.getVideoHeight();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        }
    }
    
    public int getWidth() {
        try {
            return mPlayer.getVideoWidth();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        }
    }
    
    public void initialize(long instance) {
        mInstance = instance;
    }
    
    public boolean isPlaying() {
        try {
            return mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public void pause() {
        try {
            mPlayer.pause();
            // The position is read after pausing, so native code receives the point where playback
            // stopped.
            onPause(mInstance, mPlayer.getCurrentPosition());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    public void play() {
        try {
            mPlayer.start();
            onPlay(mInstance, mPlayer.getCurrentPosition());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    public void prepare(String url) {
        try {
            if (url.startsWith("content://")) {
                url = url.substring(11);
                AssetFileDescriptor fd = null;
                try {
                    fd = mContext.getAssets().openFd(url);
                    mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    if (fd != null) {
                        fd.close();
                    }
                }
            } else {
                mPlayer.setDataSource(url);
            }
            // Returns immediately; onPrefetched fires when the player is ready.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            onError(mInstance);
        }
    }
    
    public void release() {
        // Cleared first, so no callback from this point on carries the old handle.
        mInstance = 0;
        mPlayer.setOnVideoSizeChangedListener(null);
        mPlayer.reset();
        mPlayer.release();
        mPlayer = null;
    }
    
    public void seekTo(int msec) {
        try {
            mPlayer.seekTo(msec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }       
    }
    
    public void setSurface(Surface surface) {
        try {
            mPlayer.setSurface(surface);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    public void stop(int reason) {
        try {
            // Read before stop, so the reported position is where playback ended.
            long position = mPlayer.getCurrentPosition();
            mPlayer.stop();
            onStop(mInstance, position, reason);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void update(PlayerInterface playerInterface) {
        int position = getCurrentPosition();
        // Sends the same position to the UI and to native code.
        playerInterface.onSeek(position);
        onUpdate(mInstance, position);
    }
    
}
