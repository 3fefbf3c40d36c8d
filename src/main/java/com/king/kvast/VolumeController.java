/*
 * Tracks the music stream's volume and the headset route, and reports changes to native code under
 * the handle given at construction. start makes the activity's hardware volume keys adjust the
 * music stream, and stop restores the stream that was active before. update polls the current
 * level and reports it as a percentage only when it has changed.
 */
package com.king.kvast;

import android.app.Activity;
import android.media.AudioManager;

import androidx.annotation.Keep;

@Keep
public class VolumeController {

  private static final int AUDIO_ROUTE_STATE_HEADSET_UNPLUGGED = 0;
  private static final int AUDIO_ROUTE_STATE_HEADSET_PLUGGED   = 1;

  private AudioManager      mAudioManager;
  private final int         mAudioStreamType;
  /**
   * -1 matches neither route state, so the first report of 0 or 1 is forwarded.
   */
  private int               mAudioRouteLastState = -1;
  private int               mCurrentVolume;
  /**
   * Also set in the constructor, so stop restores the original stream even if start was never
   * called.
   */
  private int               mPrevAudioStreamType;
  private final int         mMaxVolume;
  private final long        mNativeKvastInstance;

  public VolumeController(Activity context, AudioManager audioManager, long kvastInstance) {
    mAudioManager = audioManager;
    mNativeKvastInstance = kvastInstance;

    mAudioStreamType = AudioManager.STREAM_MUSIC;
    mPrevAudioStreamType = context.getVolumeControlStream();
    mMaxVolume = mAudioManager.getStreamMaxVolume(mAudioStreamType);
    mCurrentVolume = mAudioManager.getStreamVolume(mAudioStreamType);
  }

  private native void onAudioRouteChanged(long kvastInstance, boolean plugged);
  private native void onVolumeChanged(long kvastInstance, int volumeLvl);

  public void audioRouteChanged(int state) {
    // Repeated reports of the same state are dropped. States other than 0 and 1 are recorded but
    // not forwarded.
    if (mAudioRouteLastState != state) {
      mAudioRouteLastState = state;
      switch (state) {
        case AUDIO_ROUTE_STATE_HEADSET_PLUGGED:
          onAudioRouteChanged(mNativeKvastInstance, true);
          break;
        case AUDIO_ROUTE_STATE_HEADSET_UNPLUGGED:
          onAudioRouteChanged(mNativeKvastInstance, false);
          break;
      }
    }
  }

  public void start(Activity context) {
    if (context != null) {
      mPrevAudioStreamType = context.getVolumeControlStream();
      context.setVolumeControlStream(mAudioStreamType);
    }
  }

  public void stop(Activity context) {
    if (context != null) {
      context.setVolumeControlStream(mPrevAudioStreamType);
    }
  }

  public void update() {
    int currentLevel = mAudioManager.getStreamVolume(mAudioStreamType);
    if (currentLevel != mCurrentVolume) {
      mCurrentVolume = currentLevel;

      // Scaled to the range 0 to 100 and truncated. Example: level 7 of 15 gives 46.
      int val = (int)((float)currentLevel / mMaxVolume * 100.0f);
      onVolumeChanged(mNativeKvastInstance, val);
    }
  }

}
