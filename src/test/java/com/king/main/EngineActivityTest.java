package com.king.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import com.king.EngineOutput;
import com.king.EngineTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(EngineTestRunner.class)
public class EngineActivityTest {
    private ActivityController<EngineActivity> mController;
    private EngineActivity mActivity;

    @Before
    public void launch() {
        EngineOutput.start();
        mController = Robolectric.buildActivity(EngineActivity.class).setup();
        mActivity = mController.get();
        EngineOutput.settle(mActivity);
    }

    @Test
    public void lifecycleReachesTheEngineAsSystemEvents() {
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
}
