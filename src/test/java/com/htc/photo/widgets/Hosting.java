package com.htc.photo.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.htc.home.WidgetHostActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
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

    /** The album iterators' prefetch threads that are alive now. */
    public static Set<Thread> prefetchers() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !thread.getClass().getName().endsWith("$Prefetcher"));
        return threads;
    }

    /** Waits until the album iterators' prefetch threads have nothing left to fetch. */
    public static void awaitPrefetch() throws InterruptedException {
        Thread.sleep(50);
        for (int i = 0; i < 500; i++) {
            boolean busy = false;
            for (Thread thread : prefetchers()) {
                busy |= thread.getState() == Thread.State.RUNNABLE;
            }
            if (!busy) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** A finger on area: down at fromY, five moves, up at toY, sent whole before any looper runs. */
    public static void touch(View area, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, fromY, 0));
        for (int i = 1; fromY != toY && i <= 5; i++) {
            area.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 150,
                    fromY + (toY - fromY) * i / 5, 0));
        }
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 150, toY, 0));
    }
}
