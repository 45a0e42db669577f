/*
 * Describes the single-photo frame widget to the home screen: each request gets a new
 * PhotoWidgetView. It also supplies the frame preview icon, the "single" label resource, the fixed
 * name "PhotoWidget" and empty extra properties.
 */
package com.htc.photo.widgets.photoframe;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;
import com.htc.photo.widgets.R;

public class PhotoWidgetItem implements WidgetItemInterface {

    public PhotoWidgetItem() {

    }

    @Override
    public WidgetViewInterface createWidgetView() {

        return new PhotoWidgetView();
    }

    @Override
    public WidgetItemProperties getExtraProperties() {

        return new WidgetItemProperties();
    }

    @Override
    public int getIconResource() {

        return R.drawable.preview_photo_frame;
    }

    @Override
    public int getTextResource() {

        return R.string.single;
    }

    @Override
    public String getName() {

        return "PhotoWidget";
    }

}
