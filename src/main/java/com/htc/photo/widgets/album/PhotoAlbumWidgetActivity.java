package com.htc.photo.widgets.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.htc.photo.widgets.photoframe.PhotoPickerOption;

/**
 * Asks the album app for one folder and returns its query (image_uri, image_where, image_args,
 * folder_type, image_uri_phone) to its caller. It always finishes.
 */
public class PhotoAlbumWidgetActivity extends Activity {

    private static final String WIDGET_ITEMTYPE = "item_type";
    private static final String ALBUM_WIDGET_TYPE = "photoAlbumWidgetType";
    private static final int WIDGET_ITEMTYPE_DEFAULT = -1;

    private static final int SELECT_TYPE_ALBUM = 7779;

    private int mItemType = WIDGET_ITEMTYPE_DEFAULT;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any content view is set, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mItemType = getIntent().getIntExtra(ALBUM_WIDGET_TYPE, WIDGET_ITEMTYPE_DEFAULT);

        Intent intent = new Intent(PhotoPickerOption.ACTION_PICK_FOLDER);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_TYPE_ALBUM);
    }

    /**
     * Only a RESULT_OK answer with data goes back, as RESULT_OK with the caller's item type;
     * anything else leaves the result RESULT_CANCELED.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SELECT_TYPE_ALBUM && resultCode == RESULT_OK && intent != null) {
            if (mItemType != WIDGET_ITEMTYPE_DEFAULT) {
                intent.putExtra(WIDGET_ITEMTYPE, mItemType);
            }
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
