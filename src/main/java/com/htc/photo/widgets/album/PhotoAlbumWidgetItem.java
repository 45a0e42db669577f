/*
 * Describes the photo album widget to the home screen: each createWidgetView call returns a new
 * PhotoAlbumWidgetView, with no caching. It also supplies the album preview icon and label
 * resources, a fixed name string and empty extra properties.
 */
package com.htc.photo.widgets.album;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;
import com.htc.photo.widgets.R;

public class PhotoAlbumWidgetItem implements WidgetItemInterface {
    protected int mWidgetType;

    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }

    @Override
    public WidgetViewInterface createWidgetView() {
        return new PhotoAlbumWidgetView();
    }

    @Override
    public String getName() {
        return "PhotoWidgets.FullPhotoAlbumWidgetItem";
    }

    @Override
    public int getIconResource() {
        return R.drawable.preview_photo_album;
    }

    @Override
    public int getTextResource() {
        return R.string.album;
    }

}
