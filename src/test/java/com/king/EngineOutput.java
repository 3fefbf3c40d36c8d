package com.king;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.king.core.IEngineActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Records the lines the engine stand-in prints through System.out, from any thread. */
public class EngineOutput {
    private static final List<String> sLines = new ArrayList<>();
    private static PrintStream sOriginal;

    public static synchronized void start() {
        sLines.clear();
        if (sOriginal == null) {
            sOriginal = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

                @Override
                public void write(int b) {
                    sOriginal.write(b);
                    if (b == '\n') {
                        synchronized (EngineOutput.class) {
                            sLines.add(mLine.toString());
                        }
                        mLine.reset();
                    } else {
                        mLine.write(b);
                    }
                }
            }, true));
        }
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(sLines);
    }

    public static boolean has(String line) {
        return lines().contains(line);
    }

    /** Runs what the main looper holds, then waits until the game thread has run what it holds. */
    public static void settle(IEngineActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnGameThread(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits up to five seconds for the line, running the main looper meanwhile: the engine's
     * threads and the SDKs report asynchronously, some through the main thread.
     */
    public static void await(String line) {
        final long end = System.currentTimeMillis() + 5000;
        while (!has(line)) {
            if (System.currentTimeMillis() > end) {
                fail("engine never got " + line + " in " + lines());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
