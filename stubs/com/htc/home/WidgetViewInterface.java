/*
 * Stand-in for the home-screen host's plug-in API: what the host calls on a widget.
 */
package com.htc.home;

import android.content.Intent;
import android.view.View;

public interface WidgetViewInterface {
    int getLayoutResource();

    void onLayoutInflated(View view, int widgetId, Intent intent);

    void onLayoutRemoved();

    void onActivityDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent intent);
}
