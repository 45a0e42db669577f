/*
 * Robolectric tests drive the photo album widget through a test widget host, from choosing a
 * folder to how the cell reacts to drags, taps, lifecycle steps, media broadcasts, rotation and
 * removal. Each test starts on a fresh device with three JPEGs in one "Trip" folder, so the width
 * of a shown bitmap tells which photo is on screen. An album is added through the catalogue item,
 * the widget activity's folder picker and back to the host; pickAlbum answers the picker, and
 * addAlbum chains it and returns the new widget id. Per-widget settings are then read back with
 * WidgetStore under that id.
 */
package com.htc.photo.widgets.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.htc.home.WidgetHostActivity;
import com.htc.home.WidgetStore;
import com.htc.photo.widgets.Hosting;
import com.htc.photo.widgets.Photos;
import com.htc.photo.widgets.R;
import com.htc.photo.widgets.photoframe.PhotoPickerOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTest {
    /**
     * The supported-format where clause. Folder answers append " AND bucket_id=?" to it, and the
     * stored image_where must equal that same concatenation.
     */
    private static final String FORMATS = PhotoPickerOption.getSupportedImageFormatWhereClause();
    /**
     * Index i is inserted with width WIDTHS[i] and the value 3000 - i * 1000, giving 3000, 2000
     * and 1000. The tests expect index 0 on top after adding, index 1 after one upward drag and
     * index 2 after two, so the widths 200, 160 and 120 trace that order.
     */
    private static final int[] WIDTHS = {200, 160, 120};
    /**
     * Parallel to WIDTHS: uris[i] is the media store row of the photo of width WIDTHS[i]. It is
     * compared with the data of the viewer intent that a tap starts.
     */
    private final Uri[] uris = new Uri[WIDTHS.length];
    private File folder;
    /**
     * All three photos sit in one folder, so the bucket of the first photo is the bucket of the
     * whole album.
     */
    private String bucket;
    /**
     * Kept so that tests can pause, resume and destroy the host that setUp started.
     */
    private ActivityController<WidgetHostActivity> controller;
    private WidgetHostActivity host;

    @Before
    public void setUp() throws Exception {
        Photos.setUpDevice();
        folder = Photos.folder("Trip");
        for (int i = 0; i < WIDTHS.length; i++) {
            uris[i] = Photos.insertJpeg(new File(folder, i + ".jpg"), WIDTHS[i], 3000 - i * 1000);
        }
        bucket = Photos.bucketOf(uris[0]);
        controller = Hosting.startHost();
        host = controller.get();
    }

    /**
     * The folder picker's answer for "Trip": the content uri, a clause with one bucket_id
     * placeholder bound to bucket, and a folder type of kind, bucket id and display name joined by
     * spaces. The last argument stays null here; the both-storages test passes the phone photos
     * uri in its place.
     */
    private Intent tripResult() {
        return Photos.folderPickerResult(Media.EXTERNAL_CONTENT_URI, FORMATS + " AND bucket_id=?", new String[] {bucket},
                DeviceStorageManager.LOCAL_FOLDER + " " + bucket + " Trip", null);
    }

    /** Starts PhotoAlbumWidgetActivity as request asks and answers its folder picker with answer. */
    private PhotoAlbumWidgetActivity pickAlbum(Intent request, Intent answer) {
        // Copies request before starting the activity. setup() runs it up to resume, and by then
        // it has already asked for a folder, so the next intent started for a result must be
        // ACTION_PICK_FOLDER before answer is fed back with RESULT_OK.
        PhotoAlbumWidgetActivity activity = Robolectric.buildActivity(PhotoAlbumWidgetActivity.class,
                new Intent(request)).setup().get();
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoPickerOption.ACTION_PICK_FOLDER, ask.intent.getAction());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, answer);
        return activity;
    }

    /**
     * Goes through the catalogue the way a user does, drains the main looper and waits for
     * background prefetching. It then takes the last id in the host's list as the widget just
     * added.
     */
    private int addAlbum(Intent answer) throws InterruptedException {
        host.selectGroupItem(new AlbumParentItem(), 0);
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        Photos.returnResult(host, open.intent, pickAlbum(open.intent, answer));
        Hosting.idle();
        Hosting.awaitPrefetch();
        return host.getWidgetIds().get(host.getWidgetIds().size() - 1);
    }

    /**
     * Reads the width of the bitmap behind an ImageView. A view with no drawable makes this throw,
     * which fails the calling test.
     */
    private static int shownWidth(WidgetHostActivity host, int widgetId, int viewId) {
        ImageView view = host.getCell(widgetId).findViewById(viewId);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private View view(int widgetId, int viewId) {
        return host.getCell(widgetId).findViewById(viewId);
    }

    /**
     * A vertical gesture on the widget's touch area from fromY to toY. A toY smaller than fromY
     * drags upward.
     */
    private void touch(int widgetId, float fromY, float toY) {
        Hosting.touch(view(widgetId, R.id.touch_area), fromY, toY);
    }

    /**
     * Drags from y 150 by dy, then lets 100 ms of looper time pass; that is the delay after which
     * the drag test sees host scrolling re-enabled. It then waits for prefetching so the next
     * assertion sees the settled photo.
     */
    private void dragAndSettle(int widgetId, float dy) throws InterruptedException {
        touch(widgetId, 150, 150 + dy);
        Hosting.idle(100);
        Hosting.awaitPrefetch();
    }

    /**
     * Clears earlier started activities so that only what this tap starts is returned. Equal start
     * and end points make the touch a tap, and the result is null when the tap starts nothing.
     */
    private Intent tap(int widgetId) {
        shadowOf(host).clearNextStartedActivities();
        touch(widgetId, 150, 150);
        Hosting.idle();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void addsAnAlbumShowingItsNewestPhotoAndStoresIt() throws Exception {
        // Selecting item 0 of the album group must carry the host's add-widget request code and
        // resolve to PhotoAlbumWidgetActivity.
        host.selectGroupItem(new AlbumParentItem(), 0);
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(WidgetHostActivity.REQUEST_ADD_WIDGET, open.requestCode);
        assertEquals(PhotoAlbumWidgetActivity.class.getName(),
                host.getPackageManager().resolveActivity(open.intent, 0).activityInfo.name);
        PhotoAlbumWidgetActivity activity = pickAlbum(open.intent, tripResult());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The widget activity reports item type 0 in its result.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("item_type", -1));

        Photos.returnResult(host, open.intent, activity);
        Hosting.idle();
        int id = host.getWidgetIds().get(0);
        // Both frames show the newest photo, which is 200 wide.
        assertEquals(WIDTHS[0], shownWidth(host, id, R.id.photo_top));
        assertEquals(WIDTHS[0], shownWidth(host, id, R.id.photo_bottom));
        // The store keeps the picker's uri, clause, arguments and folder type exactly as they were
        // given.
        Properties stored = new WidgetStore(host, id).load();
        assertEquals(Media.EXTERNAL_CONTENT_URI.toString(), stored.getProperty("image_uri"));
        assertEquals(FORMATS + " AND bucket_id=?", stored.getProperty("image_where"));
        assertArrayEquals(new String[] {bucket}, (String[]) stored.get("image_args"));
        assertEquals(DeviceStorageManager.LOCAL_FOLDER + " " + bucket + " Trip", stored.getProperty("folder_type"));
        // The calibration marker holds its own key as its value. Stores written without it, as in
        // olderStoresAreCalibrated, are rewritten when the widget is added.
        assertEquals("data_calibration", stored.getProperty("data_calibration"));
        // The saved photo is a file in the app's files directory named by image_name.
        // removalAndDestroyReleaseTheAlbum checks that this file is deleted again.
        assertTrue(host.getFileStreamPath(stored.getProperty("image_name")).exists());
        // Only the first byte of the saved bitmap bytes is checked, not the pixels.
        assertEquals((byte) 0x89, ((byte[]) stored.get("save_bmp"))[0]);
    }

    @Test
    public void pickerAnswersOtherThanOkAreCancelled() {
        PhotoAlbumWidgetActivity activity = Robolectric.buildActivity(PhotoAlbumWidgetActivity.class,
                new Intent("PhotoAlbumWidgetActivity")).setup().get();
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // An OK answer with no data intent still makes the activity finish with RESULT_CANCELED.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aNewHostRestoresTheAlbumOrItsSavedPhoto() throws Exception {
        int id = addAlbum(tripResult());
        // A second host, given the same id and no extras, rebuilds the cell from the stored
        // properties.
        WidgetHostActivity restarted = Hosting.startHost().get();
        restarted.addWidget(new PhotoAlbumWidgetItem(), id, null);
        Hosting.idle();
        assertEquals(WIDTHS[0], shownWidth(restarted, id, R.id.photo_top));

        // the media store has not scanned the card yet
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        // With the provider replaced, the media store is empty, so the 200-wide photo can only
        // come from the bitmap saved with the widget.
        WidgetHostActivity early = Hosting.startHost().get();
        early.addWidget(new PhotoAlbumWidgetItem(), id, null);
        Hosting.idle();
        assertEquals(WIDTHS[0], shownWidth(early, id, R.id.photo_top));
    }

    @Test
    public void olderStoresAreCalibrated() throws Exception {
        // a local folder stored under the bucket id of a path without "/mnt"
        File mnt = Photos.folder("mnt/Old");
        // Width 90 sets this photo apart from the Trip photos.
        Uri old = Photos.insertJpeg(new File(mnt, "o.jpg"), 90, 5000);
        // The old bucket id is the Java hash of the lower-cased folder path with "/mnt" removed.
        // It is written as a literal in the clause rather than as an argument.
        String oldBucket = String.valueOf(mnt.getPath().replace("/mnt", "").toLowerCase().hashCode());
        Properties local = new Properties();
        local.setProperty("image_uri", Media.EXTERNAL_CONTENT_URI.toString());
        local.setProperty("image_where", FORMATS + " AND bucket_id='" + oldBucket + "'");
        local.setProperty("folder_type", DeviceStorageManager.LOCAL_FOLDER + " " + oldBucket + " Old");
        new WidgetStore(host, 801).store(local);
        // A camera store whose argument is the path pattern without the /mnt prefix.
        Properties camera = new Properties();
        camera.setProperty("image_uri", Media.EXTERNAL_CONTENT_URI.toString());
        camera.setProperty("image_where", FORMATS + " AND _data like ?");
        camera.put("image_args", new String[] {"/sdcard/dcim%"});
        camera.setProperty("folder_type", DeviceStorageManager.CAMERA_SHOTS + " 0 Camera");
        new WidgetStore(host, 802).store(camera);

        // Adding both ids makes the widgets read and rewrite their stores.
        host.addWidget(new PhotoAlbumWidgetItem(), 801, null);
        host.addWidget(new PhotoAlbumWidgetItem(), 802, null);
        Hosting.idle();
        // The folder's bucket as the media store reports it. The stored folder type and clause
        // must now use it, and the photo must load through it.
        String newBucket = Photos.bucketOf(old);
        Properties calibrated = new WidgetStore(host, 801).load();
        assertEquals(DeviceStorageManager.LOCAL_FOLDER + " " + newBucket + " Old", calibrated.getProperty("folder_type"));
        assertTrue(calibrated.getProperty("image_where").endsWith("bucket_id='" + newBucket + "'"));
        assertEquals(90, shownWidth(host, 801, R.id.photo_top));
        // The camera pattern gains the /mnt prefix: /sdcard/dcim% becomes /mnt/sdcard/dcim%.
        assertArrayEquals(new String[] {"/mnt/sdcard/dcim%"}, (String[]) new WidgetStore(host, 802).load().get("image_args"));
    }

    @Test
    public void tappingTheMessageLetsTheUserChooseLater() throws Exception {
        // Id 950 has nothing stored, so the cell shows the no-album message and hides the top
        // photo frame.
        int id = host.addWidget(new PhotoAlbumWidgetItem(), 950, null);
        Hosting.idle();
        TextView text = (TextView) view(id, R.id.message_text);
        assertEquals(host.getString(R.string.no_setting_album_msg), text.getText().toString());
        assertEquals(View.GONE, view(id, R.id.photo_top_frame).getVisibility());

        // Clicking the message asks for a folder with the widget id as the request code instead of
        // the add-widget code, so the answer reconfigures this cell.
        view(id, R.id.message_view).performClick();
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(id, open.requestCode);
        Photos.returnResult(host, open.intent, pickAlbum(open.intent, tripResult()));
        Hosting.idle();
        assertEquals(View.GONE, view(id, R.id.message_view).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.photo_top_frame).getVisibility());
        assertEquals(WIDTHS[0], shownWidth(host, id, R.id.photo_top));
    }

    @Test
    public void draggingBrowsesThePhotosWithinTheAlbum() throws Exception {
        int id = addAlbum(tripResult());
        // An upward drag of 100 disables host scrolling while the gesture runs and re-enables it
        // 100 ms later, leaving photo 1 on top.
        touch(id, 150, 50);
        assertFalse(host.isScrollEnabled());
        Hosting.idle(100);
        assertTrue(host.isScrollEnabled());
        assertEquals(WIDTHS[1], shownWidth(host, id, R.id.photo_top));
        Hosting.awaitPrefetch();
        // Two more upward drags follow. The first reaches photo 2; the second finds no photo after
        // it and stays there, so the tap opens uris[2].
        dragAndSettle(id, -100);
        dragAndSettle(id, -100);
        Intent viewer = tap(id);
        assertEquals(uris[2], viewer.getData());
        // The viewer intent carries the photo's mime type, the album's folder type and the widget
        // id.
        assertEquals("image/jpeg", viewer.getType());
        assertEquals(DeviceStorageManager.LOCAL_FOLDER + " " + bucket + " Trip", viewer.getStringExtra("folder_type"));
        assertEquals(id, viewer.getIntExtra("widget_id", -1));

        // Three downward drags: two move from photo 2 to 1 and then to 0, and the third finds
        // nothing before photo 0, so the first photo is back on top.
        for (int i = 0; i < 3; i++) {
            dragAndSettle(id, 100);
        }
        assertEquals(WIDTHS[0], shownWidth(host, id, R.id.photo_top));
        assertEquals(uris[0], tap(id).getData());
    }

    @Test
    public void anEmptyAlbumOrAGoneStorageIsSaidOnTap() throws Exception {
        // Bucket "0" matches no photo here, so the album is empty and a tap shows the
        // missing-album message.
        int empty = addAlbum(Photos.folderPickerResult(Media.EXTERNAL_CONTENT_URI, FORMATS + " AND bucket_id=?",
                new String[] {"0"}, DeviceStorageManager.LOCAL_FOLDER + " 0 Empty", null));
        tap(empty);
        assertEquals(View.VISIBLE, view(empty, R.id.message_view).getVisibility());
        assertEquals(host.getString(R.string.album_missing_msg), ((TextView) view(empty, R.id.message_text)).getText().toString());

        int id = addAlbum(tripResult());
        // The storage state and the broadcast are both set before the tap, which then starts
        // nothing and toasts that the card was removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(folder.getParentFile())));
        Hosting.idle();
        assertEquals(null, tap(id));
        assertEquals(host.getString(R.string.sdcard_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseResumeAndMediaBroadcastsKeepTheAlbumCurrent() throws Exception {
        int id = addAlbum(tripResult());
        // While the host is paused, 5 s of looper time pass. The drag then leaves host scrolling
        // enabled, which the assertion message puts down to the closed cache.
        controller.pause();
        Hosting.idle(5000);
        touch(id, 150, 50);
        assertTrue("the cache was closed, so nothing moves", host.isScrollEnabled());

        // While paused, a wider photo is added with a value above all three. Resume and a further
        // 1500 ms bring it to the top.
        Photos.insertJpeg(new File(folder, "new.jpg"), 240, 9000);
        controller.resume();
        Hosting.idle();
        Hosting.idle(1500);
        assertEquals(240, shownWidth(host, id, R.id.photo_top));

        // A finished media scan also reloads the album, which then shows width 280.
        Photos.insertJpeg(new File(folder, "newer.jpg"), 280, 10000);
        host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(folder.getParentFile())));
        Hosting.idle();
        assertEquals(280, shownWidth(host, id, R.id.photo_top));

        // With phone storage mounted and the card unmounted, a tap toasts the ejected message
        // rather than the removed one.
        Photos.mountPhoneStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(folder.getParentFile())));
        Hosting.idle();
        tap(id);
        assertEquals(host.getString(R.string.sdcard_ejected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removalAndDestroyReleaseTheAlbum() throws Exception {
        int removed = addAlbum(tripResult());
        int kept = addAlbum(tripResult());
        File removedFile = host.getFileStreamPath(new WidgetStore(host, removed).load().getProperty("image_name"));
        File keptFile = host.getFileStreamPath(new WidgetStore(host, kept).load().getProperty("image_name"));
        // The baseline receiver count is taken with both albums added.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();

        // Removing one widget deletes only its own saved image file and unregisters exactly one
        // receiver.
        host.removeWidget(removed);
        assertFalse(removedFile.exists());
        assertTrue(keptFile.exists());
        assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        // Destroying the host releases the remaining album: its file goes and a second receiver is
        // unregistered.
        controller.pause().stop().destroy();
        assertFalse(keptFile.exists());
        assertEquals(receivers - 2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void rotationResizesTheFramesFromTheAlbumDimens() throws Exception {
        // Id 951 has no album. It is added first so that its message view can be checked after the
        // rotation.
        int none = host.addWidget(new PhotoAlbumWidgetItem(), 951, null);
        int id = addAlbum(tripResult());
        // frames and dimens are parallel: frames[i] must end at the pixel size of dimens[i].
        int[] frames = {R.id.photo_lining_frame, R.id.photo_top_frame, R.id.photo_bottom_frame, R.id.message_view,
                R.id.photo_top};
        int[] dimens = {R.dimen.album_lining_width, R.dimen.album_outer_width, R.dimen.album_outer_width,
                R.dimen.album_outer_width, R.dimen.album_inner_width};
        // Widths are set to 1 first, so equality afterwards proves that the rotation reapplied
        // them.
        for (int frame : frames) {
            view(id, frame).getLayoutParams().width = 1;
        }
        Configuration landscape = new Configuration(host.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.onConfigurationChanged(landscape);
        for (int i = 0; i < frames.length; i++) {
            assertEquals(host.getResources().getDimensionPixelSize(dimens[i]), view(id, frames[i]).getLayoutParams().width);
        }
        assertNotNull(view(id, R.id.photo_lining_frame).getBackground());
        assertEquals("an album not yet chosen resizes too", host.getResources().getDimensionPixelSize(R.dimen.album_outer_width),
                view(none, R.id.message_view).getLayoutParams().width);
    }

    @Test
    public void aLongPressHandsTheCellToTheHost() throws Exception {
        int id = addAlbum(tripResult());
        for (int viewId : new int[] {R.id.touch_area, R.id.message_view}) {
            // host.onLongClick(null) runs before each view's long press. Both the touch area and
            // the message view must then leave this cell as the host's long-pressed cell.
            host.onLongClick(null);
            view(id, viewId).performLongClick();
            assertSame(host.getCell(id), host.getLongPressedCell());
        }
    }

    @Test
    public void anAlbumOnBothStoragesShowsThePhoneRowsAfterTheCardRows() throws Exception {
        // A phone-storage photo with a value of 99999, above every card photo's value, still comes
        // after all the card rows.
        Photos.mountPhoneStorage();
        File phoneFolder = new File(DeviceStorageManager.getPhoneStoragePath(), "DCIM");
        Photos.writeJpeg(new File(phoneFolder, "p.jpg"), 100, 90, 0);
        Uri phone = Photos.insert(DeviceStorageManager.getPhonePhotosUri(), new File(phoneFolder, "p.jpg"),
                "image/jpeg", 99999);
        // An all-photos answer: the format clause without arguments on the card, plus the phone
        // photos uri as a second source.
        int id = addAlbum(Photos.folderPickerResult(Media.EXTERNAL_CONTENT_URI, FORMATS, null,
                DeviceStorageManager.ALL_PHOTOS + " 0 All", DeviceStorageManager.getPhonePhotosUri()));
        assertEquals(WIDTHS[0], shownWidth(host, id, R.id.photo_top));
        // Three upward drags move from card photo 0 past photos 1 and 2 to the phone photo, which
        // is 100 wide.
        for (int i = 0; i < WIDTHS.length; i++) {
            dragAndSettle(id, -100);
        }
        assertEquals(100, shownWidth(host, id, R.id.photo_top));
        assertEquals(phone, tap(id).getData());
    }
}
