/*
 * Drives each ad bridge end to end under Robolectric and checks the lines the native side prints
 * for each callback, as recorded by EngineOutput. Each test starts a new recording, builds a real
 * activity and gives it to GameLib before any bridge is created. Each bridge call passes an
 * address that the expected lines repeat, so 2 to 6 keep the tests' events apart. Waits go through
 * EngineOutput.await or idle, because the SDKs answer asynchronously and some answers need the
 * main looper to run.
 */
package com.king.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.king.EngineOutput;
import com.king.EngineTestRunner;
import com.king.core.GameLib;
import com.king.fan.FanImpl;
import com.king.gma.interstitial.GMAInterstitialImplV19;
import com.king.googlemv.AdProviderGoogleMediaViewV19;
import com.king.googlerv.AdProviderGMAAndroidV19;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(EngineTestRunner.class)
public class AdBridgesTest {
    private Activity mActivity;

    /**
     * The recording is cleared before the activity is built, so lines from an earlier test cannot
     * satisfy this test's waits.
     */
    @Before
    public void launch() {
        EngineOutput.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GameLib.setGameActivity(mActivity);
    }

    /**
     * Runs the main-looper tasks that fall due within the next half second of Robolectric clock,
     * moving the clock forward by that much.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void audienceNetworkInitReachesOnInitialized() {
        final FanImpl fan = new FanImpl(mActivity);
        // Debug is off, so the SDK debugger is not turned on; 2 is the address that OnInitialized
        // repeats first.
        fan.init(false, 2L);
        idle();
        EngineOutput.await("FanImpl.OnInitialized(2, true)");
        assertTrue(fan.isInitCalled());
        assertTrue(fan.isInitialized());
        assertTrue(fan.getBidderToken().length() > 0);
    }

    @Test
    public void rewardedVideoLoadsShowsAndClosesWithPlayCompleted() {
        final AdProviderGMAAndroidV19 rewarded = new AdProviderGMAAndroidV19("rv", mActivity);
        rewarded.load(3L, "ca-app-pub-rewarded", new String[0], false, false, "");
        EngineOutput.await("AdProviderGMAAndroidV19.onAdLoaded(3, {})");
        rewarded.show();
        EngineOutput.await("AdProviderGMAAndroidV19.onClosed(3, true)");
        final java.util.List<String> lines = EngineOutput.lines();
        // Order is checked as well: the play-completed event is expected before the close that
        // carries the earned reward.
        assertTrue(lines.indexOf("AdProviderGMAAndroidV19.onPlayCompleted(3)") < lines.indexOf("AdProviderGMAAndroidV19.onClosed(3, true)"));
    }

    @Test
    public void rewardedVideoWithEmptyAdUnitIdFailsWithText() throws InterruptedException {
        new AdProviderGMAAndroidV19("rv", mActivity).load(5L, "", new String[0], false, false, "");
        // Polls up to 250 rounds, each of half a second of looper time and 20 ms of real sleep,
        // and stops as soon as an onError line for address 5 appears. The check matches by prefix,
        // so any error code and text pass.
        for (int i = 0; i < 250 && EngineOutput.lines().stream().noneMatch(line -> line.startsWith("AdProviderGMAAndroidV19.onError(5, ")); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(EngineOutput.lines().toString(), EngineOutput.lines().stream().anyMatch(line -> line.startsWith("AdProviderGMAAndroidV19.onError(5, ")));
        // An empty ad unit id must end in an error only, never in a load.
        assertTrue(EngineOutput.lines().stream().noneMatch(line -> line.startsWith("AdProviderGMAAndroidV19.onAdLoaded(5")));
    }

    @Test
    public void rewardedInterstitialLoadsShowsAndClosesThroughTheDefaultCallbacks() {
        final GMAInterstitialImplV19 interstitial = new GMAInterstitialImplV19("ri", mActivity);
        interstitial.load(4L, "ca-app-pub-interstitial", new String[0], false, false, "");
        EngineOutput.await("DefaultGMAInterstitialCallbacks.onAdLoaded(4, {})");
        // The request the load built is read back from the SDK class, and its AdMob network extras
        // must hold npa set to "1".
        assertEquals("1", RewardedInterstitialAd.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        interstitial.show();
        EngineOutput.await("DefaultGMAInterstitialCallbacks.onClosed(4, true)");
        assertTrue(EngineOutput.has("DefaultGMAInterstitialCallbacks.onPlayCompleted(4)"));
    }

    @Test
    public void mediumRectangleLoadsSizesIsClickedAndCompletes() {
        final AdProviderGoogleMediaViewV19 mediumRectangle = new AdProviderGoogleMediaViewV19("mv", mActivity);
        mediumRectangle.onEnterLoading(6L, "ca-app-pub-medium-rectangle", false, new String[0], false, "");
        // The success line carries seven empty fields after the address, and the size line that
        // follows gives 300 by 250.
        EngineOutput.await("AdProviderGoogleMediaViewV19.onRequestSuccess(6, , , , , , , )");
        assertTrue(EngineOutput.has("AdProviderGoogleMediaViewV19.onSizeUpdated(6, 300, 250)"));
        mediumRectangle.onEnterAboutToShow();
        // Sets the ad's placement at 10, 20 with the 300 by 250 size; idle runs any main-looper
        // work before the click.
        mediumRectangle.updateDimensions(new int[] {10, 20, 300, 250}, new float[] {0f, 0f, 1f, 1f});
        idle();
        mediumRectangle.onAdClicked();
        EngineOutput.await("AdProviderGoogleMediaViewV19.onNativeAdClicked(6)");
        EngineOutput.await("AdProviderGoogleMediaViewV19.onShowCompleted(6)");
    }
}
