package com.htc.photo.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;

import com.android.providers.media.MediaProvider;
import com.htc.photo.widgets.album.DeviceStorageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The device around the widgets: storage, photo files, the media store, and the apps that answer pickers. */
public final class Photos {
    private Photos() {
    }

    public static void setUpDevice() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static void mountPhoneStorage() {
        com.htc.os.Environment.getPhoneStorageDirectory().mkdirs();
    }

    public static File folder(String name) {
        File folder = new File(DeviceStorageManager.getExternalStoragePath(), name);
        folder.mkdirs();
        return folder;
    }

    /** A w x h JPEG of one colour, written to file. */
    public static File writeJpeg(File file, int w, int h, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Inserts file into the media store as the media scanner would. */
    public static Uri insert(Uri volume, File file, String mimeType, long dateTaken) {
        return insert(volume, file, mimeType, dateTaken, 0);
    }

    public static Uri insert(Uri volume, File file, String mimeType, long dateTaken, int orientation) {
        ContentValues values = new ContentValues();
        values.put(ImageColumns.DATA, file.getPath());
        values.put(ImageColumns.MIME_TYPE, mimeType);
        values.put(ImageColumns.DATE_TAKEN, dateTaken);
        values.put(ImageColumns.ORIENTATION, orientation);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(volume, values);
    }

    /** The media store's bucket id of an inserted photo. */
    public static String bucketOf(Uri photo) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(photo,
                new String[] {ImageColumns.BUCKET_ID}, null, null, null);
        cursor.moveToFirst();
        String bucket = cursor.getString(0);
        cursor.close();
        return bucket;
    }

    public static String mimeType(File photo) {
        return photo.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
    }

    /** A JPEG as wide as width, in the external volume; its width tells which photo a view shows. */
    public static Uri insertJpeg(File file, int width, long dateTaken) throws IOException {
        writeJpeg(file, width, 90, Color.rgb(20, 120, 200));
        return insert(DeviceStorageManager.getExternalPhotosUri(), file, "image/jpeg", dateTaken);
    }

    /** What the album app's folder picker answers for a folder (or, with a phone volume, an album on both storages). */
    public static Intent folderPickerResult(Uri volume, String where, String[] args, String folderType, Uri phone) {
        Intent result = new Intent();
        result.putExtra("image_uri", volume);
        result.putExtra("image_where", where);
        result.putExtra("image_args", args);
        result.putExtra("folder_type", folderType);
        if (phone != null) {
            result.putExtra("image_uri_phone", phone);
        }
        return result;
    }

    /** The album app's item picker: answers the next started request of picker with photo cropped as asked. */
    public static Intent answerItemPicker(Activity picker, File photo, Uri uri, String folderType) {
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        Intent ask = request.intent;
        Bitmap full = BitmapFactory.decodeFile(photo.getPath());
        Bitmap cropped = Bitmap.createScaledBitmap(full, ask.getIntExtra("outputX", 0), ask.getIntExtra("outputY", 0), true);
        Intent result = new Intent();
        result.putExtra("data", cropped);
        result.putExtra("filepath", photo.getPath());
        result.putExtra("mime_type", mimeType(photo));
        result.putExtra("fileuri", uri.toString());
        result.putExtra("folder_type", folderType);
        shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, result);
        return ask;
    }

    /** Hands the finished activity's result to whoever asked for it with request. */
    public static void returnResult(Activity asker, Intent request, Activity finished) {
        shadowOf(asker).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
