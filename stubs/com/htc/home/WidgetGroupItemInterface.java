/*
 * Stand-in for the home-screen host's plug-in API: a catalogue entry that groups sub-items and
 * is asked to act when one of them is chosen.
 */
package com.htc.home;

import android.app.Activity;

public interface WidgetGroupItemInterface extends WidgetItemInterface {
    WidgetItemInterface[] listSubItems();

    boolean onSelectedAt(int index, Activity activity);
}
