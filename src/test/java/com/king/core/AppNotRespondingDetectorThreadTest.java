/*
 * Checks that the not-responding detector reports a stall of the UI thread and then its end.
 * Robolectric's main looper runs only when the test idles it. During the 1.5 s sleep the UI thread
 * therefore cannot answer, and the 800 ms limit is passed. The loop then runs the looper in 50 ms
 * steps, at most 60 times, until onStop(1) appears. kill ends the detector before the final wait.
 */
package com.king.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.king.EngineOutput;
import com.king.EngineTestRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(EngineTestRunner.class)
public class AppNotRespondingDetectorThreadTest {
    @Test
    public void stalledUiThreadStartsAnAnrThatStopsOnceItRunsAgain() throws InterruptedException {
        EngineOutput.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameLib.setGameActivity(activity);
        // An 800 ms limit makes the 1.5 s sleep below long enough to count as a stall.
        AppNotRespondingDetectorThread.setMaximumResponseLag(800);
        final AppNotRespondingDetectorThread detector = new AppNotRespondingDetectorThread(1L, activity,
                new GameView(activity, new GameView.InitializationOptions()), "UiThread");
        detector.start();
        Thread.sleep(1500);
        for (int i = 0; i < 60 && !EngineOutput.has("AppNotRespondingDetectorThread.onStop(1)"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        detector.kill();
        EngineOutput.await("AppNotRespondingDetectorThread.onStop(1)");
        // The lag is measured in real time, so it may pass the one-second step by a millisecond or two.
        final String started = java.util.regex.Pattern.quote("AppNotRespondingDetectorThread.onStart(1, ") + "10\\d\\d"
                + java.util.regex.Pattern.quote(", " + Looper.getMainLooper().getThread().getName() + ")");
        // The start line must carry address 1, the lag and the main looper thread's name.
        assertTrue(EngineOutput.lines().toString(), EngineOutput.lines().stream().anyMatch(line -> line.matches(started)));
    }
}
