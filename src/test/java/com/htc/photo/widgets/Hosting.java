package com.htc.photo.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.htc.home.WidgetHostActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** What the tests share: a started host, and running every looper until all is quiet. */
public final class Hosting {
    private Hosting() {
    }

    public static ActivityController<WidgetHostActivity> startHost() {
        return Robolectric.buildActivity(WidgetHostActivity.class).setup();
    }

    /** Runs the main looper and every worker looper, after moving the clock on by ms, until all are idle. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    public static void idle() {
        idle(0);
    }

    /** Waits until the album iterators' prefetch threads have nothing left to fetch. */
    public static void awaitPrefetch() throws InterruptedException {
        Thread.sleep(50);
        for (int i = 0; i < 500; i++) {
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread.getClass().getName().endsWith("$Prefetcher") && thread.getState() == Thread.State.RUNNABLE;
            }
            if (!busy) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
