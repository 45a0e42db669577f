/*
 * Stand-in for the home-screen host's plug-in API: an entry of the host's widget catalogue.
 */
package com.htc.home;

public interface WidgetItemInterface {
    WidgetViewInterface createWidgetView();

    WidgetItemProperties getExtraProperties();

    int getIconResource();

    int getTextResource();

    String getName();
}
