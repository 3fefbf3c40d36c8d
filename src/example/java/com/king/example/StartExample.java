/*
 * Drives EngineActivity through one scripted session under Robolectric: launch, a console command,
 * keyboard input, a web view result, the ANR detector, the hidden web view, the ad bridges, the
 * kvast player with a web dialog over it, then teardown. Each stage prints a "---" heading through
 * step, so the printed output can be read stage by stage. Between stages idle lets the main looper
 * and the real background threads catch up. The stages share one test method because the later
 * ones reuse the activity, its content view and the player made earlier.
 */
package com.king.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.king.EngineTestRunner;
import com.king.core.AppNotRespondingDetectorThread;
import com.king.fan.FanImpl;
import com.king.gameplatform.adtruth.HiddenWebView;
import com.king.gma.interstitial.GMAInterstitialImplV19;
import com.king.googlemv.AdProviderGoogleMediaViewV19;
import com.king.googlerv.AdProviderGMAAndroidV19;
import com.king.kvast.ImageItem;
import com.king.kvast.Player;
import com.king.kvast.R;
import com.king.kvast.VideoItem;
import com.king.kvast.ViewCloseType;
import com.king.kvast.fragments.WebDialogFragment;
import com.king.main.EngineActivity;
import com.king.web.WebViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Android (Robolectric) launches EngineActivity from the manifest, then this does the
 * native engine's part. Each line the engine stand-in prints is a call that reached the engine.
 */
@RunWith(EngineTestRunner.class)
public class StartExample {

