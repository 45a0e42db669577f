/*
 * Robolectric tests cover the photo frame widget and its PhotoPickerOption activity. setUp puts
 * one 120-wide JPEG in "Pictures" and starts a host. A frame is added by selecting the photo
 * catalogue item, starting the picker with the host's intent, answering its item picker or camera,
 * and returning the picker's result to the host. The tests then check the bitmap shown, the
 * properties stored per widget id, restore and calibration in a fresh host, taps, long presses and
 * rotation, and the where clause that filters the media store for photos.
 */
package com.htc.photo.widgets.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.home.WidgetHostActivity;
import com.htc.home.WidgetStore;
import com.htc.photo.widgets.Hosting;
import com.htc.photo.widgets.Photos;
import com.htc.photo.widgets.R;
import com.htc.photo.widgets.album.DeviceStorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PhotoFrameTest {
    /**
     * Passed through unchanged: it is stored as album_floder and sent back in the viewer intent's
     * folder_type.
     */
    private static final String FOLDER = DeviceStorageManager.LOCAL_FOLDER + " 42 Pictures";
    /**
     * The single photo every test starts with, 120 wide; photoUri is its media store row.
     */
    private File photo;
    private Uri photoUri;
    private WidgetHostActivity host;

    @Before
    public void setUp() throws Exception {
        Photos.setUpDevice();
        photo = new File(Photos.folder("Pictures"), "a.jpg");
        photoUri = Photos.insertJpeg(photo, 120, 1000);
        host = Hosting.startHost().get();
    }

    /**
     * setup() runs the picker to resume. There it either starts its item picker for a result or,
     * when no photo is available, shows the camera dialog.
     */
    private PhotoPickerOption startPicker(Intent request) {
        return Robolectric.buildActivity(PhotoPickerOption.class, new Intent(request)).setup().get();
    }

    /** Adds a photo frame as the user does: the catalogue, the picker, the album app's item picker. */
    private int addFrame() {
        host.selectGroupItem(new PhotoParentItem(), 0);
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        PhotoPickerOption picker = startPicker(open.intent);
        // Answers the item picker with the setUp photo; the crop intent it returns is not needed
        // here.
        Photos.answerItemPicker(picker, photo, photoUri, FOLDER);
        Photos.returnResult(host, open.intent, picker);
        Hosting.idle();
        // The last id in the host's list is the frame just added.
        return host.getWidgetIds().get(host.getWidgetIds().size() - 1);
    }

    /** Accepts the camera that the picker offers when there is no photo to pick. */
    private static IntentForResult acceptCamera(PhotoPickerOption picker) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's work on the looper before the started camera intent is read.
        Hosting.idle();
        return shadowOf(picker).getNextStartedActivityForResult();
    }

    private Bitmap shownBitmap(int widgetId) {
        ImageView view = host.getCell(widgetId).findViewById(R.id.photo);
        // Returns null when the view has no drawable, so tests can check a frame that shows
        // nothing.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private TextView message(int widgetId) {
        return host.getCell(widgetId).findViewById(R.id.message_text);
    }

    @Test
    public void addsAFrameShowingTheCroppedPhotoAndStoresIt() {
        host.selectGroupItem(new PhotoParentItem(), 0);
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        // The photo catalogue item starts PhotoPickerOption with the add-widget request code.
        assertEquals(WidgetHostActivity.REQUEST_ADD_WIDGET, open.requestCode);
        assertEquals(PhotoPickerOption.class.getName(),
                host.getPackageManager().resolveActivity(open.intent, 0).activityInfo.name);

        PhotoPickerOption picker = startPicker(open.intent);
        Intent crop = Photos.answerItemPicker(picker, photo, photoUri, FOLDER);
        // The crop asked of the item picker has outputX equal to the inner frame width, so the
        // shown bitmap must be exactly that wide.
        int inner = host.getResources().getDimensionPixelSize(R.dimen.frame_inner_width);
        assertEquals(PhotoPickerOption.ACTION_PICK_ITEM, crop.getAction());
        assertEquals(inner, crop.getIntExtra("outputX", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The result is marked SINGLE and has item type 0.
        assertEquals("SINGLE", result.getStringExtra("SINGLE"));
        assertEquals(0, result.getIntExtra("item_type", -1));

        Photos.returnResult(host, open.intent, picker);
        Hosting.idle();
        int id = host.getWidgetIds().get(0);
        assertEquals(inner, shownBitmap(id).getWidth());
        // The frame stores the path, mime type, uri and folder type of the pick, plus the
        // calibration marker.
        Properties stored = new WidgetStore(host, id).load();
        assertEquals(photo.getPath(), stored.getProperty("filepath"));
        assertEquals("image/jpeg", stored.getProperty("mimetype"));
        assertEquals(photoUri.toString(), stored.getProperty("image_uri"));
        assertEquals(FOLDER, stored.getProperty("album_floder"));
        assertEquals("data_calibration", stored.getProperty("data_calibration"));
        // Only the first two bytes of the saved bitmap are checked.
        byte[] png = (byte[]) stored.get("save_bmp");
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
    }

    @Test
    public void withNoPhotoThePickerOffersTheCamera() throws Exception {
        // With the card removed there is no photo to pick, so the picker shows the camera dialog
        // instead of an item picker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.selectGroupItem(new PhotoParentItem(), 0);
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();

        PhotoPickerOption cancelled = startPicker(open.intent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.launch_camera_title), shadowOf(dialog).getTitle().toString());
        // Declining finishes the picker with RESULT_CANCELED, and the host adds no widget.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Hosting.idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        Photos.returnResult(host, open.intent, cancelled);
        assertTrue(host.getWidgetIds().isEmpty());

        // A second attempt accepts the camera, which must be started with ACTION_IMAGE_CAPTURE.
        host.selectGroupItem(new PhotoParentItem(), 0);
        open = shadowOf(host).getNextStartedActivityForResult();
        PhotoPickerOption picker = startPicker(open.intent);
        IntentForResult camera = acceptCamera(picker);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera saves a new shot and the media scanner adds it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File shot = new File(DeviceStorageManager.getExternalStorageCameraPath(), "shot.jpg");
        // The camera result carries the shot's data uri and a 40 by 30 bitmap in the "data" extra.
        Intent taken = new Intent().setData(Photos.insertJpeg(shot, 120, 2000));
        taken.putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, taken);

        // The picker turns the shot into a SINGLE result with its path, its mime type and a
        // camera-shots folder type.
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("SINGLE", result.getStringExtra("SINGLE"));
        assertEquals(shot.getPath(), result.getStringExtra("filepath"));
        assertEquals("image/jpeg", result.getStringExtra("mime_type"));
        assertTrue(result.getStringExtra("folder_type").startsWith(DeviceStorageManager.CAMERA_SHOTS));
        Photos.returnResult(host, open.intent, picker);
        Hosting.idle();
        // The frame shows the camera's 40-pixel bitmap, not the 120-pixel file.
        assertEquals(40, shownBitmap(host.getWidgetIds().get(0)).getWidth());
    }

    @Test
    public void aResultWithoutABitmapIsRefused() {
        host.selectGroupItem(new PhotoParentItem(), 0);
        PhotoPickerOption picker = startPicker(shadowOf(host).getNextStartedActivityForResult().intent);
        // With the card present, the picker starts its item picker at once. Answering it OK with a
        // path but no bitmap makes the picker finish with RESULT_CANCELED.
        IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("filepath", "x"));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // a host that hands the frame every result, a cancelled pick too
        new PhotoWidgetView().onActivityResult(900, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void aCameraThatGivesOnlyABitmapStillFillsTheFrame() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.selectGroupItem(new PhotoParentItem(), 0);
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        PhotoPickerOption picker = startPicker(open.intent);
        IntentForResult camera = acceptCamera(picker);
        // This camera result has a bitmap and no data uri. The picker still answers OK, and the
        // frame shows the 40-pixel bitmap.
        Intent taken = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, taken);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Photos.returnResult(host, open.intent, picker);
        Hosting.idle();
        assertEquals(40, shownBitmap(host.getWidgetIds().get(0)).getWidth());
    }

    @Test
    public void aNewHostRestoresTheStoredPhoto() {
        int id = addFrame();
        // A fresh host adding the same id must rebuild the frame from the store, with a bitmap as
        // wide as the original.
        WidgetHostActivity restarted = Hosting.startHost().get();
        restarted.addWidget(new PhotoWidgetItem(), id, null);
        Hosting.idle();
        ImageView view = restarted.getCell(id).findViewById(R.id.photo);
        assertEquals(shownBitmap(id).getWidth(), ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void olderStoresAreCalibratedOnceFromTheMediaStore() {
        int id = addFrame();
        WidgetStore store = new WidgetStore(host, id);
        Properties older = store.load();
        // The marker is removed and the path and folder are rewritten to older values, so the
        // store looks as if calibration never ran.
        older.remove("data_calibration");
        older.setProperty("filepath", "/sdcard/Pictures/a.jpg");
        older.setProperty("album_floder", DeviceStorageManager.LOCAL_FOLDER + " 7 My Pictures");
        store.store(older);

        WidgetHostActivity restarted = Hosting.startHost().get();
        restarted.addWidget(new PhotoWidgetItem(), id, null);
        Hosting.idle();
        // Adding the id in a fresh host corrects the store. The path becomes the photo's real
        // path, and the bucket becomes the Java hash of the lower-cased parent folder while the
        // name "My Pictures" stays. The marker is then written back.
        Properties calibrated = store.load();
        String bucket = String.valueOf(photo.getParent().toLowerCase().hashCode());
        assertEquals(photo.getPath(), calibrated.getProperty("filepath"));
        assertEquals(DeviceStorageManager.LOCAL_FOLDER + " " + bucket + " My Pictures",
                calibrated.getProperty("album_floder"));
        assertEquals("data_calibration", calibrated.getProperty("data_calibration"));
    }

    @Test
    public void tappingTheMessageLetsTheUserChooseLater() {
        // Id 900 has nothing stored, so the frame shows the no-photo message.
        int id = host.addWidget(new PhotoWidgetItem(), 900, null);
        Hosting.idle();
        assertEquals(host.getString(R.string.no_setting_photo_msg), message(id).getText().toString());
        // Clicking the message starts the picker with the widget id as the request code. A
        // completed pick fills this frame and hides the message.
        message(id).performClick();
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(id, open.requestCode);

        PhotoPickerOption picker = startPicker(open.intent);
        Photos.answerItemPicker(picker, photo, photoUri, FOLDER);
        Photos.returnResult(host, open.intent, picker);
        Hosting.idle();
        assertNotNull(shownBitmap(id));
        assertEquals(View.GONE, message(id).getVisibility());
    }

    @Test
    public void tappingThePhotoOpensTheViewerOrSaysWhatIsMissing() {
        int id = addFrame();
        ImageView view = host.getCell(id).findViewById(R.id.photo);
        // A tap opens the folder viewer on the photo, with its mime type and folder type.
        view.performClick();
        Intent viewer = shadowOf(host).getNextStartedActivity();
        assertEquals("com.htc.album.action.VIEW_FOLDER", viewer.getAction());
        assertEquals(photoUri, viewer.getData());
        assertEquals("image/jpeg", viewer.getType());
        assertEquals(FOLDER, viewer.getStringExtra("folder_type"));

        // Once the file is deleted, a tap shows the missing-photo message instead. After 6 s of
        // looper time the message is hidden again.
        assertTrue(photo.delete());
        view.performClick();
        Hosting.idle();
        assertEquals(View.VISIBLE, message(id).getVisibility());
        assertEquals(host.getString(R.string.photo_missing_msg), message(id).getText().toString());
        Hosting.idle(5000);
        Hosting.idle(1000);
        assertEquals(View.GONE, message(id).getVisibility());

        // With the card removed, a tap only shows a toast and starts no activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(host).clearNextStartedActivities();
        view.performClick();
        assertEquals(host.getString(R.string.sdcard_removed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aLongPressHandsTheCellToTheHost() {
        int id = addFrame();
        // On a long press, both the photo and the message view hand the cell to the host;
        // host.onLongClick(null) runs before each one.
        for (int viewId : new int[] {R.id.photo, R.id.message_text}) {
            host.onLongClick(null);
            host.getCell(id).findViewById(viewId).performLongClick();
            assertSame(host.getCell(id), host.getLongPressedCell());
        }
    }

    @Test
    public void rotationResizesTheFrame() {
        int id = addFrame();
        View frame = host.getCell(id).findViewById(R.id.photolayout);
        View photoView = host.getCell(id).findViewById(R.id.photo);
        // Widths are forced to 1 and the background is cleared. The assertions then show that the
        // rotation reapplied the outer and inner dimens and a background.
        frame.getLayoutParams().width = 1;
        photoView.getLayoutParams().width = 1;
        frame.setBackground(null);

        Configuration landscape = new Configuration(host.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.onConfigurationChanged(landscape);
        assertEquals(host.getResources().getDimensionPixelSize(R.dimen.frame_outer_width), frame.getLayoutParams().width);
        assertEquals(host.getResources().getDimensionPixelSize(R.dimen.frame_inner_width),
                photoView.getLayoutParams().width);
        assertNotNull(frame.getBackground());
        // The host keeps running through the configuration change.
        assertFalse(host.isFinishing());
    }

    @Test
    public void theFormatClauseLeavesOutWhatIsNoPhoto() throws Exception {
        // Seven rows go into the external volume: the setUp photo, a png, a video-typed file,
        // Cover.jpg, AlbumArt_1.jpg, a photo under Music/Band and an empty file.
        Uri volume = DeviceStorageManager.getExternalPhotosUri();
        File pictures = Photos.folder("Pictures");
        Photos.insert(volume, Photos.writeJpeg(new File(pictures, "b.png"), 4, 4, 0), "image/png", 1);
        Photos.insert(volume, Photos.writeJpeg(new File(pictures, "clip.mp4"), 4, 4, 0), "video/mp4", 1);
        Photos.insert(volume, Photos.writeJpeg(new File(pictures, "Cover.jpg"), 4, 4, 0), "image/jpeg", 1);
        Photos.insert(volume, Photos.writeJpeg(new File(pictures, "AlbumArt_1.jpg"), 4, 4, 0), "image/jpeg", 1);
        Photos.insertJpeg(new File(Photos.folder("Music/Band"), "c.jpg"), 120, 1);
        File empty = new File(pictures, "empty.jpg");
        assertTrue(empty.createNewFile());
        Photos.insert(volume, empty, "image/jpeg", 1);

        // Sorted by display name, only a.jpg and b.png pass the clause. It leaves out the video
        // type, the Cover and AlbumArt_ names, the Music folder and the zero-length file.
        android.database.Cursor cursor = host.getContentResolver().query(volume, new String[] {"_display_name"},
                PhotoPickerOption.getSupportedImageFormatWhereClause(), null, "_display_name");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("a.jpg", cursor.getString(0));
        cursor.moveToNext();
        assertEquals("b.png", cursor.getString(0));
        cursor.close();
    }
}
