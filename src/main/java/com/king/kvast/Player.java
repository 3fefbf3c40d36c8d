/*
 * Hosts video playback inside a dialog over the activity and links it to native code through a
 * long handle. The constructor builds, on the UI thread, a root FrameLayout holding a TextureView
 * for video frames, a decor layer and two PlayerInterface overlays (video and ad). playInternal
 * later puts that root into a PlayerDialogFragment. Setters and lifecycle methods such as onPlay,
 * onPause, onStop, setVideoItem and setBoundry change state under mLock and post view work to the
 * UI thread. User actions (play, pause, stop, back key, orientation flips) go the other way,
 * through native methods. Every callback rechecks the current VideoItem for null.
 */
package com.king.kvast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.king.kvast.fragments.PlayerDialogFragment;

import java.util.ArrayList;

@Keep
public class Player implements PlayerControl {
    /**
     * Opaque handle passed as the first argument to every native method here; it never changes
     * after construction.
     */
    private final long mInstance;
    /**
     * Guards mVideoItem across threads: getters and playback controls may run off the UI thread,
     * while surface callbacks and posted runnables run on it.
     */
    private final Object mLock = new Object();
    private Activity mActivity;
    private VideoItem mVideoItem;
    private PlayerInterface mUI;
    private VideoSurface mSurface;
    private ArrayList<DecorHolder> mDecors = new ArrayList<>();
    private FrameLayout mDecor;
    private FrameLayout mRoot;
    private OrientationEventListener mOrientationListener;
    /**
     * Last raw sensor angle seen by the orientation listener; starting at ORIENTATION_UNKNOWN
     * makes the first real reading count as a change.
     */
    private int mCurrentOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int mVideoResize = VIDEO_RESIZE_ASPECT_FIT;
    /**
     * Requested dialog width and height in pixels, or MATCH_PARENT to mean the full screen area;
     * set by setBoundry and read by resize.
     */
    private int mWidth = LinearLayout.LayoutParams.MATCH_PARENT;
    private int mHeight = LinearLayout.LayoutParams.MATCH_PARENT;
    private int mX = 0;
    private int mY = 0;
    private boolean mFullscreen = true;
    /**
     * Slots are indexed by VIDEO_UI_VIDEO and VIDEO_UI_ADS and are filled only once the
     * constructor's UI-thread runnable has run.
     */
    private PlayerInterface[] mInterfaces = new PlayerInterface[2];
    /**
     * Requested activity orientation saved when setVisibility locks the orientation, so hiding can
     * restore it.
     */
    private int mPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private int mOrientation = VIDEO_ORIENTATION_ANY;
    /**
     * Created on first play and cleared on stop, so each stop-then-play cycle gets a fresh dialog.
     */
    private PlayerDialogFragment mPlayerDialogFragment = null;

    public static final int PLAYER_UI_COMPONENT_VIDEO_CLOSE_BUTTON = 0;
    public static final int PLAYER_UI_COMPONENT_VIDEO_PLAY_BUTTON = 1;
    public static final int PLAYER_UI_COMPONENT_VIDEO_PAUSE_BUTTON = 2;
    public static final int PLAYER_UI_COMPONENT_VIDEO_ELAPSED_TIME_LABEL = 3;
    public static final int PLAYER_UI_COMPONENT_VIDEO_TIMELINE = 4;
    public static final int KVAST_UI_COMPONENT_VIDEO_TOP_GRADIENT = 5;
    public static final int KVAST_UI_COMPONENT_VIDEO_BOTTOM_GRADIENT = 6;

    /**
     * Indices into mInterfaces, also used as the ui argument of updatePlayerUi.
     */
    public static final int VIDEO_UI_VIDEO = 0;
    public static final int VIDEO_UI_ADS = 1;

    /**
     * Modes for mVideoResize, applied in resize; ASPECT_FIT is the default.
     */
    public static final int VIDEO_RESIZE_AUTO = 0;
    public static final int VIDEO_RESIZE_ASPECT_FIT = 1;
    public static final int VIDEO_RESIZE_ASPECT_FILL = 2;
    public static final int VIDEO_RESIZE_STRETCH = 3;

    /**
     * Orientation lock choices applied by setVisibility; ANY leaves the activity's requested
     * orientation alone.
     */
    public static final int VIDEO_ORIENTATION_ANY = 0;
    public static final int VIDEO_ORIENTATION_PORTRAIT = 1;
    public static final int VIDEO_ORIENTATION_LANDSCAPE = 2;

