/*
 * Overlay playback controls for a video player: a close button, a play/pause toggle, a seek bar
 * and a time label, inflated into a full-size layer on top of a parent FrameLayout. The player
 * drives it through the PlayerInterface callbacks, which post their view changes with
 * runOnUiThread, and user input goes back through the PlayerControl handed over in onConnected.
 * Times are in milliseconds: onVideoLengthChanged sets the seek bar's maximum and onSeek sets its
 * position. Taps on the video fade the overlay in or out, and the host can keep it hidden with
 * onUiVisibilityChanged.
 */
package com.king.kvast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.annotation.Keep;

@Keep
public class VideoInterface implements PlayerInterface {

  private static final int UI_TIMOUT_TIME = 2000;
  private static final int UI_FADE_TIME   = 200;

  /**
   * Taken from the parent's context, so the parent must belong to an Activity or the cast in the
   * constructor fails.
   */
  private Activity        mActivity;
  private FrameLayout     mRoot;
  /**
   * Set by onConnected and cleared by onDisconnected; the close button, play button and seek bar
   * all act through it.
   */
  private PlayerControl   mControl;
  /**
   * Mirrors the last onPlay or onPause callback and decides whether a press of the play button
   * pauses or plays.
   */
  private boolean         mPlaying        = false;
  /**
   * Visibility requested by the host; while it is false, taps on the video do not bring the
   * overlay back.
   */
  private boolean         mIsUiVisible    = true;
  private FrameLayout     mTopBar;
  private LinearLayout    mBottomBar;
  private ImageView       mCloseButton;
  private ImageView       mPlayButton;
  private TextView        mTimeLabel;
  private SeekBar         mTimeline;

