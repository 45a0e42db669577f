/*
 * Supplies the album entry of a widget group as a single PhotoAlbumWidgetItem sub-item, with an
 * icon, a text resource and a fixed name. When an entry is picked, it launches the album widget
 * activity for a result and passes along the chosen index. It builds no widget view of its own.
 */
package com.htc.photo.widgets.album;

import android.app.Activity;
import android.content.Intent;

import com.htc.home.WidgetGroupItemInterface;
import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;
import com.htc.photo.widgets.R;

public class AlbumParentItem implements WidgetGroupItemInterface {
    private WidgetItemInterface[] mItems;

    @Override
    public WidgetItemInterface[] listSubItems() {
        // A new one-element array is built on every call, and it replaces the stored one.
        this.mItems = new WidgetItemInterface[1];
        this.mItems[0] = new PhotoAlbumWidgetItem();
        return this.mItems;
    }

    @Override
    public boolean onSelectedAt(int index, Activity activity) {
        Intent intent = new Intent("PhotoAlbumWidgetActivity");
        // The selected index is passed unchanged as the widget-type extra.
        intent.putExtra("photoAlbumWidgetType", index);
        intent.setType("com.htc.photo.widgets.album/open");
        // The outcome comes back to the activity's onActivityResult under request code 1099.
        activity.startActivityForResult(intent, 1099);
        return true;
    }

    @Override
    public WidgetViewInterface createWidgetView() {
        return null;
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon;
    }

    @Override
    public String getName() {
        return "PhotoWidget.AlbumParentItem";
    }

    @Override
    public int getTextResource() {
        return R.string.album;
    }

    @Override
    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }
}