    public Player(long instance, Activity activity) {
        mInstance = instance;

        mActivity = activity;

        // Fires on every sensor angle change while enabled (see setVisibility). Each change
        // resizes the video, while native code is told only when the display flips between
        // portrait and landscape.
        mOrientationListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_UI) {
            // Seeded from the display at construction, before the listener is enabled.
            private boolean mPortrait = isPortrait();

            private boolean isPortrait() {
                // A display counts as portrait only when it is taller than wide, so a square
                // display counts as landscape.
                return mActivity.getWindowManager().getDefaultDisplay().getHeight() >
                        mActivity.getWindowManager().getDefaultDisplay().getWidth();
            }

            @Override
            public void onOrientationChanged(int orientation) {
                if (mCurrentOrientation != orientation) {
                    mCurrentOrientation = orientation;
                    // Runs even for small angle changes that do not rotate the display, so the
                    // layout is recomputed often while the device moves.
                    resize(mPlayerDialogFragment);

                    boolean isPortrait = isPortrait();
                    if (isPortrait != mPortrait) {
                        Player.this.onOrientationChanged(mInstance, isPortrait);
                        mPortrait = isPortrait;
                    }
                }
            }
        };

        // Views must be built on the UI thread, so mSurface, mDecor, mRoot and mInterfaces stay
        // null until this runnable runs; the other methods that use them depend on it having run
        // first.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSurface = new VideoSurface(mActivity);

                mDecor = new FrameLayout(mActivity);

