/*
 * Stand-in for the home-screen host's plug-in API: the base of a widget, holding what the host
 * hands it (the host activity, the plug-in's Context, the widget's store and cell) and its two
 * handlers, one on a worker thread and one on the main thread.
 */
package com.htc.home;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class AbstractWidgetView implements WidgetViewInterface {
    protected WidgetHostActivity mHostActivity;
    protected Context mResContext;
    protected WidgetStore mHost;
    protected View mHostView;
    protected int mWidgetId;
    protected Handler mHandler;
    protected Handler mUiHandler;

    private HandlerThread mOwnThread;
    private int mInflatedCount;

    void attach(WidgetHostActivity host, Context resContext, WidgetStore store, View cell, Looper sharedLooper) {
        mHostActivity = host;
        mResContext = resContext;
        mHost = store;
        mHostView = cell;
        Looper worker = sharedLooper;
        if (!isSharingHandlerThread()) {
            mOwnThread = new HandlerThread(getClass().getSimpleName());
            mOwnThread.start();
            worker = mOwnThread.getLooper();
        }
        mHandler = new Handler(worker) {
            @Override
            public void handleMessage(Message msg) {
                AbstractWidgetView.this.handleMessage(msg);
            }
        };
        mUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleUiMessage(msg);
            }
        };
    }

    public void onLayoutInflated(View view, int widgetId, Intent intent) {
        mWidgetId = widgetId;
        mInflatedCount++;
    }

    protected boolean isFirstInflated() {
        return mInflatedCount == 1;
    }

    public void onLayoutRemoved() {
        endOwnThread();
    }

    public void onActivityDestroy() {
        endOwnThread();
    }

    private void endOwnThread() {
        if (mOwnThread != null) {
            mOwnThread.quitSafely();
            mOwnThread = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** Messages sent to mHandler, on the worker thread. */
    public void handleMessage(Message msg) {
    }

    /** Messages sent to mUiHandler, on the main thread. */
    public void handleUiMessage(Message msg) {
    }

    /** False gives the widget a worker thread of its own instead of the host's shared one. */
    protected boolean isSharingHandlerThread() {
        return true;
    }

    protected void onNotifyWidgetPause(int cause) {
    }

    protected void onLandscape() {
    }

    protected void onPortrait() {
    }
}
