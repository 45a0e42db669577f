/*
 * Stand-in for the platform's media store: a ContentProvider for authority "media" on SQLite, with
 * one images table per volume (external, phoneStorage, internal). It answers queries on
 * content://media/<volume>/images/media[/<id>] and inserts rows as the media scanner would.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves only images tables, unlike the platform's media provider, which also handles audio, video
 * and other media.
 */
public class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final List<String> VOLUMES = Arrays.asList("external", "phoneStorage", "internal");

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, so every row is lost when the process ends,
        // unlike the platform's on-disk store.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String volume : VOLUMES) {
                    db.execSQL("CREATE TABLE " + table(volume) + " (" + ImageColumns._ID
                            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ImageColumns.DATA + " TEXT, "
                            + ImageColumns.DISPLAY_NAME + " TEXT, " + ImageColumns.SIZE + " INTEGER, "
                            + ImageColumns.MIME_TYPE + " TEXT, " + ImageColumns.DATE_TAKEN + " INTEGER, "
                            + ImageColumns.ORIENTATION + " INTEGER DEFAULT 0, " + ImageColumns.BUCKET_ID
                            + " TEXT, " + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(String volume) {
        return "images_" + volume;
    }

    /** The table of an images URI, checked against the volumes and the path's shape. */
    private static String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if ((segments.size() == 3 || segments.size() == 4) && VOLUMES.contains(segments.get(0))
                && "images".equals(segments.get(1)) && "media".equals(segments.get(2))) {
            return table(segments.get(0));
        }
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = tableOf(uri);
        if (uri.getPathSegments().size() == 4) {
            String byId = ImageColumns._ID + "=?";
            selection = selection == null ? byId : "(" + selection + ") AND " + byId;
            List<String> args = new ArrayList<>();
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            args.add(uri.getLastPathSegment());
            selectionArgs = args.toArray(new String[0]);
        }
        Cursor cursor = mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Fills the name, size and bucket of the file at _data when they are not given. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        ContentValues row = new ContentValues(values);
        File file = new File(values.getAsString(ImageColumns.DATA));
        File folder = file.getAbsoluteFile().getParentFile();
        if (!row.containsKey(ImageColumns.DISPLAY_NAME)) {
            row.put(ImageColumns.DISPLAY_NAME, file.getName());
        }
        if (!row.containsKey(ImageColumns.SIZE)) {
            row.put(ImageColumns.SIZE, file.length());
        }
        if (!row.containsKey(ImageColumns.BUCKET_ID)) {
            row.put(ImageColumns.BUCKET_ID, String.valueOf(folder.getPath().toLowerCase().hashCode()));
        }
        if (!row.containsKey(ImageColumns.BUCKET_DISPLAY_NAME)) {
            row.put(ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
        }
        long id = mHelper.getWritableDatabase().insert(table, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the platform's provider returns a MIME type for image
        // URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws for every URI, as update below also does, while the platform's provider deletes
        // and updates the matching rows.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }
}