                mRoot = new FrameLayout(mActivity);
                // Focusable so the root can receive key events, which the back-key listener below
                // needs.
                mRoot.setFocusableInTouchMode(true);
                mRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mUI != null)
                            mUI.onVideoTapped();
                    }
                });
                mRoot.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the back key's release is consumed and forwarded; the press and
                        // every other key fall through with false.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                onBackPressed(mInstance);
                                return true;
                            }
                        }
                        return false;
                    }
                });

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

                mRoot.addView(mSurface, layoutParams);
                mSurface.setLayoutParams(layoutParams);

                // The decor layer is added after the surface so it draws above the video;
                // VideoAdInterface adds its overlay to mRoot after both.
                mRoot.addView(mDecor, layoutParams);
                mDecor.setLayoutParams(layoutParams);

                mInterfaces[VIDEO_UI_VIDEO] = new VideoInterface(mRoot);
                mInterfaces[VIDEO_UI_ADS] = new VideoAdInterface(mRoot);
            }
        });
    }

    /**
     * Returns the display size, widened along its long axis to the visible window frame's far edge
     * when that edge lies beyond it. Example: a portrait size of 1080x2160 with the visible
     * frame's bottom at 2280 gives 1080x2280.
     */
    private Point getScreenSize() {
        Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        View decorView = mActivity.getWindow().getDecorView();
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        if (screenSize.x < screenSize.y) {
            if (r.bottom > screenSize.y) {
                screenSize.y = r.bottom;
            }
        } else {
            if (r.right > screenSize.x) {
                screenSize.x = r.right;
            }
        }

        return screenSize;
    }

    /**
     * Returns at once when no item is set, so an empty player shows no dialog. Otherwise it
     * creates the dialog on first use, clears the decor background, starts the item and notifies
     * the UI and every decor.
     */
    private void playInternal() {
        synchronized (mLock) {
            if (mVideoItem == null) {
                return;
            }

            if (mPlayerDialogFragment == null) {
                mPlayerDialogFragment = PlayerDialogFragment.newInstance(this, mActivity, mRoot);
                mPlayerDialogFragment.addDialogFragment(mActivity);
            }

            // Transparent so the video shows through the decor layer; setVideoItem(null) sets it
            // back to opaque black.
            mDecor.setBackgroundColor(Color.TRANSPARENT);
            mVideoItem.play();

            if (mUI != null) {
                mUI.onPlay();
            }
            for (DecorHolder decor : mDecors) {
                decor.play();
            }
        }
    }

    @Override
    public void click(int container) {
        synchronized (mLock) {
            if (mVideoItem != null) {
                mVideoItem.click(container);
            }
        }
    }

    /**
     * Returns 0 when no item is loaded; getDuration below follows the same rule.
     */
    public int getCurrentPosition() {
        synchronized (mLock) {
            if (mVideoItem != null) {
                return mVideoItem.getCurrentPosition();
            }
        }
        return 0;
    }

    public int getDuration() {
        synchronized (mLock) {
            if (mVideoItem != null) {
                return mVideoItem.getDuration();
            }
        }
        return 0;
    }

    public long getNativeInstance() {
        return mInstance;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    /**
     * The item is paused at once under the lock, while the UI and decor notifications are posted
     * to the UI thread and so run later.
     */
    public void onPause() {
        synchronized (mLock) {
            if (mVideoItem != null) {
                mVideoItem.pause();
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecks the item because it may have been cleared between posting and
                    // running.
                    if (mVideoItem != null && mUI != null) {
                        mUI.onPause();
                    }
                    for (DecorHolder decor : mDecors) {
                        decor.pause();
                    }
                }
            });
        }
    }

    /**
     * playInternal always runs on the UI thread because it may create the dialog and touch views.
     */
    public void onPlay() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playInternal();
            }
        });
    }

    /**
     * Stops the item with the given type, then on the UI thread notifies the UI and decors and
     * dismisses the dialog. The dialog field is cleared even if dismiss throws
     * IllegalStateException, so the next play builds a new one.
     */
    public void onStop(final int type) {
        synchronized (mLock) {
            if (mVideoItem != null) {
                mVideoItem.stop(type);
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoItem != null && mUI != null) {
                        mUI.onStop();
                    }
                    for (DecorHolder decor : mDecors) {
                        decor.stop(type);
                    }

                    if (null != mPlayerDialogFragment) {
                        try {
                            mPlayerDialogFragment.dismiss();
                        } catch (IllegalStateException ex) {
                            // Ignore
                        }
                        mPlayerDialogFragment = null;
                    }
                }
            });
        }
    }

    /**
     * pause, play and stop from PlayerControl all go to native code with the handle instead of
     * acting on the item here.
     */
    @Override
    public void pause(boolean tap) {
        internalPause(mInstance, tap);
    }

    private native void internalPause(long instance, boolean tap);

    @Override
    public void play(boolean tap) {
        internalPlay(mInstance, tap);
    }

    private native void internalPlay(long instance, boolean tap);

    private native void internalStop(long instance, int type);

    private native void onBackPressed(long instance);

    private native void onOrientationChanged(long instance, boolean portrait);

    private native void onSetForeground(long instance, boolean isForeground);

    /**
     * Sizes the video surface from the media size, the target area and mVideoResize, then places
     * the dialog window at mX, mY with size mWidth by mHeight. Returns early when there is no item
     * or no dialog. The media size is read under the lock, but the layout work is posted to the UI
     * thread.
     */
    public void resize(PlayerDialogFragment playerDialogFragment) {
        synchronized (mLock) {
            if (mVideoItem == null || playerDialogFragment == null || playerDialogFragment.getDialog() == null) {
                return;
            }
            final int mediaWidth = mVideoItem.getWidth();
            final int mediaHeight = mVideoItem.getHeight();

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Point point = getScreenSize();
                    int screenWidth = point.x;
                    int screenHeight = point.y;

                    // A fixed dialog size replaces the screen size as the area the video must fit.
                    if (mWidth != LinearLayout.LayoutParams.MATCH_PARENT)
                        screenWidth = mWidth;
                    if (mHeight != LinearLayout.LayoutParams.MATCH_PARENT)
                        screenHeight = mHeight;

                    // Checked again because the dialog may have gone away before this runnable
                    // ran.
                    Dialog dialog = playerDialogFragment.getDialog();
                    if (dialog == null) {
                        return;
                    }
                    Window window = dialog.getWindow();
                    if (window == null) {
                        return;
                    }

                    WindowManager.LayoutParams wlp = window.getAttributes();
                    ViewGroup.LayoutParams layoutParams = mSurface.getLayoutParams();
                    // Example with media 1920x1080 (ratio 1.78) and area 1080x2280 (ratio 0.47):
                    // FIT gives 1080x607, FILL gives 4053x2280, STRETCH gives 1080x2280, and AUTO
                    // gives 1080x607. An unknown mode leaves the surface size as it was.
                    switch (mVideoResize) {
                        case VIDEO_RESIZE_AUTO:
                            // AUTO never scales the video above its own pixel size, because the
                            // limiting side takes the smaller of the area and the media.
                            if ((float)mediaWidth / (float)mediaHeight > (float)screenWidth / (float)screenHeight) {
                                layoutParams.width = Math.min(screenWidth, mediaWidth);
                                layoutParams.height = (int)(layoutParams.width / ((float)mediaWidth / (float)mediaHeight));
                            } else {
                                layoutParams.height = Math.min(screenHeight, mediaHeight);
                                layoutParams.width = (int)(layoutParams.height * ((float)mediaWidth / (float)mediaHeight));
                            }
                            break;
                        case VIDEO_RESIZE_ASPECT_FIT:
                            if ((float)mediaWidth / (float)mediaHeight > (float)screenWidth / (float)screenHeight) {
                                layoutParams.width = screenWidth;
                                layoutParams.height = (int)(screenWidth / ((float)mediaWidth / (float)mediaHeight));
                            } else {
                                layoutParams.height = screenHeight;
                                layoutParams.width = (int)(screenHeight * ((float)mediaWidth / (float)mediaHeight));
                            }
                            break;
                        case VIDEO_RESIZE_ASPECT_FILL:
                            // FILL makes the opposite choice to FIT: the side that would leave
                            // bars is set to the area, so the other side exceeds it.
                            if ((float)mediaWidth / (float)mediaHeight > (float)screenWidth / (float)screenHeight) {
                                layoutParams.height = screenHeight;
                                layoutParams.width = (int)(screenHeight * ((float)mediaWidth / (float)mediaHeight));
                            } else {
                                layoutParams.width = screenWidth;
                                layoutParams.height = (int)(screenWidth / ((float)mediaWidth / (float)mediaHeight));
                            }
                            break;
                        case VIDEO_RESIZE_STRETCH:
                            layoutParams.width = screenWidth;
                            layoutParams.height = screenHeight;
                            break;
                    }

                    // Fullscreen keeps MATCH_PARENT here; top-left gravity makes mX and mY measure
                    // from the top-left corner.
                    wlp.width = mWidth;
                    wlp.height = mHeight;
                    wlp.x = mX;
                    wlp.y = mY;
                    wlp.gravity = Gravity.LEFT | Gravity.TOP;
                    mSurface.setLayoutParams(layoutParams);
                    // The parent lays out the surface with Gravity.CENTER, so requesting layout
                    // re-centers the resized surface.
                    mSurface.getParent().requestLayout();

                    window.setAttributes(wlp);
                }
            });
        }
    }

    /**
     * playInternal runs before the seek so that the dialog exists and the item has started when
     * position 0 is applied.
     */
    public void restart() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playInternal();
                seekTo(0);
            }
        });
    }

    @Override
    public void seekTo(int ms) {
        synchronized (mLock) {
            if (mVideoItem != null) {
                mVideoItem.seekTo(ms);
            }
        }
    }

    /**
     * Each channel is expected in 0 to 255; together they form the ARGB colour of the root behind
     * the video.
     */
    public void setBackgroundColor(final int red, final int green, final int blue, final int alpha) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRoot.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
        });
    }

    /**
     * Fullscreen ignores the given rectangle and resets to the origin with MATCH_PARENT size;
     * otherwise the rectangle is stored. resize applies it only once a dialog exists, so calls
     * before the first play only store values.
     */
    public void setBoundry(boolean isFullscreen, int x, int y, int width, int height) {
        mFullscreen = isFullscreen;
        if (mFullscreen) {
            mX = 0;
            mY = 0;
            mWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            mHeight = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
        }
        resize(mPlayerDialogFragment);
    }

    /**
     * A null item removes every decor and empties the list, while a non-null item adds one more
     * decor to the decor layer. The list is touched only on the UI thread.
     */
    public void setDecor(final MediaItem item, int depth) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (item == null) {
                    for (DecorHolder decor : mDecors) {
                        decor.remove();
                    }
                    mDecors.clear();
                } else {
                    mDecors.add(new DecorHolder(mDecor, item));
                }
            }
        });
    }

    public void setForeground(boolean isForeground) {
        onSetForeground(mInstance, isForeground);
    }

    /**
     * The old overlay is told it is disconnected before the new one receives this player as its
     * control; passing null only disconnects.
     */
    public void setInterface(PlayerInterface ui) {
        if (mUI != null) {
            mUI.onDisconnected();
        }
        mUI = ui;
        if (mUI != null) {
            mUI.onConnected(this);
        }
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setResizeMode(int mode) {
        if (mVideoResize != mode) {
            mVideoResize = mode;
            resize(mPlayerDialogFragment);
        }
    }

    /**
     * An index at or beyond the array length is ignored.
     */
    public void setUI(int index) {
        if (index < mInterfaces.length) {
            setInterface(mInterfaces[index]);
        }
    }

    /**
     * Goes to both overlays, not only the active one; VideoAdInterface stores the flag and
     * reapplies it in onConnected.
     */
    public void setUiVisibility(boolean visible) {
        for (PlayerInterface ui : mInterfaces) {
            ui.onUiVisibilityChanged(visible);
        }
    }

    /**
     * Detaches the old item from the surface. On the UI thread, the new item then gets the
     * TextureView's surface if it already exists (otherwise onSurfaceTextureAvailable attaches it
     * later), the UI is reset to position 0 with the new length, and the video is resized. With
     * null, the UI gets a length of 0 and the decor layer turns opaque black.
     */
    public void setVideoItem(VideoItem item) {
        synchronized (mLock) {
            if (mVideoItem != null) {
                mVideoItem.setSurface(null);
            }
            mVideoItem = item;
            if (mVideoItem != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mLock) {
                            // Rechecks the item because it may have been cleared between posting
                            // and running.
                            if (mVideoItem == null) {
                                return;
                            }
                            if (mSurface.getSurfaceTexture() != null) {
                                // Each call wraps the texture in a new Surface object.
                                mVideoItem.setSurface(new Surface(mSurface.getSurfaceTexture()));
                            }
                            if (mUI != null) {
                                mUI.onSeek(0);
                                mUI.onVideoLengthChanged(mVideoItem.getDuration());
                            }
                            resize(mPlayerDialogFragment);
                        }
                    }
                });
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mUI != null)
                            mUI.onVideoLengthChanged(0);
                        mDecor.setBackgroundColor(Color.BLACK);
                    }
                });
            }
        }
    }

    /**
     * Showing locks the activity to the chosen orientation and starts sensor tracking; hiding
     * stops tracking and restores the orientation that was requested before. The saved value is
     * overwritten on each show, so shows and hides need to alternate.
     */
    public void setVisibility(final boolean visible) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (visible) {
                            if (mOrientation != VIDEO_ORIENTATION_ANY) {
                                mPreviousOrientation = mActivity.getRequestedOrientation();
                                switch (mOrientation) {
                                    case VIDEO_ORIENTATION_PORTRAIT:
                                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        break;
                                    case VIDEO_ORIENTATION_LANDSCAPE:
                                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                        break;
                                }
                            }

                            // Enabled even with VIDEO_ORIENTATION_ANY, so resizing still follows
                            // rotation.
                            mOrientationListener.enable();

                        } else {

                            mOrientationListener.disable();

                            // restore the previously requested orientation
                            if (mOrientation != VIDEO_ORIENTATION_ANY) {
                                mActivity.setRequestedOrientation(mPreviousOrientation);
                            }

                            if (mUI != null)
                                mUI.onUiLayoutReset();
                        }
                    }
                }
        );
    }

    @Override
    public void stop(int type) {
        internalStop(mInstance, type);
    }

    /**
     * Does nothing unless an item and a UI exist and the item is playing; then the dialog is
     * refreshed and the item pushes its state to the UI.
     */
    public void update() {
        synchronized (mLock) {
            if (mVideoItem == null || mUI == null) {
                return;
            }

            if (mVideoItem.isPlaying()) {
                if (null != mPlayerDialogFragment) {
                    mPlayerDialogFragment.update();
                }
                mVideoItem.update(mUI);
            }
        }
    }

    /**
     * Only the reference changes; the listener, views and dialog made with the earlier activity
     * are kept.
     */
    public void updateActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * ui selects the overlay by VIDEO_UI_VIDEO or VIDEO_UI_ADS, and any other value is ignored; id
     * is passed on as the container.
     */
    public void updatePlayerUi(int id, int ui, String params, boolean visible) {
        switch (ui) {
            case VIDEO_UI_VIDEO:
                mInterfaces[VIDEO_UI_VIDEO].onUiLayoutChanged(id, params, visible);
                break;
            case VIDEO_UI_ADS:
                mInterfaces[VIDEO_UI_ADS].onUiLayoutChanged(id, params, visible);
                break;
            default:
                break;
        }
    }

    /**
     * A TextureView that gives its SurfaceTexture to the current item as a Surface when the
     * texture appears and detaches the item when it goes.
     */
    private class VideoSurface extends TextureView implements TextureView.SurfaceTextureListener {
        public VideoSurface(Context context) {
            super(context);
            setSurfaceTextureListener(this);
        }

        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            synchronized (mLock) {
                if (mVideoItem != null) {
                    mVideoItem.setSurface(new Surface(surface));
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        /**
         * Returning true lets TextureView release the SurfaceTexture itself once the item has been
         * detached.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            synchronized (mLock) {
                if (mVideoItem != null) {
                    mVideoItem.setSurface(null);
                }
            }

            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
