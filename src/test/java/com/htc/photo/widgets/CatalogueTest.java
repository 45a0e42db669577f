/*
 * Checks the widget catalogue and the host's first view of each widget under Robolectric. Each of
 * the two group items must list exactly one widget item of the matching class. The group and its
 * item must resolve to the same label and to a drawable icon. Widgets added to the host without an
 * intent must show the "no setting" message in their cell. Hosting starts the host and drains
 * every looper before any view is read.
 */
package com.htc.photo.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.htc.home.WidgetGroupItemInterface;
import com.htc.home.WidgetHostActivity;
import com.htc.home.WidgetItemInterface;
import com.htc.photo.widgets.album.AlbumParentItem;
import com.htc.photo.widgets.album.PhotoAlbumWidgetItem;
import com.htc.photo.widgets.photoframe.PhotoParentItem;
import com.htc.photo.widgets.photoframe.PhotoWidgetItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void eachGroupListsItsOneWidgetWithResolvedLabelsAndIcons() {
        Context context = RuntimeEnvironment.getApplication();
        // The three arrays run in parallel by index: group i must list an item of class
        // subItems[i] labelled labels[i].
        WidgetGroupItemInterface[] groups = {new PhotoParentItem(), new AlbumParentItem()};
        Class<?>[] subItems = {PhotoWidgetItem.class, PhotoAlbumWidgetItem.class};
        String[] labels = {"Photo frame", "Photo album"};
        for (int i = 0; i < groups.length; i++) {
            WidgetItemInterface[] items = groups[i].listSubItems();
            assertEquals(1, items.length);
            assertEquals(subItems[i], items[0].getClass());
            // The group and its sub-item are checked the same way, so a label or icon resource
            // that differs between them fails here.
            for (WidgetItemInterface item : new WidgetItemInterface[] {groups[i], items[0]}) {
                assertEquals(labels[i], context.getString(item.getTextResource()));
                assertNotNull(context.getDrawable(item.getIconResource()));
            }
        }
    }

    @Test
    public void widgetsAddedWithoutAnIntentAskForASetting() {
        WidgetHostActivity host = Hosting.startHost().get();
        // A null intent means the widget has no picked photo or folder yet, which is the case that
        // should produce the setting prompt.
        int frame = host.addWidget(new PhotoWidgetItem(), 501, null);
        int album = host.addWidget(new PhotoAlbumWidgetItem(), 502, null);
        // Cells may be filled by work posted to loopers, so the loopers are drained before any
        // view is inspected.
        Hosting.idle();

        TextView frameMessage = host.getCell(frame).findViewById(R.id.message_text);
        assertEquals(View.VISIBLE, frameMessage.getVisibility());
        assertEquals(host.getString(R.string.no_setting_photo_msg), frameMessage.getText().toString());
        TextView albumMessage = host.getCell(album).findViewById(R.id.message_text);
        // For the album, the visibility check is on the message_view container rather than on the
        // text view itself.
        assertEquals(View.VISIBLE, host.getCell(album).findViewById(R.id.message_view).getVisibility());
        assertEquals(host.getString(R.string.no_setting_album_msg), albumMessage.getText().toString());
    }
}
