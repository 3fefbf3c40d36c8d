/*
 * Ad overlay for the player: it inflates a layout with a timeline, a remaining-time label, a
 * call-to-action label and a close button, and adds it to the player's root. It stays hidden until
 * a control connects. Taps on the call-to-action and the close button go back through the
 * connected PlayerControl. Seek updates drive the countdown, and the video length decides whether
 * the playback controls or only the close button are shown. Visibility set through
 * onUiVisibilityChanged is remembered and applied again on each connect.
 */
package com.king.kvast;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

@Keep
public class VideoAdInterface implements PlayerInterface {
    private FrameLayout mRoot;
    private ImageView mCloseButton;
    private TextView mTimeLabel;
    private ProgressBar mTimeline;
    private Activity mActivity;
    private PlayerControl mControl;
    private TextView mCTA;
    private boolean mIsUiVisible = true;

    public VideoAdInterface(FrameLayout parent) {
        mActivity = (Activity) parent.getContext();

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added to the player root at the end of the constructor; it
        // starts GONE so it stays hidden until onConnected.
        mRoot = (FrameLayout) inflater.inflate(R.layout.video_ad_interface, null);
        mRoot.setVisibility(View.GONE);

        mTimeline = mRoot.findViewById(R.id.time_bar);
        mTimeLabel = mRoot.findViewById(R.id.time_label);
        mCTA = mRoot.findViewById(R.id.cta_label);
        mCloseButton = mRoot.findViewById(R.id.close_button);

        // Both click listeners use mControl, which is set only between onConnected and
        // onDisconnected.
        mCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mControl.click(1);
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes stop type 2 to the control; Player.stop forwards it to native code.
                mControl.stop(2);
            }
        });

        parent.addView(mRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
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
        // Applies the last visibility set through onUiVisibilityChanged, so a hidden overlay stays
        // hidden when reconnected.
        mControl = control;
        if (mIsUiVisible) {
            mRoot.setVisibility(View.VISIBLE);
        } else {
            mRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDisconnected() {
        mRoot.setVisibility(View.GONE);
        mControl = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPlay() {
    }

    /**
     * msec is the position in milliseconds, and the label shows whole seconds left, truncated.
     * Example: a max of 30000 and a progress of 12500 give "Ad : 17".
     */
    @Override
    public void onSeek(final int msec) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimeline.setProgress(msec);
                mTimeLabel.setText("Ad : " + ((mTimeline.getMax() - mTimeline.getProgress()) / 1000));
            }
        });
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onUiLayoutChanged(int container, String url, boolean visible) {

    }

    @Override
    public void onUiLayoutReset() {
    }

    @Override
    public void onUiVisibilityChanged(final boolean visible) {
        // The flag is stored at once, while the view change is posted to the UI thread.
        mIsUiVisible = visible;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    mRoot.setVisibility(View.VISIBLE);
                } else {
                    mRoot.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A length of 0, which Player sends when it has no item, hides the playback controls and shows
     * only the close button. Otherwise the close button is hidden and the timeline's max becomes
     * the length in milliseconds.
     */
    @Override
    public void onVideoLengthChanged(int msec) {
        if (msec == 0) {
            mCTA.setVisibility(View.GONE);
            mTimeLabel.setVisibility(View.GONE);
            mTimeline.setVisibility(View.GONE);
            mCloseButton.setVisibility(View.VISIBLE);
        } else {
            mCTA.setVisibility(View.VISIBLE);
            mTimeLabel.setVisibility(View.VISIBLE);
            mTimeline.setVisibility(View.VISIBLE);
            mTimeline.setMax(msec);
            mCloseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVideoTapped() {
    }
}