  public VideoInterface(FrameLayout parent) {
    mActivity = (Activity)parent.getContext();

    LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent, so the layout is attached once, by addView at the end of the
    // constructor, with full-size centered params. It stays hidden until a tap or
    // onUiVisibilityChanged shows it.
    mRoot = (FrameLayout)inflater.inflate(R.layout.video_interface, null);
    mRoot.setVisibility(View.GONE);

    mTopBar = mRoot.findViewById(R.id.video_interface_top);
    mBottomBar = mRoot.findViewById(R.id.video_interface_bottom);
    mCloseButton = mRoot.findViewById(R.id.close_button);
    mPlayButton = mRoot.findViewById(R.id.play_button);
    mTimeline = mRoot.findViewById(R.id.time_bar);
    mTimeLabel = mRoot.findViewById(R.id.time_label);

    mCloseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // 2 = stopped by the close button
        mControl.stop(2);
      }
    });

    mPlayButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button's icon changes only when the player reports onPlay or onPause, not here.
        if (mPlaying) {
          mControl.pause(false);
        }
        else {
          mControl.play(false);
        }
      }
    });

    mTimeline.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is in milliseconds. Example: 3723500 ms gives 3723 s, which is 1 hour with 123
        // s left, then 2 minutes and 3 s, shown as 01:02:03. This runs for user drags and also for
        // setProgress calls from onSeek.
        int seconds = progress / 1000;
        int hours   = seconds / 3600;
        seconds -= hours   * 3600;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        mTimeLabel.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks once, when the finger lifts, and not on every progress step while dragging.
        mControl.seekTo(seekBar.getProgress());
      }
    });

    parent.addView(mRoot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
  }

  private void hide() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The alpha animation does not persist after it ends, so the end listener sets the root to
        // GONE to keep it hidden.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(UI_FADE_TIME);
        anim.setAnimationListener(new AnimationListener() {
          @Override
          public void onAnimationStart(Animation anim) {
            // A disabled root marks a fade in progress, so onVideoTapped ignores taps until the
            // animation ends.
            mRoot.setEnabled(false);
          }

          @Override
          public void onAnimationRepeat(Animation anim) {
          }

          @Override
          public void onAnimationEnd(Animation anim) {
            mRoot.setEnabled(true);
            mRoot.setVisibility(View.GONE);
          }
        });
        mRoot.startAnimation(anim);
      }
    });
  }

  private void show() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(UI_FADE_TIME);
        anim.setAnimationListener(new AnimationListener() {
          @Override
          public void onAnimationStart(Animation anim) {
            mRoot.setEnabled(false);
          }

          @Override
          public void onAnimationRepeat(Animation anim) {
          }

          @Override
          public void onAnimationEnd(Animation anim) {
            mRoot.setEnabled(true);
          }
        });
        // Made visible before the fade-in starts, so the animation is drawn from transparent.
        mRoot.setVisibility(View.VISIBLE);
        mRoot.startAnimation(anim);
      }
    });
  }

  @Override
  public void onBufferingEnd() {
  }

  @Override
  public void onBufferingStart() {
  }

  @Override
  public void onBufferingUpdate(int percent) {
  }

  @Override
  public void onConnected(PlayerControl control) {
    mControl = control;
  }

  @Override
  public void onDisconnected() {
    mControl = null;
  }

  @Override
  public void onPause() {
    mPlaying = false;
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mPlayButton.setImageResource(R.drawable.play);
      }
    });
  }

  @Override
  public void onPlay() {
    mPlaying = true;
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mPlayButton.setImageResource(R.drawable.pause);
      }
    });
  }

  @Override
  public void onSeek(int msec) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // setProgress also fires onProgressChanged, which keeps the time label in step with the
        // seek bar.
        mTimeline.setProgress(msec);
      }
    });
  }

  @Override
  public void onSizeChanged(int width, int height) {
  }

  @Override
  public void onStop() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Hidden at once, without the fade that hide uses.
        mRoot.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public void onUiLayoutChanged(final int element, final String layout, final boolean visible) {
    mActivity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // INVISIBLE rather than GONE, so hidden controls keep their space in the layout.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        switch (element) {
          // close button, optionally with a custom image
          case Player.PLAYER_UI_COMPONENT_VIDEO_CLOSE_BUTTON:
            // The layout string names an image for FileUtils.openImage. If no bitmap comes back,
            // the current image is kept and only the visibility changes.
            Bitmap bmp = FileUtils.openImage(mActivity, layout);
            if (bmp != null) {
              mCloseButton.setImageBitmap(bmp);
            }
            mCloseButton.setVisibility(visibility);
            break;

          // play button
          case Player.PLAYER_UI_COMPONENT_VIDEO_PLAY_BUTTON:
          case Player.PLAYER_UI_COMPONENT_VIDEO_PAUSE_BUTTON:
            mPlayButton.setVisibility(visibility);
            break;

          // time label and time bar
          case Player.PLAYER_UI_COMPONENT_VIDEO_ELAPSED_TIME_LABEL:
          case Player.PLAYER_UI_COMPONENT_VIDEO_TIMELINE:
            mTimeLabel.setVisibility(visibility);
            mTimeline.setVisibility(visibility);
            break;

          // top bar background
          case Player.KVAST_UI_COMPONENT_VIDEO_TOP_GRADIENT:
            // A visible flag of true leaves the background unchanged; only onUiLayoutReset puts
            // the gradient back.
            if (!visible) {
              mTopBar.setBackgroundDrawable(null);
            }
            break;

          // bottom bar background
          case Player.KVAST_UI_COMPONENT_VIDEO_BOTTOM_GRADIENT:
            if (!visible) {
              mBottomBar.setBackgroundDrawable(null);
            }
            break;

          default:
            break;
        }
      }
    });
  }

  @Override
  public void onUiLayoutReset() {
    // Undoes each change that onUiLayoutChanged can make: the default close image, all controls
    // visible, and both bar gradients restored.
    mCloseButton.setImageResource(R.drawable.close);
    mCloseButton.setVisibility(View.VISIBLE);
    mPlayButton.setVisibility(View.VISIBLE);
    mTimeLabel.setVisibility(View.VISIBLE);
    mTimeline.setVisibility(View.VISIBLE);
    mTopBar.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.top_bar_gradiant));
    mBottomBar.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.bottom_bar_gradiant));
  }

  @Override
  public void onUiVisibilityChanged(final boolean visible) {
    // Stored before the post, so onVideoTapped sees the new value at once.
    mIsUiVisible = visible;
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (visible) {
          mRoot.setVisibility(View.VISIBLE);
        }
        else {
          mRoot.setVisibility(View.GONE);
        }
      }
    });
  }

  @Override
  public void onVideoLengthChanged(final int msec) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mTimeline.setMax(msec);
      }
    });
  }

  @Override
  public void onVideoTapped() {
    // Ignore taps while a fade is running.
    if (!mRoot.isEnabled()) {
      return;
    }
    // Taps toggle the overlay only while the host allows it. After onUiVisibilityChanged(false)
    // the overlay stays GONE.
    if (mIsUiVisible) {
      if (mRoot.getVisibility() == View.GONE) {
        show();
      }
      else {
        hide();
      }
    }
  }

}
