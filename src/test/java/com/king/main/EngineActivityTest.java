/*
 * Starts the real EngineActivity under Robolectric and checks what it passes to the engine by
 * reading the lines recorded in EngineOutput. Each test acts on the activity (lifecycle steps,
 * broadcasts, keys, a sensor event, a web view result) and calls EngineOutput.settle before
 * reading those lines. Launching yields a create line followed by system events 2 and 3. Pausing
 * and stopping yield 0 and 1, low memory yields 4, and destroy sets the shutting-down flag before
 * calling destroy. The nested SplashActivity sets up a splash view, immersive mode and cutout
 * handling to test the splash screen, benchmark text and safe-area reporting.
 */
package com.king.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import com.king.EngineOutput;
import com.king.EngineTestRunner;
import com.king.core.KeyboardMapping;
import com.king.core.SplashView;
import com.king.web.WebViewHelper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(EngineTestRunner.class)
public class EngineActivityTest {
    private ActivityController<EngineActivity> mController;
    private EngineActivity mActivity;

    @Before
    public void launch() {
        EngineOutput.start();
        // The app opts in to OnBackInvokedCallback (android:enableOnBackInvokedCallback), which the
        // API 29 framework that Debian's aapt compiles against cannot write into the manifest.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        mController = Robolectric.buildActivity(EngineActivity.class).setup();
        mActivity = mController.get();
        EngineOutput.settle(mActivity);
    }

    @Test
    public void lifecycleReachesTheEngineAsSystemEvents() {
        // The create line is always first, with arguments 0 and 1.0 followed by the AssetManager's
        // string form.
        assertTrue(EngineOutput.lines().get(0).startsWith("NativeApplication.create(0, 1.0, android.content.res.AssetManager"));
        assertTrue(EngineOutput.has("NativeApplication.onSystemEvent(2)"));
        assertTrue(EngineOutput.has("NativeApplication.onSystemEvent(3)"));
        mController.pause().stop();
        EngineOutput.settle(mActivity);
        assertTrue(EngineOutput.has("NativeApplication.onSystemEvent(0)"));
        assertTrue(EngineOutput.has("NativeApplication.onSystemEvent(1)"));
        mActivity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        EngineOutput.settle(mActivity);
        assertTrue(EngineOutput.has("NativeApplication.onSystemEvent(4)"));
        mController.destroy();
        assertTrue(EngineOutput.has("NativeApplication.setAppShuttingDownFlag()"));
        assertTrue(EngineOutput.has("NativeApplication.destroy()"));
    }

    @Test
    public void consoleCommandBroadcastReachesTheEngineAndOneWithoutCommandOrFromAnotherAppIsRefused() throws Exception {
        // A command broadcast from this app with a "command" extra must reach onCommand with the
        // text unchanged.
        mActivity.sendBroadcast(new Intent("com.king.console.Command").putExtra("command", "give lives 5"));
        EngineOutput.settle(mActivity);
        assertTrue(EngineOutput.has("NativeApplication.onCommand(give lives 5)"));
        // Sent without the extra, this broadcast must produce no onCommand line; the count of one
        // at the end checks this.
        mActivity.sendBroadcast(new Intent("com.king.console.Command"));
        EngineOutput.settle(mActivity);
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Installing the other package lets createPackageContext succeed, so the next broadcast
        // really comes from a different package and must be refused.
        shadowOf(mActivity.getPackageManager()).installPackage(other);
        mActivity.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.king.console.Command").putExtra("command", "give lives 9"));
        EngineOutput.settle(mActivity);
        assertFalse(EngineOutput.has("NativeApplication.onCommand(give lives 9)"));
        assertEquals(1, EngineOutput.lines().stream().filter(line -> line.startsWith("NativeApplication.onCommand(")).count());
    }

