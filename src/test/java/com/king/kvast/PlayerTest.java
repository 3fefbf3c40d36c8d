/*
 * Exercises the video Player under Robolectric against a real activity, checking both the UI and
 * the lines the native side prints for each callback. Setup registers a 3-second clip with a 1920
 * by 1080 video size and prefetches it as VideoItem 7. It then gives the clip to Player 9 with the
 * plain video UI and plays it, which shows PlayerDialogFragment; most tests reach views through
 * that fragment. idle moves the Robolectric clock, which also moves the media player's position,
 * then runs what the main looper holds.
 */
package com.king.kvast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.EngineOutput;
import com.king.EngineTestRunner;
import com.king.core.GameLib;
import com.king.kvast.fragments.PlayerDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(EngineTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Activity mActivity;
    private Player mPlayer;
    private VideoItem mVideo;

    /** A device reports the size of the video it decodes; Robolectric's player reports none. */
    @Before
    public void playVideo() throws Exception {
        EngineOutput.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GameLib.setGameActivity(mActivity);
        final String path = mFolder.newFile("clip.mp4").getPath();
        // Registers the file as 3000 ms long with no preparation delay so prepare can succeed; the
        // create listener sets the size a decoder would report.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
        });
        mVideo = new VideoItem(mActivity);
        mVideo.initialize(7L);
        mVideo.prepare(path);
        // The Player is built only after the prefetch line appears, so setVideoItem gets a
        // prepared item.
        EngineOutput.await("VideoItem.onPrefetched(7)");
        mPlayer = new Player(9L, mActivity);
        mPlayer.setUI(Player.VIDEO_UI_VIDEO);
        mPlayer.setVideoItem(mVideo);
        mPlayer.onPlay();
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // idleFor runs tasks due up to the new time, and idle then runs whatever is ready at that
        // time; idle(0) only runs what is ready now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlayerDialogFragment dialog() {
        return (PlayerDialogFragment) mActivity.getFragmentManager().findFragmentByTag(PlayerDialogFragment.mTag);
    }

    private <T extends View> T view(int id) {
        return dialog().getView().findViewById(id);
    }

    /**
     * Writes a size-by-size transparent PNG that FileUtils.openImage can decode from its path;
     * tests check the decoded width.
     */
    private String writeImage(String name, int size) throws Exception {
        final File file = mFolder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void onPlayShowsThePlayerDialogAndPlaysTheVideo() {
        assertTrue(EngineOutput.has("VideoItem.onPlay(7, 0)"));
        assertTrue(dialog().getDialog().isShowing());
    }

    @Test
    public void overlayButtonsReachTheEngine() {
        // While the clip plays, the play button is expected to pause with internalPause(9, false),
        // and the close button to send internalStop(9, 2).
        view(R.id.play_button).performClick();
        view(R.id.close_button).performClick();
        // After the pause comes from the engine side, the same button sends internalPlay, and the
        // video reports its position at the pause.
        mPlayer.onPause();
        idle(0);
        view(R.id.play_button).performClick();
        assertTrue(EngineOutput.has("Player.internalPause(9, false)"));
        assertTrue(EngineOutput.has("Player.internalStop(9, 2)"));
        assertTrue(EngineOutput.has("VideoItem.onPause(7, " + mVideo.getCurrentPosition() + ")"));
        assertTrue(EngineOutput.has("Player.internalPlay(9, false)"));
    }

    @Test
    public void adOverlayCountsDownAndSendsTheCallToActionClick() throws InterruptedException {
        mPlayer.setUI(Player.VIDEO_UI_ADS);
        mPlayer.setVideoItem(mVideo);
        idle(0);
        // Child 3 of the dialog's root is the ad overlay, which the ads UI makes visible.
        final View ad = ((FrameLayout) dialog().getView()).getChildAt(3);
        assertEquals(View.VISIBLE, ad.getVisibility());
        idle(1000);
        // Whole seconds left: after about 1000 ms of clock, (3000 - 1000) / 1000 = 2, so the label
        // reads "Ad : 2".
        final int left = (3000 - mVideo.getCurrentPosition()) / 1000;
        mPlayer.update();
        assertEquals("Ad : " + left, ((TextView) ad.findViewById(R.id.time_label)).getText().toString());
        assertEquals(View.GONE, ad.findViewById(R.id.close_button).getVisibility());
        ad.findViewById(R.id.cta_label).performClick();
        assertTrue(EngineOutput.has("VideoItem.onClick(7, 1)"));
        // The item calls run off the main thread, as the game thread would make them. join and
        // idle let their main-looper work finish before the checks. With no item left, the close
        // button shows and the call to action hides.
        final Thread game = new Thread(() -> {
            mPlayer.setVideoItem(mVideo);
            mPlayer.setVideoItem(null);
        });
        game.start();
        game.join();
        idle(0);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.close_button).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.cta_label).getVisibility());
    }

    @Test
    public void updateMovesTheTimeLabel() {
        idle(1500);
        final int position = mVideo.getCurrentPosition();
        mPlayer.update();
        idle(0);
        // At least 1500 ms have played, and the label shows only whole seconds, so 1500 ms reads
        // 00:00:01.
        assertTrue(position >= 1500);
        assertTrue(EngineOutput.has("VideoItem.onUpdate(7, " + position + ")"));
        assertEquals("00:00:01", ((TextView) view(R.id.time_label)).getText().toString());
    }

    @Test
    public void resizeModeAndBoundsSizeTheSurface() {
        // Aspect fit inside 200 by 100: the height limits, so the width is 100 × 1920 / 1080 =
        // 177.7, truncated to 177. The window takes x 10 and width 200 from the bounds.
        mPlayer.setBoundry(false, 10, 20, 200, 100);
        idle(0);
        final View surface = ((FrameLayout) dialog().getView()).getChildAt(0);
        assertEquals(177, surface.getLayoutParams().width);
        assertEquals(100, surface.getLayoutParams().height);
        final WindowManager.LayoutParams window = dialog().getDialog().getWindow().getAttributes();
        assertEquals(10, window.x);
        assertEquals(200, window.width);
        // Aspect fill fills the width instead: 200 × 1080 / 1920 = 112.5, truncated to 112.
        // Stretch then uses the full 200 by 100.
        mPlayer.setResizeMode(Player.VIDEO_RESIZE_ASPECT_FILL);
        idle(0);
        assertEquals(200, surface.getLayoutParams().width);
        assertEquals(112, surface.getLayoutParams().height);
        mPlayer.setResizeMode(Player.VIDEO_RESIZE_STRETCH);
        idle(0);
        assertEquals(200, surface.getLayoutParams().width);
        assertEquals(100, surface.getLayoutParams().height);
    }

    @Test
    public void visibilityLocksAndRestoresTheOrientation() {
        // Showing the player locks landscape, and hiding it restores the orientation requested
        // before, here SENSOR.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mPlayer.setOrientation(Player.VIDEO_ORIENTATION_LANDSCAPE);
        mPlayer.setVisibility(true);
        idle(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
        mPlayer.setVisibility(false);
        idle(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, mActivity.getRequestedOrientation());
    }

    @Test
    public void backKeyReleaseReachesOnBackPressed() {
        final View root = dialog().getView();
        // The key press is not consumed and sends nothing; only the release returns true and
        // reaches onBackPressed.
        assertTrue(!root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(!EngineOutput.has("Player.onBackPressed(9)"));
        assertTrue(root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(EngineOutput.has("Player.onBackPressed(9)"));
    }

    @Test
    public void customCloseImageIsShownAndAMissingOneKeepsTheDefault() throws Exception {
        // A 5-pixel image replaces the close button's drawable. A missing file keeps that image,
        // and visible false makes the button INVISIBLE rather than GONE.
        mPlayer.updatePlayerUi(Player.PLAYER_UI_COMPONENT_VIDEO_CLOSE_BUTTON, Player.VIDEO_UI_VIDEO, writeImage("close.png", 5), true);
        idle(0);
        final ImageView close = view(R.id.close_button);
        assertEquals(5, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
        mPlayer.updatePlayerUi(Player.PLAYER_UI_COMPONENT_VIDEO_CLOSE_BUTTON, Player.VIDEO_UI_VIDEO, "missing.png", false);
        idle(0);
        assertEquals(5, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, close.getVisibility());
    }

    @Test
    public void headsetAndVolumeChangesReachTheEngine() {
        // Two plug events with state 1 must give a single route change, so a repeat of the current
        // route is dropped; state 0 then reports false.
        mActivity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        mActivity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        mActivity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        final AudioManager audio = (AudioManager) mActivity.getSystemService(Activity.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        mPlayer.update();
        // The percent is truncated: with a maximum of 15, 7 / 15 × 100 = 46.7 gives 46.
        final int percent = (int) (7f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100f);
        assertEquals(1, EngineOutput.lines().stream().filter("VolumeController.onAudioRouteChanged(9, true)"::equals).count());
        assertTrue(EngineOutput.has("VolumeController.onAudioRouteChanged(9, false)"));
        assertTrue(EngineOutput.has("VolumeController.onVolumeChanged(9, " + percent + ")"));
        assertEquals(AudioManager.STREAM_MUSIC, mActivity.getVolumeControlStream());
    }

    @Test
    public void imageDecorShowsOverTheVideoAndReportsTaps() throws Exception {
        final ImageItem image = new ImageItem(mActivity);
        image.initialize(5L);
        image.prepare(writeImage("decor.png", 8));
        EngineOutput.await("ImageItem.onPrefetched(5)");
        // The decor goes into child 1 of the dialog's root. A tap on it reports play and then a
        // click with beacon 0. A decor that is not an ImageItem, and then null, must both leave
        // the container empty.
        mPlayer.setDecor(image, 0);
        idle(0);
        final FrameLayout decor = (FrameLayout) ((FrameLayout) dialog().getView()).getChildAt(1);
        final ImageView shown = (ImageView) decor.getChildAt(0);
        assertEquals(8, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        shown.performClick();
        assertTrue(EngineOutput.has("ImageItem.onPlay(5, 0)"));
        assertTrue(EngineOutput.has("ImageItem.onClick(5, 0)"));
        mPlayer.setDecor(new MediaItem() {
            public void click(int clickBeacon) {}
            public int getType() { return 0; }
            public void pause() {}
            public void play() {}
            public void stop(int finalTrackingBeacon) {}
        }, 0);
        mPlayer.setDecor(null, 0);
        idle(0);
        assertEquals(0, decor.getChildCount());
    }

    @Test
    public void imageWithABadPathGivesOnError() {
        final ImageItem image = new ImageItem(mActivity);
        image.initialize(6L);
        image.prepare(new File(mFolder.getRoot(), "none.png").getPath());
        // A path with no file behind it must end in onError instead of onPrefetched.
        EngineOutput.await("ImageItem.onError(6)");
    }
}
