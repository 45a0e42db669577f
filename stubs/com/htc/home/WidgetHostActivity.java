/*
 * Stand-in for the home-screen host program: it adds widgets from the catalogue through their
 * pickers, inflates each into a cell of its screen, hands results to them, drives their life
 * cycle, and re-creates stored widgets by id.
 */
package com.htc.home;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WidgetHostActivity extends Activity implements View.OnLongClickListener {
    /** The request code under which a group item's picker answers. */
    public static final int REQUEST_ADD_WIDGET = 1099;
    private static final String EXTRA_ITEM_TYPE = "item_type";
    private static int sNextWidgetId = 1;

    private final Map<Integer, AbstractWidgetView> mWidgets = new LinkedHashMap<>();
    private final Map<Integer, WidgetCellLayout> mCells = new LinkedHashMap<>();
    private LinearLayout mScreen;
    private HandlerThread mSharedThread;
    private WidgetGroupItemInterface mPendingGroup;
    private boolean mScrollEnabled = true;
    private View mLongPressedCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreen = new LinearLayout(this);
        mScreen.setOrientation(LinearLayout.VERTICAL);
        setContentView(mScreen);
        mSharedThread = new HandlerThread("WidgetHost");
        mSharedThread.start();
    }

    /** The user chose sub-item index of group in the catalogue. */
    public void selectGroupItem(WidgetGroupItemInterface group, int index) {
        mPendingGroup = group;
        group.onSelectedAt(index, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_ADD_WIDGET) {
            if (mPendingGroup != null && data != null) {
                WidgetItemInterface[] items = mPendingGroup.listSubItems();
                addWidget(items[data.getIntExtra(EXTRA_ITEM_TYPE, 0)], newWidgetId(), data);
            }
            mPendingGroup = null;
        } else if (mWidgets.containsKey(requestCode)) {
            mWidgets.get(requestCode).onActivityResult(requestCode, resultCode, data);
        }
    }

    private static synchronized int newWidgetId() {
        if (sNextWidgetId == REQUEST_ADD_WIDGET) {
            sNextWidgetId++;
        }
        return sNextWidgetId++;
    }

    /**
     * Creates item's widget under widgetId in a new cell; data is the picker's result, or null to
     * have the widget read its store back.
     */
    public int addWidget(WidgetItemInterface item, int widgetId, Intent data) {
        AbstractWidgetView widget = (AbstractWidgetView) item.createWidgetView();
        WidgetCellLayout cell = new WidgetCellLayout(this);
        widget.attach(this, getApplicationContext(), new WidgetStore(this, widgetId), cell,
                mSharedThread.getLooper());
        View layout = LayoutInflater.from(widget.mResContext).inflate(widget.getLayoutResource(), cell, false);
        cell.addView(layout);
        mScreen.addView(cell);
        mWidgets.put(widgetId, widget);
        mCells.put(widgetId, cell);
        widget.onLayoutInflated(layout, widgetId, data);
        return widgetId;
    }

    public void removeWidget(int widgetId) {
        AbstractWidgetView widget = mWidgets.remove(widgetId);
        mScreen.removeView(mCells.remove(widgetId));
        widget.onLayoutRemoved();
    }

    public List<Integer> getWidgetIds() {
        return new ArrayList<>(mWidgets.keySet());
    }

    public WidgetCellLayout getCell(int widgetId) {
        return mCells.get(widgetId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AbstractWidgetView widget : mWidgets.values()) {
            widget.mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (AbstractWidgetView widget : mWidgets.values()) {
            widget.onNotifyWidgetPause(0);
        }
    }

    @Override
    protected void onDestroy() {
        for (AbstractWidgetView widget : mWidgets.values()) {
            widget.onActivityDestroy();
        }
        mSharedThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (AbstractWidgetView widget : mWidgets.values()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                widget.onLandscape();
            } else {
                widget.onPortrait();
            }
        }
    }

    /** Whether the home screen may scroll between pages. */
    public void enableScroll(boolean enable) {
        mScrollEnabled = enable;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    /** A widget was long-pressed: the host picks up its cell to move it. */
    @Override
    public boolean onLongClick(View cell) {
        mLongPressedCell = cell;
        return true;
    }

    public View getLongPressedCell() {
        return mLongPressedCell;
    }
}