    @Test
    public void keyboardTextCursorAndKeysReachTheEngine() {
        // The test treats 5 as the length limit and 1 as the starting cursor, and the final true
        // turns on auto-hide on submit.
        mActivity.showKeyboard("abc", 5, 1, 10, 20, true, 0, 0, true);
        EngineOutput.settle(mActivity);
        assertTrue(mActivity.isKeyboardShowing());
        assertTrue(mActivity.shouldAutoHideKeyboardOnSubmit());
        assertEquals(1, mActivity.getCursorPosition());
        mActivity.setKeyboardText("abcd");
        // With the cursor at the end of "abcd", E is appended to give abcde with cursor 5; F would
        // make 6 characters, so no such line may appear.
        mActivity.setCursorPosition(4);
        EngineOutput.settle(mActivity);
        assertEquals(4, mActivity.getCursorPosition());
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F));
        EngineOutput.settle(mActivity);
        assertTrue(EngineOutput.has("NativeApplication.onTextChanged(abcde, 5)"));
        assertFalse("maxLength holds", EngineOutput.has("NativeApplication.onTextChanged(abcdef, 6)"));
        // Enter submits the current text, abcde, and closes the keyboard because auto-hide was
        // turned on.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        EngineOutput.settle(mActivity);
        assertTrue(EngineOutput.has("NativeApplication.onTextSubmit(abcde)"));
        assertFalse("auto-hidden on submit", mActivity.isKeyboardShowing());
    }

    @Test
    public void backMenuAndVolumeKeys() {
        // Reflection reaches the view root's back dispatcher so the callback the activity
        // registered can be invoked like a system back gesture.
        final Object viewRoot = ReflectionHelpers.callInstanceMethod(mActivity.getWindow().getDecorView(), "getViewRootImpl");
        final Object dispatcher = ReflectionHelpers.callInstanceMethod(viewRoot, "getOnBackInvokedDispatcher");
        ((OnBackInvokedCallback) ReflectionHelpers.callInstanceMethod(dispatcher, "getTopCallback")).onBackInvoked();
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        EngineOutput.settle(mActivity);
        // Launch leaves three lines (create and two system events), so indices 3 to 6 hold, in
        // order, back down, back up and the menu key down and up.
        assertEquals(Arrays.asList("NativeApplication.onBackKeyDown()", "NativeApplication.onBackKeyUp()",
                "NativeApplication.onKeyDown(" + KeyboardMapping.KEY_MENU + ")", "NativeApplication.onKeyUp(" + KeyboardMapping.KEY_MENU + ")"),
                EngineOutput.lines().subList(3, 7));
        final AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // At volume 0, volume down leaves the music stream at 0, and volume up must raise it by
        // exactly one step.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void accelerometerReadingsAreTurnedToTheScreenFilteredAndSent() {
        final SensorManager sensors = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The accelerometer is added after setup, so the test cycles pause and resume before
        // initAccelerometer asks for it.
        mController.pause().resume();
        mActivity.initAccelerometer();
        shadowOf(mActivity.getDisplay()).setRotation(Surface.ROTATION_90);
        final SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {10f, 2f, 5f}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        EngineOutput.settle(mActivity);
        // At ROTATION_90 the reading (10, 2, 5) turns to (-2, 10, 5) in screen axes; the expected
        // values equal that times 0.9, giving (-1.8, 9, 4.5).
        assertTrue(EngineOutput.lines().toString(), EngineOutput.has("NativeApplication.onAccelerometer(-1.8, 9, 4.5)"));
        mActivity.releaseAccelerometer();
        // Releasing must unregister the listener, leaving the sensor manager with none.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void webViewResultIsSentAsInvokeCallbackMethod() {
        // The id, the number and the flag are joined by '#', with true written as 1, giving
        // web-7#2#1 as the argument of InvokeCallbackMethod.
        WebViewHelper.onWebViewResult("web-7", 2, true);
        EngineOutput.settle(mActivity);
        assertTrue(EngineOutput.has("NativeApplication.callJNIMethod([3, s, s, s, InvokeCallbackMethod, web-7#2#1])"));
    }

    /**
     * The splash view, immersive mode and short-edge cutout mode are set ahead of super.onCreate,
     * so they are already in place while the base onCreate runs.
     */
    public static class SplashActivity extends EngineActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setSplashView(new SplashView(this));
            setEnableImmersiveMode(true);
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void splashScreenBenchmarkTextAndSafeArea() {
        // The com.king.Benchmark action is what the later benchmarkFinished text check relies on.
        final SplashActivity activity = Robolectric.buildActivity(SplashActivity.class,
                new Intent("com.king.Benchmark")).setup().get();
        final ViewGroup frame = activity.getViewGroup();
        // Before the game view is added, the splash view is the frame's first child.
        assertTrue(frame.getChildAt(0) instanceof SplashView);
        activity.AddGameViewToFrameLayout();
        activity.removeSplashScreen();
        shadowOf(Looper.getMainLooper()).idle();
        // After the game view goes in and the splash is removed, the frame holds only the game
        // view.
        assertEquals(1, frame.getChildCount());
        assertSame(activity.getGameView(), frame.getChildAt(0));
        activity.showSplashScreen();
        shadowOf(Looper.getMainLooper()).idle();
        // Shown again, the splash is placed at index 1, above the game view.
        assertTrue(frame.getChildAt(1) instanceof SplashView);

        activity.onStartupLoadingFinished();
        activity.benchmarkFinished();
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // Each call adds a TextView at the end of the content view, so the last two children hold
        // the two texts in call order.
        assertEquals("startupLoadingFinished", ((TextView) content.getChildAt(content.getChildCount() - 2)).getText().toString());
        assertEquals("benchmarkFinished", ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());

        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        // Advancing the looper clock by 100 ms also runs work that the insets dispatch posted with
        // a delay, before the safeAreaChanged line is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EngineOutput.settle(activity);
        assertTrue(EngineOutput.lines().toString(), EngineOutput.lines().stream().anyMatch(line -> line.startsWith("NativeApplication.safeAreaChanged(")));
    }
}
