/*
 * Describes a home-screen widget group entry that offers a single photo widget sub-item. Selecting
 * an entry does not build a view directly; it starts a photo picker activity for a result and
 * passes the chosen index along. Icon, label and name come from fixed resources and strings.
 */
package com.htc.photo.widgets.photoframe;

import android.app.Activity;
import android.content.Intent;

import com.htc.home.WidgetGroupItemInterface;
import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;
import com.htc.photo.widgets.R;

public class PhotoParentItem implements WidgetGroupItemInterface
{
    /**
     * Rebuilt on every listSubItems call, so each call returns new item instances; nothing else in
     * this class reads it.
     */
    private WidgetItemInterface[] mItems;

    @Override
    public WidgetItemInterface[] listSubItems() {
        mItems = new WidgetItemInterface[] {
            new PhotoWidgetItem()
        };

        return mItems;
    }

    @Override
    public boolean onSelectedAt(int index, Activity activity) {
        // The chosen sub-item index travels as "item_type"; request code 1099 identifies
        // this launch when its result returns.
        Intent intent = new Intent("PhotoPickerOption");
        intent.putExtra("item_type", index);
        // The action and this MIME type together decide which activity resolves the intent.
        intent.setType("com.htc.photo.widgets.photoframe/open");
        activity.startActivityForResult(intent, 1099);
        // Returns true right after starting the activity, for any index.
        return true;
    }

    @Override
    public WidgetViewInterface createWidgetView() {
        return null;
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon_frame;
    }

    @Override
    public String getName() {
        return "PhotoWidget.PhotoParentItem";
    }

    @Override
    public int getTextResource() {
        return R.string.single;
    }

    @Override
    public WidgetItemProperties getExtraProperties() {
        // A new default properties object is returned on each call.
        return new WidgetItemProperties();
    }

}
