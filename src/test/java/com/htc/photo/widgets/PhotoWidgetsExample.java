/*
 * Plays the home host's part for both photo widgets on a real folder of photos. It first seeds the
 * Robolectric media store with each photo, then adds a photo frame by answering the item picker.
 * It adds an album by answering the folder request that PhotoAlbumWidgetActivity starts. It then
 * drags and taps the album and re-creates both widgets by id in a new host. After each step, show
 * prints the visible bitmaps and texts and saves a numbered screenshot. Each picker result must be
 * delivered to the picker before returnResult copies that picker's result code and intent back to
 * the host.
 */
package com.htc.photo.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.home.WidgetHostActivity;
import com.htc.photo.widgets.album.AlbumParentItem;
import com.htc.photo.widgets.album.DeviceStorageManager;
import com.htc.photo.widgets.album.PhotoAlbumWidgetActivity;
import com.htc.photo.widgets.album.PhotoAlbumWidgetItem;
import com.htc.photo.widgets.photoframe.PhotoParentItem;
import com.htc.photo.widgets.photoframe.PhotoPickerOption;
import com.htc.photo.widgets.photoframe.PhotoWidgetItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does the home-screen host's part on a folder of the user's photos, printing what the
 * widgets show after each step and writing a PNG of the host's screen to target/example/.
 * Run it with: mvn -q test -Dtest=PhotoWidgetsExample -Dphotos=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoWidgetsExample {
    /**
     * Replaced by a fresh host in the last step, so show always describes the host currently in
     * use.
     */
    private WidgetHostActivity host;
    /**
     * Counts show calls, which numbers both the printed lines and the PNG files, starting at 1.
     */
    private int step;

    @Test
    public void run() throws Exception {
        // With no -Dphotos property the name is empty, and the run only prints usage, so a plain
        // test run still passes.
        String dirName = System.getProperty("photos", "");
        // The filter keeps names ending in .jpg, .jpeg or .png in any case; listFiles gives null
        // when the path is not a readable directory.
        File[] files = dirName.isEmpty() ? null
                : new File(dirName).listFiles((d, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png)"));
        if (files == null || files.length == 0) {
            System.out.println("Pass a folder holding JPEG or PNG photos: mvn -q test -Dtest=PhotoWidgetsExample -Dphotos=DIR");
            return;
        }
        // Sorting makes files[0] the first file inserted, so first is its uri and the photo frame
        // shows that same file.
        Arrays.sort(files);
        // The media provider must be registered and external storage mounted before any insert
        // reaches the content resolver.
        Photos.setUpDevice();
        Uri first = null;
        for (File file : files) {
            // as the media scanner would: the path, the type, the file's date and its EXIF orientation
            Uri uri = Photos.insert(Media.EXTERNAL_CONTENT_URI, file.getAbsoluteFile(), Photos.mimeType(file),
                    file.lastModified(), degrees(new ExifInterface(file.getPath())
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
            // Keeps only the uri of the first file inserted.
            first = first == null ? uri : first;
        }
        // The bucket id comes back from the media store and feeds both the folder type and the
        // album's bucket_id=? argument.
        String bucket = Photos.bucketOf(first);
        // Builds a folder type of the form kind, bucket id, folder name, separated by spaces, the
        // same shape DeviceStorageManagerTest uses.
        String folderType = DeviceStorageManager.LOCAL_FOLDER + " " + bucket + " " + new File(dirName).getName();
        host = Hosting.startHost().get();

        // Choosing the frame's group item makes the host start a picker for a result, which the
        // next line reads back.
        host.selectGroupItem(new PhotoParentItem(), 0);
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        // The picker is built from a copy of the host's request, so it sees the same extras the
        // host sent.
        PhotoPickerOption picker = Robolectric.buildActivity(PhotoPickerOption.class, new Intent(open.intent)).setup().get();
        // Answers the picker's own crop request with files[0], scaled to the outputX and outputY
        // it asked for.
        Photos.answerItemPicker(picker, files[0].getAbsoluteFile(), first, folderType);
        // Sends the picker's final result back to the host under the host's original request
        // intent.
        Photos.returnResult(host, open.intent, picker);
        Hosting.idle();
        show("photo frame added with " + files[0].getName());

        host.selectGroupItem(new AlbumParentItem(), 0);
        open = shadowOf(host).getNextStartedActivityForResult();
        // Building this activity runs its onCreate, which starts the folder request read on the
        // next line.
        PhotoAlbumWidgetActivity albumPicker = Robolectric.buildActivity(PhotoAlbumWidgetActivity.class,
                new Intent(open.intent)).setup().get();
        IntentForResult folder = shadowOf(albumPicker).getNextStartedActivityForResult();
        // The answer restricts the query to supported image formats in this one bucket; a null
        // phone uri leaves out image_uri_phone.
        shadowOf(albumPicker).receiveResult(folder.intent, Activity.RESULT_OK, Photos.folderPickerResult(
                Media.EXTERNAL_CONTENT_URI, PhotoPickerOption.getSupportedImageFormatWhereClause() + " AND bucket_id=?",
                new String[] {bucket}, folderType, null));
        Photos.returnResult(host, open.intent, albumPicker);
        Hosting.idle();
        // The album's prefetch threads load images off the main looper, so the screenshot waits
        // until none of them is runnable.
        Hosting.awaitPrefetch();
        show("album added with " + dirName);

        // The album was added second, so it is at index 1; the frame is at index 0 and is re-added
        // from there later.
        int album = host.getWidgetIds().get(1);
        View touchArea = host.getCell(album).findViewById(R.id.touch_area);
        // Moves from y=200 to y=60, an upward drag of 140 pixels sent as five moves.
        Hosting.touch(touchArea, 200, 60);
        // Moves the main looper's clock on by 100 ms so work posted with a delay of up to that
        // length also runs.
        Hosting.idle(100);
        Hosting.awaitPrefetch();
        show("album dragged upward");
        // Clears earlier starts so the activity read afterwards can only come from the tap.
        shadowOf(host).clearNextStartedActivities();
        // Equal start and end points send only down and up, which is a tap.
        Hosting.touch(touchArea, 150, 150);
        Hosting.idle();
        Intent viewer = shadowOf(host).getNextStartedActivity();
        show("album tapped, started " + viewer.getAction() + " " + viewer.getData() + " " + viewer.getType());

        // The ids are read before the old host is replaced, since the new host starts with no
        // widgets.
        List<Integer> ids = host.getWidgetIds();
        host = Hosting.startHost().get();
        // Adding by the old id with no intent is what re-creates each widget, unlike the catalogue
        // test's new ids.
        host.addWidget(new PhotoWidgetItem(), ids.get(0), null);
        host.addWidget(new PhotoAlbumWidgetItem(), ids.get(1), null);
        Hosting.idle();
        show("both re-created by id in a new host");
    }

    /**
     * Turns an EXIF orientation into the degrees stored in the media store; flips, transposes and
     * unknown values all give 0.
     */
    private static int degrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Prints one line of what each widget shows and writes the host's screen as a PNG. */
    private void show(String what) throws Exception {
        // Collects one entry per visible image or text across every widget cell, in widget-id
        // order.
        List<String> shown = new ArrayList<>();
        for (int id : host.getWidgetIds()) {
            describe(host.getCell(id), shown);
        }
        step++;
        View screen = host.getWindow().getDecorView();
        // Both sides are at least 1 because Bitmap.createBitmap throws on a zero width or height,
        // as happens before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Two-digit names such as 01.png keep the files in step order when listed.
        File png = new File("target/example", String.format("%02d.png", step));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(step + ". " + what + ": " + String.join(", ", shown) + " -> " + png);
    }

    /**
     * Walks the view tree depth first, adding a short description of each visible leaf that shows
     * something.
     */
    private void describe(View view, List<String> shown) {
        // A hidden view hides its whole subtree, so nothing below it is described.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with no id are listed with an empty name instead of failing the resource lookup.
        String name = view.getId() == View.NO_ID ? "" : host.getResources().getResourceEntryName(view.getId());
        // Only bitmap-backed images are reported, as their pixel size, for example "photo 120x90".
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            shown.add(name + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(name + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
