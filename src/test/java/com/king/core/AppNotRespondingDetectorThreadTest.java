package com.king.core;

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
        AppNotRespondingDetectorThread.setMaximumResponseLag(800);
        final AppNotRespondingDetectorThread detector = new AppNotRespondingDetectorThread(1L, activity,
                new GameView(activity, new GameView.InitializationOptions()), "UiThread");
        detector.start();
        Thread.sleep(1500);
        EngineOutput.await("AppNotRespondingDetectorThread.onStart(1, 1000, " + Looper.getMainLooper().getThread().getName() + ")");
        for (int i = 0; i < 60 && !EngineOutput.has("AppNotRespondingDetectorThread.onStop(1)"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        detector.kill();
        EngineOutput.await("AppNotRespondingDetectorThread.onStop(1)");
    }
}
