/*
 * Detects stalls on two threads, the activity's UI thread and a GLSurfaceView's render thread, by
 * posting a timestamped task to each and measuring how long it waits before it runs. A daemon loop
 * schedules these tasks, sleeps one second, then finds the runner with the largest lag. Above the
 * configured limit it reports the start or an update of an ANR to native code, and when the lag
 * falls back it reports the stop from the game thread. kill() interrupts while holding the same
 * lock the loop uses around its schedule and check phases.
 */
package com.king.core;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Debug;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class AppNotRespondingDetectorThread extends Thread {
  private static final String TAG = AppNotRespondingDetectorThread.class.getName();
  private static final int SleepTimeBetweenTests = 1000; // ms
  /**
   * Static, so one call to setMaximumResponseLag changes the limit for every detector; atomic so
   * another thread can set it while the loop reads it. Defaults to 10 seconds.
   */
  private static final AtomicInteger mMaximumResponseLag = new AtomicInteger(10 * 1000);
  private static final boolean IGNORE_ANR_DETECTION_ON_DEBUGGER_CONNECTED = true;
  private final List<TaskRunner> mTaskRunners = new ArrayList<>();
  private final Object mKillLock = new Object();
  private final long mNativeHandler;
  private GLSurfaceView mGameView;
  /**
   * Set on the detector thread when an ANR starts and cleared there in onANRReleased.
   * While true, cycles over the limit call onUpdate instead of onStart.
   */
  private boolean mOngoingANR = false;

  public AppNotRespondingDetectorThread(
      long nativeHandler, Activity activity, GLSurfaceView gameView, String name) {
    mNativeHandler = nativeHandler;
    mGameView = gameView;
    setName(name);
    setDaemon(true);

    mTaskRunners.add(new TaskRunner("ui", new ActivityTaskRunner(activity)));
    mTaskRunners.add(new TaskRunner("game", new GLSurfaceViewTaskRunner(gameView)));
  }

  private void onANRReleased() {
    Log.w(TAG, "ANR Released, application is responsive again.");
    // The flag is reset at once, so a stall that starts before the queued onStop runs on the game
    // thread is reported with onStart, and onStop is queued only once.
    mOngoingANR = false;
    new GLSurfaceViewTaskRunner(mGameView)
        .run(
            () -> {
              onStop(mNativeHandler);
            });
  }

  /** Set the maximum tolerated response lag (ms). If response takes longer, it's an ANR. */
  public static void setMaximumResponseLag(int responseLag) {
    mMaximumResponseLag.set(responseLag);
  }

  public void kill() {
    synchronized (mKillLock) {
      interrupt();
    }
  }

  public native void onUpdate(long nativeHandler, long responseLag);

  public native void onStart(long nativeHandler, long responseLag, String threadName);

  public native void onStop(long nativeHandler);

  @Override
  public void run() {
    while (!isInterrupted()) {
      synchronized (mKillLock) {
        for (TaskRunner taskRunner : mTaskRunners) {
          taskRunner.schedule();
        }
      }

      try {
        sleep(SleepTimeBetweenTests);
      } catch (InterruptedException ex) {
        Log.w(TAG, "ANR Detected thread interrupted", ex);
        // sleep clears the interrupt status when it throws, so it is restored before leaving the
        // loop.
        Thread.currentThread().interrupt();
        return;
      }

      // only report an ANR if a monitored thread has not processed events for longer than the timeout
      synchronized (mKillLock) {
        // An interrupt can arrive from kill() during the sleep-free part of a cycle; skipping the
        // check lets the while condition end the loop.
        if (isInterrupted() || mTaskRunners.isEmpty()) {
          continue;
        }

        TaskRunner worstCase = null;
        long maxResponseLag = 0;
        for (TaskRunner taskRunner : mTaskRunners) {
          // Strict comparison from 0 means a runner with zero lag is never picked; if all lags are
          // 0, worstCase stays null.
          if (taskRunner.getExecutionTime() > maxResponseLag) {
            maxResponseLag = taskRunner.getExecutionTime();
            worstCase = taskRunner;
          }
        }

        if (worstCase == null) {
          continue;
        }
        // Example: limit 10000 and a UI probe queued 12000 ms ago still pending gives lag 12000,
        // so the first such cycle calls onStart with the UI thread's name.
        if (maxResponseLag > mMaximumResponseLag.get()) {
          if (Debug.isDebuggerConnected() && IGNORE_ANR_DETECTION_ON_DEBUGGER_CONNECTED) {
            Log.w(TAG, "ANR Detected, but debugger is plugged. Ignoring.");
          } else if (mOngoingANR) {
            onUpdate(mNativeHandler, maxResponseLag);
          } else {
            onStart(mNativeHandler, maxResponseLag, worstCase.getThreadName());
            mOngoingANR = true;
          }
        } else {
          if (mOngoingANR) {
            onANRReleased();
          }
        }
      }
    }
  }

  private interface IRunner {
    void run(Runnable runnable);
  }

  @Keep
  private class TaskRunner {
    private final IRunner mRunner;
    private final String mName;
    private final Task mTask;
    private String mThreadName;

    TaskRunner(String name, IRunner executor) {
      mRunner = executor;
      mName = name;
      mTask = new Task();
      mThreadName = name;
      // Queues a one-off task that stores the executing thread's name. Until it runs,
      // getThreadName returns the label passed in.
      run(() -> mThreadName = Thread.currentThread().getName());
    }

    private void run(Runnable runnable) {
      mRunner.run(runnable);
    }

    public long getExecutionTime() {
      return mTask.getExecutionTime();
    }

    public String getName() {
      return mName;
    }

    public String getThreadName() {
      return mThreadName;
    }

    public void schedule() {
      // A new probe is posted only after the previous one ran. A stalled thread therefore holds at
      // most one pending probe, and its lag keeps growing from that probe's start time.
      if (!mTask.isRunning()) {
        mTask.reset();
        run(mTask);
      }
    }
  }

  @Keep
  private class ActivityTaskRunner implements IRunner {
    private final Activity mActivity;

    ActivityTaskRunner(Activity activity) {
      mActivity = activity;
    }

    @Override
    public void run(Runnable runnable) {
      mActivity.runOnUiThread(runnable);
    }
  }

  @Keep
  private class GLSurfaceViewTaskRunner implements IRunner {
    private final GLSurfaceView mGlSurfaceView;

    GLSurfaceViewTaskRunner(GLSurfaceView surfaceView) {
      mGlSurfaceView = surfaceView;
    }

    @Override
    public void run(Runnable runnable) {
      mGlSurfaceView.queueEvent(runnable);
    }
  }

  @Keep
  private class Task implements Runnable {
    private long mStartTimestamp;
    private long mExecutionDuration;
    private boolean mIsRunning;

    public long getExecutionTime() {
      // A pending probe reports the time since reset; a finished one reports its recorded queue
      // delay. For example, reset at t=1000 and run at t=1300 gives 300.
      return isRunning() ? (System.currentTimeMillis() - mStartTimestamp) : mExecutionDuration;
    }

    public boolean isRunning() {
      return mIsRunning;
    }

    public void reset() {
      mStartTimestamp = System.currentTimeMillis();
      mExecutionDuration = -1;
      mIsRunning = true;
    }

    @Override
    public void run() {
      mExecutionDuration = System.currentTimeMillis() - mStartTimestamp;
      mIsRunning = false;
    }
  }
}
