/*
 * Hosts a native game inside an Android activity and connects it to the platform. onCreate builds
 * the NativeApplication and GameView, then routes lifecycle changes, keys, back gestures,
 * accelerometer readings, memory warnings, console-command broadcasts and web-view callbacks to
 * native code by queuing runnables through runOnGameThread. Calls coming the other way (keyboard,
 * splash screen, window flags, frame rate) reach the UI through runOnUiThread. It also sets up the
 * window: fullscreen, keep-screen-on and optional immersive mode. When immersive mode is on and
 * the window lays out into cutouts, SafeAreaCalculator turns cutout insets into a rectangle that
 * is reported to native code. setSplashView and setEnableImmersiveMode only take effect if called
 * before onCreate, because onCreate reads them.
 */
package com.king.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.Keep;

import com.king.core.AndroidCallstackUtils;
import com.king.core.GameLib;
import com.king.core.GameView;
import com.king.core.IEngineActivity;
import com.king.core.InputMapProvider;
import com.king.core.KeyboardManager;
import com.king.core.KeyboardMapping;
import com.king.core.NativeApplication;
import com.king.core.OrientationManager;
import com.king.core.PlatformSetup;
import com.king.core.RotationCompensatedListener;
import com.king.core.SplashView;
import com.king.core.UncaughtExceptionWriter;
import com.king.core.activityhelper.ActivityHelper;
import com.king.core.openurlsystem.OpenUrlSystem;
import com.king.logging.Logging;
import com.king.web.WebViewHelper;
import com.king.web.WebViewListener;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public class EngineActivity extends Activity implements SensorEventListener, IEngineActivity {

    private static final String TAG = EngineActivity.class.getSimpleName();

    private FrameLayout mFrameLayout;
    private GameView mGameView;

    private KeyboardManager mKeyboardManager;

    private Sensor mAccelerometer;
    /**
     * Low-pass filtered x, y and z from earlier sensor events. It starts at zero, so the first
     * filtered value is 0.9 times the first reading.
     */
    private float[] mAcceleration = new float[3];
    private SensorManager mSensorManager;
    /**
     * Set by initAccelerometer and cleared by releaseAccelerometer. It decides whether pause and
     * resume unregister and register the sensor listener, so the sensor runs only while the game
     * has asked for it and the activity is resumed.
     */
    private boolean mAccelerometerActive = false;
    /**
     * This listener, not the activity, is the one registered with SensorManager in
     * resumeAccelerometer and unregistered in pauseAccelerometer.
     */
    private SensorEventListener mRotationCompensator;

    private OrientationManager mOrientationManager;

    NativeApplication mNativeApplication;
    /**
     * Static, and reassigned on every onCreate, so each new activity instance replaces the
     * previous object.
     */
    private static OpenUrlSystem mOpenUrlSystem;
    private static UncaughtExceptionWriter mUncaughtExceptionWriter;

    private SplashView mSplashView;
    private boolean mEnableImmersiveMode = false;

    /**
     * Starts true, so setCursorPosition is ignored until the first onResume has finished. It is
     * atomic because setCursorPosition reads it on the caller's thread, while the lifecycle writes
     * it on the UI thread.
     */
    private final AtomicBoolean mActivityIsPaused = new AtomicBoolean(true);

    private InputMapProvider mInputMapProvider = null;

    private final BroadcastReceiver mCommandBroadcastReceiver = new CommandBroadcastReceiver();
    // Only apps signed like this one hold it (see the manifest), so no other app sends engine commands.
    private static final String CONSOLE_COMMAND_PERMISSION = "com.king.main.permission.CONSOLE_COMMAND";
    private View mDecorView;
    /**
     * Target frame rate passed to Surface.setFrameRate. It defaults to 60 and is replaced by
     * setTargetFps.
     */
    private float mGameFPS = 60.0f;

    Timer timer = new Timer();

    /**
     * Registered in registerConsoleCommandRunner for the console command action. It checks the
     * intent and forwards the "command" string extra to native code.
     */
    class CommandBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String command;

            // The assignment inside the condition means command is only read once the action has
            // matched. A null action, any other action, or a missing extra is logged and dropped.
            if (action == null || !action.equals("com.king.console.Command") || ((command = intent.getStringExtra("command")) == null)) {
                Logging.logError(TAG, "Invalid console command intent: " + intent);
                return;
            }

            // Queued on the game thread, so native onCommand runs in order with the other events
            // queued there.
            runOnGameThread(() -> mNativeApplication.onCommand(command));
        }
    }

    /**
     * Turns a DisplayCutout's four insets into a pixel rectangle. On API 34 and up the cutout
     * values are used as they are. Below that, the insets are scaled by a compensation factor
     * taken from the first source that applies: display modes, then the smallest size range, then
     * status bar height. If the scaled top inset would exceed 6% of the natural screen height, the
     * factor is reduced so the top is exactly 6%.
     */
    @Keep
    private class SafeAreaCalculator {
        private final String TAG = SafeAreaCalculator.class.getSimpleName();
        /**
         * Upper limit for the top inset as a fraction of the natural-orientation screen height,
         * used only below API 34.
         */
        private final float RATIONALE_SAFE_AREA_VERTICAL_PORTION = 0.06f;

        private final Display mDisplay;
        private final DisplayCutout mCutout;

        SafeAreaCalculator(
                final DisplayCutout cutout,
                final Display display
        ) {
            this.mCutout = cutout;
            this.mDisplay = display;
        }

        /**
         * From API 34 the cutout insets are taken without scaling, so the compensation factor
         * stays 1.
         */
        private boolean canWeRelyOnDisplayCutouts() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        }

        /**
         * DisplayCutout.getSafeInset*() are always provided relative to the absolute topmost of the display,
         * not relative to the current orientation. So the accessor is picked based on the absolute top of
         * the device display, NOT the dynamic top of the application display.
         *
         * @return the side by side inset to be applied to calculate the true top safe insets rectangle.
         */
        @SuppressLint("NewApi")
        private int getAbsoluteTopInset() {
            // Stays 0 when there is no display or the rotation is not one of the four Surface
            // constants.
            int absoluteTopInset = 0;

            if (mDisplay != null) {
                final int displayRotation = mDisplay.getRotation();

                if (displayRotation == Surface.ROTATION_0) {
                    absoluteTopInset = mCutout.getSafeInsetTop();

                } else if (displayRotation == Surface.ROTATION_90) {
                    absoluteTopInset = mCutout.getSafeInsetLeft();

                } else if (displayRotation == Surface.ROTATION_180) {
                    absoluteTopInset = mCutout.getSafeInsetBottom();

                } else if (displayRotation == Surface.ROTATION_270) {
                    absoluteTopInset = mCutout.getSafeInsetRight();
                }
            }

            return absoluteTopInset;
        }

        private boolean isRotated() {
            // True for 90 and 270 degrees, where the current width and height are swapped relative
            // to the display's natural orientation.
            return (mDisplay.getRotation() == Surface.ROTATION_90 || mDisplay.getRotation() == Surface.ROTATION_270);
        }

        @SuppressWarnings("LocalVariableHidesMemberVariable")
        public Rect getSafeArea() {
            final Rect rect = new Rect();

            String method = "NONE";
            float compensation = 1.0f;

            // With no cutout the rectangle stays all zeros and the log reports NONE.
            if (mCutout != null) {
                final int absoluteTopInset = getAbsoluteTopInset();
                final boolean canWeRelyOnDisplayCutouts = canWeRelyOnDisplayCutouts();

                if (canWeRelyOnDisplayCutouts) {
                    method = "NATIVE";

                } else if (canWeTrustDisplayModes()) {
                    method = "DISPLAY MODE";
                    compensation = calculateNotchCompensationFromDisplayMode();

                } else if (canWeTrustSmallestSize()) {
                    method = "SMALLEST SIZE";
                    compensation = calculateNotchCompensationFromSmallestSize();

                } else if (absoluteTopInset > 0 && canWeTrustStatusBarHeight()) {
                    method = "STATUS BAR";
                    compensation = calculateNotchCompensationFromStatusBarHeight(absoluteTopInset);
                }

                // The 6% cap is applied only below API 34 and only when there is a top inset. It
                // replaces whatever factor the earlier branches chose, including the default 1.
                if (!canWeRelyOnDisplayCutouts && absoluteTopInset > 0) {
                    if (!isSafeInsetTopRationale(absoluteTopInset * compensation)) {
                        method += " (CONSTRAINED)";
                        compensation = getRationaleSafeInsetTop() / (float)absoluteTopInset;
                    }
                }

                // Math.ceil rounds fractional pixels up, so a 33 px inset at 1.5 becomes 50 rather
                // than 49.
                rect.left = (int) (Math.ceil(mCutout.getSafeInsetLeft() * compensation));
                rect.right = (int) (Math.ceil(mCutout.getSafeInsetRight() * compensation));
                rect.top = (int) (Math.ceil(mCutout.getSafeInsetTop() * compensation));
                rect.bottom = (int) (Math.ceil(mCutout.getSafeInsetBottom() * compensation));
            }

            Logging.logInfo(TAG, "Calculated Safe Area (" + method + "), " +
                                "left: " + rect.left + ", " +
                                "right: " + rect.right + ", " +
                                "top: " + rect.top + ", " +
                                "bottom: " + rect.bottom);
            return rect;
        }

        @SuppressLint("NewApi")
        private Point getAbsoluteAppResolution() {
            final Point sizePoint = new Point();
            mDisplay.getRealSize(sizePoint);

            if (isRotated()) {
                int swap = sizePoint.x;
                sizePoint.x = sizePoint.y;
                sizePoint.y = swap;
            }

            return sizePoint;
        }

        /**
         * @return true if the cutout size is at most 6% of the screen height.
         */
        private boolean isSafeInsetTopRationale(final float absoluteTopInset) {
            // The scaled top inset is divided by the natural height. An inset of 150 on a 2400 px
            // height gives 0.0625, which fails the test.
            return absoluteTopInset / getAbsoluteAppResolution().y <= RATIONALE_SAFE_AREA_VERTICAL_PORTION;
        }

        /**
         * Calculates the rationale safe area top portion (6% of the screen height).
         */
        @SuppressWarnings("NumericCastThatLosesPrecision")
        private int getRationaleSafeInsetTop() {
            return (int)Math.round(getAbsoluteAppResolution().y * RATIONALE_SAFE_AREA_VERTICAL_PORTION);
        }

        /**
         * @param usedWidth the width the application is currently using in px.
         * @return the extent of the notch versus the covered area.
         */
        private float calculateRatioFromWidth(final int usedWidth) {
            // Ratio of the real natural width to the width actually used. For example, 1440 real
            // over 1080 used gives about 1.333. Both the display-mode path and the smallest-size
            // path use it.
            return getAbsoluteAppResolution().x / (float)usedWidth;
        }

        /**
         * @return true if the display is portrait, which is when the status bar will not be occluded by notches or offset by cutouts in general.
         */
        private boolean canWeTrustStatusBarHeight() {
            // The status-bar comparison is used only in natural (unrotated) orientation.
            return !isRotated();
        }

        /**
         * @return the compensation needed to apply to the cut out sizes, derived from the ratio between the status bar height
         *      and the reported top inset.
         */
        @SuppressLint("DiscouragedApi") private float calculateNotchCompensationFromStatusBarHeight(final int absoluteTopInset) {
            float compensation = 1.0f;

            // Looks up the framework status_bar_height dimension by name. If it is not found, the
            // lookup returns 0 and the factor stays 1.
            final int statusBarHeightID = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightID > 0) {
                final int statusBarHeightInPx = (int)Math.ceil(getResources().getDimension(statusBarHeightID));
                // For example, a 96 px status bar over an 80 px top inset gives 1.2.
                compensation = statusBarHeightInPx / (float)absoluteTopInset;
            }

            return compensation;
        }

        /**
         * Comparing the current display mode to the supported ones indicates whether the current mode differs from
         * the first supported one; if only one mode is provided, the comparison is useless.
         *
         * @return true if a notch compensation can be derived from DisplayModes, false otherwise.
         */
        private boolean canWeTrustDisplayModes() {
            final Display.Mode[] displayModes = mDisplay.getSupportedModes();
            final Display.Mode currentMode = mDisplay.getMode();

            // True only when more than one mode is listed and the current mode is not the first
            // one listed.
            if (displayModes.length > 1 && currentMode.getModeId() != displayModes[0].getModeId()) {
                return true;
            }

            return false;
        }

        /**
         * Only used when canWeTrustDisplayModes() holds.
         *
         * @return the compensation needed to factor in.
         */
        @SuppressWarnings("NumericCastThatLosesPrecision")
        @SuppressLint("NewApi")
        private float calculateNotchCompensationFromDisplayMode() {
            Display.Mode currentMode = mDisplay.getMode();
            // The current mode's physical width is used as the used width in the ratio.
            return calculateRatioFromWidth(currentMode.getPhysicalWidth());
        }

        /**
         * @return true if the real resolution doesn't match the smallest width of the current size range.
         */
        private boolean canWeTrustSmallestSize() {
            boolean trust = false;

            final Point smallestDisplay = new Point();
            final Point biggestDisplay = new Point();
            final Point resolution = getAbsoluteAppResolution();

            mDisplay.getCurrentSizeRange(smallestDisplay, biggestDisplay);

            // Trusted only when the natural real width differs from the smallest width the app can
            // currently get. Equal values give a ratio of 1 and carry no information.
            if (resolution.x != smallestDisplay.x) {
                trust = true;
            }

            return trust;
        }

        /**
         * @return the impactful pixels per side.
         */
        @SuppressLint("NewApi")
        private float calculateNotchCompensationFromSmallestSize() {
            final Point smallestDisplay = new Point();
            final Point biggestDisplay = new Point();

            mDisplay.getCurrentSizeRange(smallestDisplay, biggestDisplay);
            // Compensation is the real natural width over the smallest current width.
            return calculateRatioFromWidth(smallestDisplay.x);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses swapchain format 0 and default GameView options. Subclasses can call the other
        // overloads instead.
        onCreate(savedInstanceState, 0);
    }

    protected void onCreate(Bundle savedInstanceState, long swapchainFormat) {
        onCreate(savedInstanceState, swapchainFormat, new GameView.InitializationOptions());
    }

    /**
     * Setup order matters. ActivityHelper and GameLib get the activity before super.onCreate.
     * NativeApplication exists before OrientationManager and GameView take it. Native create runs
     * after the GameView exists. The console receiver is registered only once there is a native
     * application to run its commands.
     */
    protected void onCreate(
            Bundle savedInstanceState,
            long swapchainFormat,
            GameView.InitializationOptions initializationOptions
    ) {
        // Runs first, before any other setup in this method.
        fixNoClassDefFoundErrorAsyncTask();

        mUncaughtExceptionWriter = new UncaughtExceptionWriter(getApplicationContext());

        // init must come before the forwarded onCreate; onDestroy later calls onDestroy then
        // deinit in the same mirrored way.
        ActivityHelper.getInstance().init(this);
        ActivityHelper.getInstance().onCreate(savedInstanceState);

        GameLib.setGameActivity(this);
        super.onCreate(savedInstanceState);

        mNativeApplication = new NativeApplication();
        mOrientationManager = new OrientationManager(this, mNativeApplication);

        mGameView = new GameView(this, initializationOptions);
        mNativeApplication.create(swapchainFormat, AndroidCallstackUtils.getPackageVersionName(getApplicationContext()), getAssets());
        registerConsoleCommandRunner();

        // Web-view results reach native code through callJNIMethod on the game thread. Identifier,
        // result and cancel flag are joined with '#': identifier "abc", result 0 and cancelled
        // true give "abc#0#1". The fixed leading entries of the argument array are passed as they
        // stand.
        WebViewHelper.setWebViewListener(new WebViewListener() {
            @Override
            protected void InvokeCallbackMethod(final String identifier, final int result, final boolean cancelled) {
                runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        final String errorCode = String.valueOf(result);
                        final String callbackName = "InvokeCallbackMethod";
                        String isCancelled = "0";
                        if (cancelled) {
                            isCancelled = "1";
                        }
                        String paramDict = identifier + "#" + errorCode + "#" + isCancelled;

                        String[] arguments = {"3", "s", "s", "s", callbackName, paramDict};
                        mNativeApplication.callJNIMethod(arguments);
                    }
                });
            }
        });

        // The game view takes focus so key events and text input are delivered to it.
        mGameView.setFocusable(true);
        mGameView.setFocusableInTouchMode(true);
        mGameView.requestFocus();

        // If a subclass set a splash view before onCreate, the content is a FrameLayout holding
        // only the splash, and the game view is attached later by AddGameViewToFrameLayout.
        // Otherwise the game view is the content and mFrameLayout stays null.
        if (mSplashView != null) {
            mFrameLayout = new FrameLayout(this);
            mFrameLayout.addView(mSplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(mFrameLayout);
        } else {
            setContentView(mGameView);
        }


        // Created after setContentView, so the overridden setContentView skips adding the native
        // text box during onCreate. Only later content changes add it.
        mKeyboardManager = new KeyboardManager(this);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        final Window window = getWindow();
        if (window != null) {
            // The two flags are separate bits, so + gives the same value as |.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mDecorView = window.getDecorView();
            setImmersiveModeIfEnabled();
        } else {
            Logging.logError(TAG, "Window is null, could not set immersive mode.");
        }

        // Cutout handling needs API 28, where DisplayCutout was added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            handleOnApplyWindowInsets();
        }

        // Create new DefaultRotation aware rotation listener
        final Display display = getWindow().getWindowManager().getDefaultDisplay();
        if (display != null) {
            mRotationCompensator = new RotationCompensatedListener(this, display);
        } else {
            Logging.logError(TAG, "default display is null, could not create the Rotation Compensated Listener.");
        }

        mOpenUrlSystem = new OpenUrlSystem();

        // Register an OnBackInvokedCallback to be called when a back navigation is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        runOnGameThread(() -> mNativeApplication.onBackKeyDown());
                        runOnGameThread(() -> mNativeApplication.onBackKeyUp());
                    }
            );
        }
    }

    /**
     * The receiver is exported so broadcasts from other processes can reach it, subject to the
     * permission. The overload that takes flags is used from API 26.
     */
    private void registerConsoleCommandRunner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mCommandBroadcastReceiver, new IntentFilter("com.king.console.Command"), CONSOLE_COMMAND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mCommandBroadcastReceiver, new IntentFilter("com.king.console.Command"), CONSOLE_COMMAND_PERMISSION, null);
        }
    }

    /**
     * The receiver is unregistered first so that no new command is queued for a native application
     * about to be destroyed. Shutdown flags are set before helper teardown and native destroy.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mCommandBroadcastReceiver);
        mNativeApplication.setAppShuttingDownFlag();
        UncaughtExceptionWriter.setAppShuttingDownFlag();
        ActivityHelper.getInstance().onDestroy();
        ActivityHelper.getInstance().deinit();

        mNativeApplication.destroy();
        mNativeApplication = null;

        if (mInputMapProvider != null) {
            mInputMapProvider.clear();
            mInputMapProvider = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityHelper.getInstance().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.getInstance().onStop();
    }

    /**
     * Native code gets WILL_RESIGN_ACTIVE before anything is paused. The try block lets a failing
     * step be logged while DID_ENTER_BACKGROUND is still queued afterwards.
     */
    @Override
    protected void onPause() {
        Logging.logInfo(TAG, "onPause() entered");

        queueSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_WILL_RESIGN_ACTIVE);
        mActivityIsPaused.set(true);

        try {
            super.onPause();

            ActivityHelper.getInstance().onPause();
            hideKeyboard();

            pauseAccelerometer();

            mGameView.onPause();
        } catch (final Exception exception) {
            Logging.logWarning(TAG, "GameActivity.OnPause(): " + exception);
        }

        queueSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_DID_ENTER_BACKGROUND);
        Logging.logInfo(TAG, "onPause() done");
    }

    /**
     * The finally block clears the paused flag even if a step throws, and DID_BECOME_ACTIVE is
     * queued after it. Fullscreen and immersive mode are reapplied because the system may have
     * shown the bars while the activity was away.
     */
    @Override
    protected void onResume() {
        Logging.logInfo(TAG, "GameActivity.onResume() entered");

        queueSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_WILL_ENTER_FOREGROUND);

        try {
            super.onResume();

            ActivityHelper.getInstance().onResume();

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setImmersiveModeIfEnabled();

            resumeAccelerometer();

            mGameView.onResume();
        } catch (final Exception exception) {
            Logging.logWarning(TAG, "GameActivity.onResume(): " + exception);
        } finally {
            mActivityIsPaused.set(false);
        }

        queueSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_DID_BECOME_ACTIVE);
        Logging.logInfo(TAG, "GameActivity.onResume() done");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ActivityHelper.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * On regaining focus, immersive mode and the frame-rate hint are applied again. Losing focus
     * does nothing here.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        Logging.logInfo(TAG, "onWindowFocusChanged(" + focused + ")");

        super.onWindowFocusChanged(focused);

        if (focused) {
            setImmersiveModeIfEnabled();
            setScreenRefreshRateToGameFPS();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    /**
     * Surface.setFrameRate exists from API 30 and is called only while the game view's surface is
     * valid.
     */
    private void setScreenRefreshRateToGameFPS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Surface surface = mGameView.getHolder().getSurface();
            if (surface.isValid()) {
                surface.setFrameRate(mGameFPS, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Once the soft keyboard is hidden, the system bars are hidden again.
        if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
            setImmersiveModeIfEnabled();
        }
    }

    @Override
    @SuppressWarnings("OverlyComplexMethod")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            runOnGameThread(() -> mNativeApplication.onKeyDown(KeyboardMapping.getFictionKeyCode(keyCode)));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(audio.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, 0), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (isKeyboardShowing()) {
            return mGameView.getInputConnection().sendKeyEvent(event);
        } else if (KeyboardMapping.hasMapping(keyCode)) {
            runOnGameThread(() -> mNativeApplication.onKeyDown(KeyboardMapping.getFictionKeyCode(keyCode)));
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * There is no volume branch here, so volume key-ups fall through to the keyboard, mapping and
     * default checks.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            runOnGameThread(() -> mNativeApplication.onKeyUp(KeyboardMapping.getFictionKeyCode(keyCode)));
            return true;
        } else if (isKeyboardShowing()) {
            return mGameView.getInputConnection().sendKeyEvent(event);
        } else if (KeyboardMapping.hasMapping(keyCode)) {
            runOnGameThread(() -> mNativeApplication.onKeyUp(KeyboardMapping.getFictionKeyCode(keyCode)));
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onTrimMemory(int iLevel) {
        super.onTrimMemory(iLevel);
        // UI_HIDDEN only means the UI went into the background, so no memory warning is logged or
        // sent.
        if (iLevel == TRIM_MEMORY_UI_HIDDEN) {
            return;
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        Log.i(TAG, "onTrimMemory() called with level: " + getTrimMemoryLevelString(iLevel));
        // Byte counts are integer-divided twice by 1024 to get MB, for example 3221225472 becomes
        // 3072.
        Log.i(TAG, "Total memory: " + mi.totalMem / 1024 / 1024 + "mb, Available: " + mi.availMem / 1024 / 1024 + "mb, Low memory threshold: " + mi.threshold / 1024 / 1024 + "mb");

        queueSystemEvent(NativeApplication.ESystemEvent.SYSTEM_EVENT_DID_RECEIVE_MEMORY_WARNING);
    }

    /**
     * Any level not listed is shown with its number.
     */
    private static String getTrimMemoryLevelString(final int level) {
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                return "TRIM_MEMORY_COMPLETE";

            case TRIM_MEMORY_MODERATE:
                return "TRIM_MEMORY_MODERATE";

            case TRIM_MEMORY_BACKGROUND:
                return "TRIM_MEMORY_BACKGROUND";

            case TRIM_MEMORY_UI_HIDDEN:
                return "TRIM_MEMORY_UI_HIDDEN";

            case TRIM_MEMORY_RUNNING_CRITICAL:
                return "TRIM_MEMORY_RUNNING_CRITICAL";

            case TRIM_MEMORY_RUNNING_LOW:
                return "TRIM_MEMORY_RUNNING_LOW";

            case TRIM_MEMORY_RUNNING_MODERATE:
                return "TRIM_MEMORY_RUNNING_MODERATE";

            default:
                return "UNKNOWN(ID=" + level + ")";
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Each axis keeps 0.9 of the new reading and 0.1 of the previous filtered value. A steady
        // 9.8 starting from 0 gives 8.82, then 9.702.
        final float alpha = 0.9f;

        // The values are copied into final locals so the queued lambda sends this event's numbers.
        // The shared array is overwritten by later events.
        final float x = mAcceleration[0] = alpha * event.values[0] + (1 - alpha) * mAcceleration[0];
        final float y = mAcceleration[1] = alpha * event.values[1] + (1 - alpha) * mAcceleration[1];
        final float z = mAcceleration[2] = alpha * event.values[2] + (1 - alpha) * mAcceleration[2];

        runOnGameThread(() -> mNativeApplication.onAccelerometer(x, y, z));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Required by the SensorEventListener interface.
    }

    private void resumeAccelerometer() {
        if (mAccelerometerActive) {
            mSensorManager.registerListener(mRotationCompensator, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    private void pauseAccelerometer() {
        if (mAccelerometerActive) {
            mSensorManager.unregisterListener(mRotationCompensator);
        }
    }

    @Override
    public void initAccelerometer() {
        mAccelerometerActive = true;
        resumeAccelerometer();
    }

    @Override
    public void releaseAccelerometer() {
        // Pausing happens before the flag is cleared, because pauseAccelerometer does nothing once
        // the flag is false.
        pauseAccelerometer();
        mAccelerometerActive = false;
    }

    /**
     * Window flags are changed on the UI thread, so callers on other threads can use this method.
     */
    public void setKeepScreenOn(final boolean keepScreenOn) {
        runOnUiThread(() -> {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public boolean isRunningOnExternalDisplay() {
        final Display currentDisplay;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            currentDisplay = getDisplay();
        } else {
            currentDisplay = getWindowManager().getDefaultDisplay();
        }

        return ((currentDisplay != null) && (currentDisplay.getDisplayId() != Display.DEFAULT_DISPLAY));
    }

    @Override
    public void showKeyboard(final String text, final int maxLength, final int cursorPosition, final int x, final int y, final boolean addDoneAction, final long x1, final int maxVisibleLength, final boolean autoHideKeyboardOnSubmit) {
        mKeyboardManager.show(text, maxLength, cursorPosition, x, y, addDoneAction, x1, maxVisibleLength, autoHideKeyboardOnSubmit);
    }

    @Override
    public void showKeyboard() {
        mKeyboardManager.forceShowKeyboard();
    }

    @Override
    public void hideKeyboard() {
        mKeyboardManager.hide();
    }

    @Override
    public boolean isKeyboardShowing() {
        return mGameView.isKeyboardShowing();
    }

    @Override
    public boolean shouldAutoHideKeyboardOnSubmit() {
        return mKeyboardManager.shouldHideOnSubmit();
    }

    @Override
    public void setKeyboardText(final String text) {
        mKeyboardManager.setText(text);
    }

    /**
     * After every content change the native text box is added back to the new content, once
     * KeyboardManager exists.
     */
    @Override
    public void setContentView(final View view) {
        super.setContentView(view);

        if (mKeyboardManager != null) {
            mKeyboardManager.addNativeTextBoxToContentView();
        }
    }

    @Override
    public void setCursorPosition(int cursorPos) {
        // The paused check runs on the caller's thread. The UI runnable then applies the position
        // only if the soft keyboard is still showing.
        if (mActivityIsPaused.get()) {
            // Skip while the activity is paused.
            return;
        }

        runOnUiThread(() -> {
            if (mGameView.isKeyboardShowing()) {
                mGameView.setCursorPosition(cursorPos);
            }
        });
    }

    @Override
    public int getCursorPosition() {
        // Reads the game view's cached value directly, without switching to the UI thread.
        return mGameView.getCachedCursorPosition();
    }

    /**
     * The stored rate is also applied again whenever the window regains focus.
     */
    public void setTargetFps(int fps) {
        mGameView.setTargetFps(fps);
        mGameFPS = fps;
        setScreenRefreshRateToGameFPS();
    }

    /**
     * onCreate reads this flag, both for immersive mode and to decide whether to install the
     * insets listener. Calls made later only affect later setImmersiveModeIfEnabled calls.
     */
    protected void setEnableImmersiveMode(final boolean enable) {
        mEnableImmersiveMode = enable;
    }

    @Override
    public void setImmersiveModeIfEnabled() {
        if (mEnableImmersiveMode) {
            setImmersiveMode();
        }
    }

    /**
     * Thread-policy violations are only logged. VM-policy violations are logged and then end the
     * process.
     */
    protected void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyDeath()
                .build());
    }

    /**
     * One manufacturer and model pair returns without touching the bars. API 30 to 34 first stop
     * the decor fitting system windows. API 30 and up hide both bars through
     * WindowInsetsController, and a swipe shows them briefly. Older versions add the legacy
     * immersive-sticky flags to the current visibility.
     */
    @SuppressWarnings("deprecation")
    private void setImmersiveMode() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        boolean lockToPortrait = false;

        if (manufacturer.equals("Sony") && model.equals("C6903")) {
            lockToPortrait = true;
        }

        if (lockToPortrait) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                final Window window = getWindow();
                if (window == null) {
                    Logging.logInfo(TAG, "Window is null! Immersive Mode not applied");
                    return;
                }
                window.setDecorFitsSystemWindows(false);
            }

            if (mDecorView == null) {
                Logging.logInfo(TAG, "DecorView is null! Immersive Mode not applied");
                return;
            }

            final WindowInsetsController controller = mDecorView.getWindowInsetsController();

            if (controller == null) {
                Logging.logInfo(TAG, "WindowInsetsController is null! Immersive Mode not applied");
                return;
            }

            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.statusBars());
            controller.hide(WindowInsets.Type.navigationBars());

        } else { //for SDK < 30
            if (mDecorView != null) {
                int flags = mDecorView.getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                mDecorView.setSystemUiVisibility(flags);
            } else {
                Logging.logInfo(TAG, "DecorView is null! Immersive Mode not applied");
            }
        }
    }

    @Override
    public void setPlatformSetup(PlatformSetup platformSetup) {
        // The game view is initialized with the native application and the platform setup.
        mGameView.initialize(mNativeApplication, platformSetup);
    }

    @Override
    public void runOnGameThread(final Runnable runnable) {
        // Every call into native code in this class goes through here, so calls run in the order
        // they were queued.
        mGameView.queueEvent(runnable);
    }

    protected void setSplashView(final SplashView splashView) {
        mSplashView = splashView;
    }

    @Override
    public GameView getGameView() {
        return mGameView;
    }

    @Override
    public NativeApplication getNativeApplication() {
        return mNativeApplication;
    }

    // Loads AsyncTask early; any failure is ignored.
    private void fixNoClassDefFoundErrorAsyncTask() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    private void queueSystemEvent(NativeApplication.ESystemEvent systemEvent) {
        // The enum's ordinal is sent, so reordering ESystemEvent changes the numbers native code
        // receives.
        runOnGameThread(() -> mNativeApplication.onSystemEvent(systemEvent.ordinal()));
    }

    @Override
    public OrientationManager GetOrientationManager() {
        return mOrientationManager;
    }

    /**
     * The base class returns 0; being public and non-final, subclasses may override it.
     */
    public float getDisplayResolutionScale() {
        return 0;
    }

    protected Drawable getExternalDisplayBackground() {
        return null;
    }

    public int getRotation() {
        return 0;
    }

    /**
     * The listener is installed only when immersive mode is enabled and the window lays out into
     * short-edge cutouts, or, on API 30 and up, also with the always mode. On each insets pass it
     * builds a calculator from the current cutout and display, computes the rectangle and returns
     * the decor view's own handling so the insets still apply.
     */
    private void handleOnApplyWindowInsets() {
        boolean enableSafeAreaQuery = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                enableSafeAreaQuery = mEnableImmersiveMode;
            }
        } else {
            if (getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    || getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS) {
                enableSafeAreaQuery = mEnableImmersiveMode;
            }
        }

        if (enableSafeAreaQuery) {
            mDecorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, final WindowInsets insets) {
                    final DisplayCutout cutout;

                    // Below API 30 the cutout comes from the insets passed in. From 30 it comes
                    // from the decor view's root window insets.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        cutout = insets.getDisplayCutout();

                    } else {
                        WindowInsets rootWindowInsets = getWindow().getDecorView().getRootWindowInsets();
                        cutout = rootWindowInsets.getDisplayCutout();
                    }

                    final SafeAreaCalculator calculator = new SafeAreaCalculator(cutout, getDisplay());
                    final Rect sa = calculator.getSafeArea();

                    // The rectangle is captured now and sent 60 ms later, switching from the UI
                    // thread to the game thread.
                    mDecorView.postDelayed(() -> runOnGameThread(() -> mNativeApplication.safeAreaChanged(sa.left, sa.right, sa.top, sa.bottom)), 60);

                    return mDecorView.onApplyWindowInsets(insets);
                }
            });
        }
    }

    /**
     * Recreates the activity that ActivityHelper currently holds, on the UI thread.
     */
    public void recreateApplication() {
        runOnUiThread(() ->
            ActivityHelper.getInstance().getActivity().recreate()
        );
    }

    /**
     * Only created when a subclass asks. onDestroy clears and drops it.
     */
    protected void initializeInputMapProvider() {
        mInputMapProvider = new InputMapProvider(this, mNativeApplication);
    }

    @SuppressLint("SetTextI18n")
    protected void onStartupLoadingFinished() {
        runOnUiThread(() -> {
            reportFullyDrawn();
            if ("com.king.Benchmark".equals(getIntent().getAction())) {
                final TextView textView = new TextView(this);
                textView.setText("startupLoadingFinished");

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                addContentView(textView, layoutParams);
            }
        });
    }

    /**
     * Adds a second marker view the same way when the benchmark intent action is set.
     */
    @SuppressLint("SetTextI18n")
    protected void benchmarkFinished() {
        runOnUiThread(() -> {
            if ("com.king.Benchmark".equals(getIntent().getAction())) {
                final TextView textView = new TextView(this);
                textView.setText("benchmarkFinished");

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                addContentView(textView, layoutParams);
            }
        });
    }

    /**
     * Returns an empty array instead of null when the intent has no such extra.
     */
    String[] getIntentStringArrayExtra(String key) {
        String[] stringArray = getIntent().getStringArrayExtra(key);
        if (stringArray != null) {
            return stringArray;
        }
        else {
            return new String[]{};
        }
    }

    /**
     * Does nothing if there is no splash. The parent check on the UI thread makes repeated calls
     * harmless.
     */
    public void removeSplashScreen() {
        if (mSplashView == null) {
            return;
        }
        runOnUiThread(() -> {
            if(mSplashView.getParent() == mFrameLayout) {
                mFrameLayout.removeView(mSplashView);
                Log.i(TAG, "Splash screen removed");
            }
        });
    }

    public void showSplashScreen() {
        if (mSplashView == null) {
            return;
        }
        runOnUiThread(() -> {
            // The splash is added back at the end of the child list, so it draws above the game
            // view, which is inserted at index 0.
            if(mSplashView.getParent() != mFrameLayout) {
                mFrameLayout.addView(mSplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                Log.i(TAG, "Splash screen shown");
            }
        });
    }

    public ViewGroup getViewGroup() {
        return mFrameLayout;
    }

    @Override
    public void AddGameViewToFrameLayout() {
        // The parent check runs on the caller's thread. The view is inserted at index 0 so any
        // splash stays on top.
        if (mGameView.getParent() == null) {
            runOnUiThread(() -> mFrameLayout.addView(mGameView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)));
        }
    }
}
