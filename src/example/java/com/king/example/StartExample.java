package com.king.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.king.EngineTestRunner;
import com.king.core.AppNotRespondingDetectorThread;
import com.king.fan.FanImpl;
import com.king.gameplatform.adtruth.HiddenWebView;
import com.king.gma.interstitial.GMAInterstitialImplV19;
import com.king.googlemv.AdProviderGoogleMediaViewV19;
import com.king.googlerv.AdProviderGMAAndroidV19;
import com.king.main.EngineActivity;
import com.king.web.WebViewHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: Android (Robolectric) launches EngineActivity from the manifest, then this does the
 * native engine's part. Each line the engine stand-in prints is a call that reached the engine.
 */
@RunWith(EngineTestRunner.class)
public class StartExample {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void step(String name) {
        System.out.println("--- " + name);
    }

    @Test
    public void start() {
        // The manifest's opt-in to OnBackInvokedCallback, which Debian's aapt cannot compile (see README).
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        step("launch EngineActivity");
        final ActivityController<EngineActivity> controller =
                Robolectric.buildActivity(EngineActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        final EngineActivity activity = controller.get();
        idle(100);

        step("console command");
        activity.sendBroadcast(new Intent("com.king.console.Command").putExtra("command", "help"));
        idle(100);

        step("keyboard");
        activity.showKeyboard("hi", 16, 2, 0, 0, true, 0, 0, true);
        idle(50);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.hideKeyboard();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(100);

        step("web view result");
        WebViewHelper.onWebViewResult("page-1", 0, false);
        idle(100);

        step("ANR detector: the UI thread stalls, then runs again");
        AppNotRespondingDetectorThread.setMaximumResponseLag(800);
        final AppNotRespondingDetectorThread detector =
                new AppNotRespondingDetectorThread(1L, activity, activity.getGameView(), "UiThread");
        detector.start();
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        for (int i = 0; i < 60; i++) {
            idle(50);
        }
        detector.kill();

        step("hidden web view");
        final HiddenWebView hiddenWebView = new HiddenWebView();
        final int id = hiddenWebView.launch("data:text/html,<p>hello</p>");
        System.out.println("pollStatus(" + id + ") = " + hiddenWebView.pollStatus(id));
        idle(500);
        System.out.println("pollStatus(" + id + ") = " + hiddenWebView.pollStatus(id));

        step("Audience Network");
        final FanImpl fan = new FanImpl(activity);
        fan.init(false, 2L);
        idle(200);
        System.out.println("isInitialized " + fan.isInitialized() + ", bidder token " + fan.getBidderToken());

        step("rewarded video");
        final AdProviderGMAAndroidV19 rewarded = new AdProviderGMAAndroidV19("rv", activity);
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
        mediumRectangle.onEnterLoading(5L, "ca-app-pub-medium-rectangle", false, new String[0], false, "");
        idle(300);
        mediumRectangle.onEnterAboutToShow();
        mediumRectangle.updateDimensions(new int[] {10, 20, 300, 250}, new float[] {0f, 0f, 1f, 1f});
        idle(300);
        mediumRectangle.onAdClicked();
        idle(300);
        mediumRectangle.onEnterShowCompleted();
        idle(300);

        step("pause, stop, destroy");
        controller.pause().stop().destroy();
        idle(100);
    }
}
