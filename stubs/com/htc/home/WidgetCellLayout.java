/*
 * Stand-in for the home-screen host's cell: the frame a widget's layout is inflated into, with
 * the paint the host draws cached child bitmaps with.
 */
package com.htc.home;

import android.content.Context;
import android.graphics.Paint;
import android.widget.FrameLayout;

public class WidgetCellLayout extends FrameLayout {
    private final Paint mCachePaint = new Paint();

    public WidgetCellLayout(Context context) {
        super(context);
    }

    public Paint getCachePaint() {
        return mCachePaint;
    }
}