    /**
     * Advances the main looper's clock by millis and runs the tasks due by then. It then really
     * sleeps for the same time so real threads, such as a HandlerThread or the ANR detector, can
     * progress, and finally runs whatever they posted to the main looper meanwhile.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates or overwrites the file with content and returns it. An IOException is rethrown
     * unchecked so the test fails at once.
     */
    private static File write(File file, byte[] content) {
        try {
            return Files.write(file.toPath(), content).toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints a stage heading, so the output that follows can be traced to its stage.
     */
    private static void step(String name) {
        System.out.println("--- " + name);
    }

    @Test
    public void start() {
        // The manifest's opt-in to OnBackInvokedCallback, which Debian's aapt cannot compile (see README).
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // setup() takes the activity through create, start and resume, so the stages below see a
        // resumed activity with its content view in place.
        step("launch EngineActivity");
        final ActivityController<EngineActivity> controller =
                Robolectric.buildActivity(EngineActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        final EngineActivity activity = controller.get();
        idle(100);

        step("console command");
        // The broadcast reaches receivers only through the main looper, so the idle that follows
        // is what delivers it.
        activity.sendBroadcast(new Intent("com.king.console.Command").putExtra("command", "help"));
        idle(100);

        step("keyboard");
        // The arguments follow IEngineActivity.showKeyboard: text "hi", maximum length 16, cursor
        // 2, position 0,0, a done action, x1 0, maximum visible length 0, and hiding on submit.
        activity.showKeyboard("hi", 16, 2, 0, 0, true, 0, 0, true);
        idle(50);
        // KeyboardMapping has no entry for A, but it maps ENTER and MENU, so the key presses cover
        // both mapped and unmapped codes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.hideKeyboard();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(100);

        step("web view result");
        WebViewHelper.onWebViewResult("page-1", 0, false);
        idle(100);

        step("ANR detector: the UI thread stalls, then runs again");
        // The lag of 800 ms is shorter than the 1500 ms sleep below, so the main thread stays
        // unserved for longer than the allowed lag.
        AppNotRespondingDetectorThread.setMaximumResponseLag(800);
        final AppNotRespondingDetectorThread detector =
                new AppNotRespondingDetectorThread(1L, activity, activity.getGameView(), "UiThread");
        detector.start();
        try {
            // The test thread sleeps without idling the main looper, so nothing posted to the main
            // thread runs during these 1500 ms.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Sixty idles of 50 ms give the main looper at least 3 s of running time after the stall,
        // before the detector is killed.
        for (int i = 0; i < 60; i++) {
            idle(50);
        }
        detector.kill();

        step("hidden web view");
        final HiddenWebView hiddenWebView = new HiddenWebView();
        final int id = hiddenWebView.launch("data:text/html,<p>hello</p>");
        // The status is polled once before the page finishes and twice after, so the printout
        // shows the status before and after the finish and whether a repeated poll changes it.
        System.out.println("pollStatus(" + id + ") = " + hiddenWebView.pollStatus(id));
        idle(100);
        // Robolectric's WebView loads nothing: the page finishes here as a device's WebView would report it.
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // The cast relies on the view that launch added being the last child of the content view.
        final WebView hiddenView = (WebView) content.getChildAt(content.getChildCount() - 1);
        // The page is finished with the URL the view last loaded, through the client the hidden
        // web view installed.
        shadowOf(hiddenView).getWebViewClient().onPageFinished(hiddenView, shadowOf(hiddenView).getLastLoadedUrl());
        System.out.println("pollStatus(" + id + ") = " + hiddenWebView.pollStatus(id));
        System.out.println("pollStatus(" + id + ") = " + hiddenWebView.pollStatus(id));

        step("Audience Network");
        final FanImpl fan = new FanImpl(activity);
        fan.init(false, 2L);
        idle(200);
        System.out.println("isInitialized " + fan.isInitialized() + ", bidder token " + fan.getBidderToken());

        step("rewarded video");
        final AdProviderGMAAndroidV19 rewarded = new AdProviderGMAAndroidV19("rv", activity);
        // Each ad bridge is loaded first and given 200 ms of idling, so work posted by the load
        // runs before show is called.
        rewarded.load(3L, "ca-app-pub-rewarded", new String[0], false, false, "");
        idle(200);
        rewarded.show();
        idle(200);

        step("rewarded interstitial");
        final GMAInterstitialImplV19 interstitial = new GMAInterstitialImplV19("ri", activity);
        interstitial.load(4L, "ca-app-pub-interstitial", new String[0], false, false, "");
        idle(200);
        interstitial.show();
        idle(200);

        step("medium rectangle");
        final AdProviderGoogleMediaViewV19 mediumRectangle = new AdProviderGoogleMediaViewV19("mv", activity);
        // The medium rectangle goes through its states in order: loading, about to show with its
        // dimensions, a click, then show completed. Each is followed by an idle so posted work
        // runs before the next state.
        mediumRectangle.onEnterLoading(5L, "ca-app-pub-medium-rectangle", false, new String[0], false, "");
        idle(300);
        mediumRectangle.onEnterAboutToShow();
        mediumRectangle.updateDimensions(new int[] {10, 20, 300, 250}, new float[] {0f, 0f, 1f, 1f});
        idle(300);
        mediumRectangle.onAdClicked();
        idle(300);
        mediumRectangle.onEnterShowCompleted();
        idle(300);

        step("kvast player: a short video with an image decor");
        // The result of mkdirs is ignored, so a folder left by an earlier run is reused, and its
        // files are overwritten by write.
        final File media = new File(System.getProperty("java.io.tmpdir"), "kvast-example");
        media.mkdirs();
        final File video = write(new File(media, "clip.mp4"), new byte[16]);
        // Robolectric's MediaPlayer decodes nothing: it is told the clip's length, as a device's decoder would find it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // An 8×8 bitmap encoded as PNG gives the decor a real image file to decode. PNG is
        // lossless, so the quality argument of 100 has no effect.
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final File image = write(new File(media, "decor.png"), png.toByteArray());
        final VideoItem clip = new VideoItem(activity);
        // Each item is initialized before prepare, and the idle of 300 ms lets both preparations
        // run before the player receives them.
        clip.initialize(7L);
        clip.prepare(video.getPath());
        final ImageItem decor = new ImageItem(activity);
        decor.initialize(8L);
        decor.prepare(image.getPath());
        idle(300);
        final Player player = new Player(9L, activity);
        player.setUI(Player.VIDEO_UI_VIDEO);
        player.setVideoItem(clip);
        player.setDecor(decor, 0);
        player.setVisibility(true);
        player.onPlay();
        // 1000 ms is half of the clip's 2000 ms, so the clip's end is not reached before update
        // runs.
        idle(1000);
        player.update();
        idle(100);

        step("web dialog over the player, closed with close all");
        final File offer = write(new File(media, "offer.html"), "<html><title>Offer</title><p>offer</p></html>".getBytes());
        // The dialog is opened on the offer page's file: URI and given CLOSE_ALL as its close
        // type.
        final WebDialogFragment web = WebDialogFragment.newInstance(player, ViewCloseType.CLOSE_ALL, offer.toURI().toString(), 300, 400);
        web.addDialogFragment(activity);
        idle(300);
        // getView is non-null only after the fragment transaction has run, which the idle of 300
        // ms above allows. The printed URL is the one the dialog's WebView last loaded.
        System.out.println("web dialog shows " + shadowOf((WebView) web.getView().findViewById(R.id.wb_webview)).getLastLoadedUrl());
        // This click is the close that the step heading names, with the close type CLOSE_ALL.
        web.getView().findViewById(R.id.img_left_button).performClick();
        idle(100);
        player.onStop(4);
        player.setVisibility(false);
        idle(100);

        step("pause, stop, destroy");
        // The activity is torn down in lifecycle order, and the final idle runs anything the
        // teardown posted.
        controller.pause().stop().destroy();
        idle(100);
    }
}
