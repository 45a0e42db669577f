/*
 * Runs a 4x4 home-screen photo album widget that shows one image at a time in two stacked frames
 * and switches to the neighbouring image on a vertical drag. Its setting is a content URI, a
 * selection, arguments and a folder string, taken from a picker result intent or from stored
 * Properties. queryPhotos turns MediaStore rows into an array and hands it to a caching iterator
 * that maps rows to Images. Codes sent through mHandler are handled in handleMessage (full-size
 * decodes, resume steps), and those sent through mUiHandler in handleUiMessage (binding bitmaps,
 * message views). A drag starts a cross-fade whose progress comes from a manipulated interpolator,
 * whose end or reverse callback commits the switch and schedules a full-size decode.
 */
package com.htc.photo.widgets.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.home.AbstractWidgetView;
import com.htc.home.WidgetCellLayout;
import com.htc.photo.widgets.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Besides being the widget view, it receives raw touches on the gesture area, end and reverse
 * callbacks from the shared interpolator, the end-of-fetch callback from the iterator, and insert
 * and remove callbacks from the iterator's image cache.
 */
public class PhotoAlbumWidgetView extends AbstractWidgetView implements View.OnTouchListener,
        ManipulateInterpolator.InterpolatorListener, ContinuousFetchIterator.FetchListener,
        CacheMap.DataListener<String, Image> {

    private static final boolean jLOGV = false;
    private static final boolean sLOGV = false;
    private static final String LOG_TAG = "PhotoAlbumWidgetView";

    /**
     * Keys shared by the picker result extras and the stored Properties. KEY_IMAGE_ARGS (a
     * String[]) and KEY_SAVE_BMP (a byte[]) go in with put rather than setProperty, so they are
     * read back with get and a cast.
     */
    private static final String KEY_IMAGE_URI = "image_uri";
    private static final String KEY_IMAGE_WHERE = "image_where";
    private static final String KEY_IMAGE_ARGS = "image_args";
    private static final String KEY_ALBUM_FOLDER = "folder_type";
    private static final String KEY_IMAGE_PHONE_URI = "image_uri_phone";
    private static final String KEY_IMAGE_FILE_NAME = "image_name";
    private static final String KEY_SAVE_BMP = "save_bmp";

    /**
     * Action of the viewer launched on a tap, and the folder-type strings that open the stored
     * folder_type value.
     */
    private static final String Time_Stamp = "TimeStamp";
    private static final String ACTION_LAUNCH_ALBUM = "com.htc.album.action.VIEW_FOLDER";

    // Folder types; the first token of the stored folder_type value
    public static final String ALL_PHOTOS = "com.htc.HTCAlbum.ALL_PHOTOS";

    public static final String ALL_VIDEOS = "com.htc.HTCAlbum.ALL_VIDEOS";

    public static final String ALL_DOWNLOADS = "com.htc.HTCAlbum.ALL_DOWNLOADS";

    public static final String CAMERA_SHOTS = "com.htc.HTCAlbum.CAMERA_SHOTS";

    public static final String LOCAL_FOLDER = "com.htc.HTCAlbum.LOCAL_FOLDER";

    public static final String MY_FAVORITES = "com.htc.HTCAlbum.MY_FAVORITES";

    public static final String PHONE_STORAGE = "com.htc.HTCAlbum.PHONE_STORAGE";

    public static final String KEY_COMBINED_FOLDER_NONE = "uncombined";

    public static final String KEY_COMBINED_FOLDER_POSITIVE = "combined";

    /**
     * Message codes. LOAD_FULL_SIZE_BMP, CURRENT_PHOTO_LOAD_FULL_SIZE,
     * REVERSE_PHOTO_LOAD_FULL_SIZE, ANIMATION_CHECK and DIABLE_BLOCK_ANIMATION are switched on in
     * handleMessage; PHOTO_SHOW, PHOTO_SET_SHOWING_PRESENT, SET_FULL_SIZE_BMP_TO_VIEW,
     * SET_PROGRESS_LABEL and the message-view codes in handleUiMessage.
     */
    private static final int REVERSE_PHOTO_LOAD_FULL_SIZE = 7036;
    private static final int PHOTO_SET_SHOWING_PRESENT = 7001;
    private static final int PHOTO_SHOW = 7000;
    private static final int MSG_HIDE = 7003;
    private static final int MSG_SHOW = 7002;
    private static final int DEFAULT_MSG = 7004;
    private static final int ANIMATION_CHECK = 7005;
    private static final int START_ANIMATION = 7007;
    private static final int SET_PROGRESS_LABEL = 7008;

    /**
     * Not message codes: UPDATE_TOP, UPDATE_BOTTOM and UPDATE_BOTH go in arg1 of
     * SET_FULL_SIZE_BMP_TO_VIEW to say which frame or frames to rebind, and REMOVE_TAG goes in its
     * arg2.
     */
    private static final int UPDATE_TOP = 7033;
    private static final int UPDATE_BOTTOM = 7032;
    private static final int UPDATE_BOTH = 7031;
    private static final int REMOVE_TAG = 7030;
    private static final int LOAD_FULL_SIZE_BMP = 7034;
    private static final int TOUCH_MODE_REST = 0;
    private static final int TOUCH_MODE_TAP = 1;
    private static final int TOUCH_MODE_SCROLL = 2;
    private static final int TOUCH_SLOP = ViewConfiguration.getTouchSlop();
    private static final int DIABLE_BLOCK_ANIMATION = 7009;
    private static final int MSG_REMOVE = 7010;
    private static final int SET_FULL_SIZE_BMP_TO_VIEW = 7011;
    private static final int CURRENT_PHOTO_LOAD_FULL_SIZE = 7035;
    /**
     * Delay in milliseconds between a pause and the closing of the iterator's cache. A resume
     * within those 5 seconds cancels the close, so the cache survives short pauses.
     */
    private static final int TIMEOUT_CLEAR_IMAGE_CACHE = 5000;

    /**
     * mState is STATE_NULL before init and after cleanUpUI, STATE_PAUSED after init and after a
     * pause, and STATE_ACTIVE after message code 1. In STATE_NULL, SET_FULL_SIZE_BMP_TO_VIEW is
     * ignored.
     */
    private static final short STATE_NULL = 6;
    private static final short STATE_ACTIVE = 7;
    private static final short STATE_PAUSED = 8;

    /**
     * PHOTO_SWITCH_UP moves to a higher index and PHOTO_SWITCH_DOWN to a lower one. With the
     * date-taken-descending sort, index 0 is the newest photo. isToNext true maps to UP.
     */
    private final int PHOTO_SWITCH_UP = -1;
    private final int PHOTO_SWITCH_DOWN = 1;

    /**
     * mInterpulatorEnd is false while a started switch is not yet committed, and it guards
     * onInterpolatorEnd and onInterpolatorReverse against running twice. mInterpulatorFinish is
     * false until the running animation has been cut short with scaleDuration(0).
     * MyAnimationSet.run clears both.
     */
    private boolean mInterpulatorEnd = true;
    private boolean mInterpulatorFinish = true;

    private boolean isActionDown = false;
    private boolean isFirstActionMove = false;

    /**
     * True after an upward drag (deltaY < 0). It decides which frame holds the current image and
     * which holds the incoming one, and which frame each full-size decode targets.
     */
    private boolean isToNext = true;

    /**
     * Set when a new album is picked, so that the first bitmap loaded afterwards is saved once as
     * the PNG fallback. loadFirstPhotos clears it even when there is no bitmap to save.
     */
    private boolean mSaveFullPhotoWidget = false;
    private boolean isMediaMounted = false;
    private boolean isImageCursorReady = false;
    private boolean isMediaContentChanged = false;
    private boolean isGestureReady = false;
    private boolean isDirectConfirm = true;
    private boolean isBlockAnimation = false;
    /**
     * Set by setShowingNext when the incoming image is still a TYPE_EXIF placeholder.
     * onInterpolatorEnd then schedules a full-size decode, and a successful decode clears it.
     */
    private boolean isImageLoadFromExif = false;

    private short mState = STATE_NULL;

    private String mDefauiltPhotoName = null;

    /**
     * getImageRows finds each column by name, so the projection order does not matter. The sort
     * puts the newest DATE_TAKEN first and breaks ties by descending _ID.
     */
    private String mImageProj[] = {Media.DATA, Media.MIME_TYPE, Media._ID, Media.ORIENTATION};
    private String mImageSort = Media.DATE_TAKEN + " DESC," + Media._ID + " DESC";
    private Uri mImageURI;
    private String mImageWhere;
    private String[] mImageArgs;
    private Cursor mImageCursor;
    private MyChangeObserver mImageObserver;
    private ImageCursorRow[] mImageRows;

    private Uri mImagePhoneURI;
    private Cursor mImagePhoneCursor;
    private MyChangeObserver mImagePhoneObserver;

    /**
     * Mapper and iterator are rebuilt on every successful queryPhotos. The iterator keeps about
     * cacheSize decoded Images around the current position and is the only source of Images.
     */
    private ImageRow2ImageMapper r2imapper;
    private ArrayContinuousIterator<ImageCursorRow, Image> mBmpIter = null;
    private int dataColumnIndex = 0;
    private int cacheSize = 5;
    private int mImageCount = 0;
    /**
     * Snapshot taken by mResumeOperations before a requery, so that the old position can be kept
     * when the image count has not changed.
     */
    private int mBeforeRequeryCount = 0;
    private int mCurrentPosition = -1;
    private int mLastPosition = -1;
    protected int mResizeWidth;
    protected int mResizeHeight;
    protected int mImgOffsetX;
    protected int mImgOffsetY;

    private long mAniCheckDuration = 1000;
    /**
     * 10 MiB cap handed to the mapper and to ImageUtility.loadBitmap for full-size decodes.
     */
    private long mImgSizeLimit = (10 * 1024 * 1024);
    private float mdistanceX = 0;
    private float mdistanceY = 0;

    private float downX;
    private float downY;

    private int pointsCount;
    private int mTouchMode;

    private Intent mIntentCache = null;

    private GestureDetector mGestureDector;
    private View mWidgetView;
    private ImageView mPhotoTop;
    private ImageView mPhotoBottom;
    private View mTop;
    private View mBottom;
    private View mLining;
    private View mGestureArea;
    private View mMsgView;
    private TextView mMsgText;
    private VelocityTracker mVelocityTracker;

    private String mAlbumFolder;
    private String mFolderCombinedStatus = KEY_COMBINED_FOLDER_NONE;

    private RelativeLayout mProgress;

    private Toast mToast;

    private ExtraMediaBroadcastReceiver mReceiver;

    private MyAnimationSet animSet;

    private Animation fade_in;
    private Animation fade_in_2;
    private Animation fade_out;
    private Animation fade_in_r;
    private Animation fade_in_2_r;
    private Animation fade_out_r;

    private Animation mFadeIn;
    private Animation mFadeIn2;
    private Animation mFadeOut;

    private ManipulateInterpolator mInterpulator;

    private Bitmap mEmptyBmp;
    private Drawable mLiningBkg;
    private Image imageCurrent; // showing image
    private Image imageNext; // preparing showing image

    /**
     * Posted 1500 ms after message code 1. If an observer saw the media change, it requeries. When
     * the count is unchanged it reloads at the old position; for example, 12 images before and
     * after at position 4 reloads at 4. When the count changed, for example from 12 to 13, it
     * restarts at 0. If nothing changed, it only asks for a full-size decode of the current image.
     */
    private Runnable mResumeOperations = new Runnable() {

        @Override
        public void run() {
            if (isMediaContentChanged) {
                mBeforeRequeryCount = mImageCount;
                mLastPosition = mCurrentPosition;
                if (queryPhotos()) {
                    if (mBeforeRequeryCount != mImageCount) {
                        loadFirstPhotos(0);
                    } else {
                        mCurrentPosition = mLastPosition;
                        loadFirstPhotos(mLastPosition);
                    }
                }
            } else {
                mHandler.sendEmptyMessage(CURRENT_PHOTO_LOAD_FULL_SIZE);
            }
        }

    };

    /**
     * Posted TIMEOUT_CLEAR_IMAGE_CACHE ms after a pause to close the iterator and free its cached
     * bitmaps. Message code 1 cancels it and restarts the iterator if it was already closed.
     */
    private Runnable mPauseClearCacheOperations = new Runnable() {

        @Override
        public void run() {
            if (mBmpIter != null) {
                mBmpIter.close();
            }
        }
    };

    /**
     * Gives the initial mount flag from whether any storage is active. isMediaMounted(Uri, Uri)
     * refines it once the album's URIs are known.
     */
    public PhotoAlbumWidgetView() {

        isMediaMounted = true;
        if (DeviceStorageManager.noActiveStorage(true)) {
            isMediaMounted = false;
            Log.w(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][PhotoAlbumWidgetView]: Not mounted");
        } else {
            Log.w(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][PhotoAlbumWidgetView]: mounted");
        }
    }

    public int getLayoutResource() {
        return R.layout.photo_multi_4x4;
    }

    public int getSpanX() {
        return 4;
    }

    public int getSpanY() {
        return 4;
    }

    public int getResizedW() {
        return mResizeWidth;
    }

    public int getResizedH() {
        return mResizeHeight;
    }

    /**
     * Both the album picker and the tap-launched viewer use mWidgetId as their request code. Any
     * non-null result intent is therefore read as a new album setting: it is requeried and stored,
     * and the "no album" message is swapped back for the frames. The running animation is always
     * cut short.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            mIntentCache = intent;
            queryByPickResult(intent);
            if (mMsgView.getVisibility() == View.VISIBLE) {
                mMsgView.setVisibility(View.GONE);
                mTop.setVisibility(View.VISIBLE);
                mBottom.setVisibility(View.VISIBLE);
                mLining.setVisibility(View.VISIBLE);
            }
        }
        animSet.scaleDuration(0);
    }

    @Override
    public void onLayoutInflated(View view, int id, final Intent intent) {
        Log.d(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][onLayoutInflated]: Begin");
        super.onLayoutInflated(view, id, intent);
        setView(view);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                init(intent);
            }

        });

        Log.d(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][onLayoutInflated]: End");
    }

    @Override
    public void onLayoutRemoved() {
        cleanUpUI();
        cleanUpHelperThread();
        super.onLayoutRemoved();
    }

    private void cleanUpHelperThread() {
        if (mHandler != null && mPauseClearCacheOperations != null) {
            mHandler.removeCallbacks(mPauseClearCacheOperations);
        }

    }

    /**
     * Recycles the shown bitmaps, closes cursors, observers and the iterator, deletes the saved
     * PNG from the host's private files, and unregisters the media receiver. Returning to
     * STATE_NULL makes any SET_FULL_SIZE_BMP_TO_VIEW still queued a no-op.
     */
    private void cleanUpUI() {

        Log.d(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][cleanUpUI]: Begin");

        cleanBitmap();
        cleanUp();
        if (mInterpulator != null) {
            mInterpulator.setOnInterpolatorListener(null);
        }
        if (mDefauiltPhotoName != null) {
            mHostActivity.deleteFile(mDefauiltPhotoName);
        }
        if (null != mReceiver) {
            mResContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mState = STATE_NULL;

        mLining.setBackgroundDrawable(null);
        mLiningBkg = null;

        Log.d(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][cleanUpUI]: End");

    }

    public void onActivityResume() {
        Log.d(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][onActivityResume]: ");
    }

    @Override
    public void onActivityDestroy() {

        Log.d(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][onActivityDestroy]: Begin");

        cleanUpUI();
        cleanUpHelperThread();
        super.onActivityDestroy();

        System.gc();
        Log.d(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][onActivityDestroy]: End");

    }

    /**
     * Runs on mHandler. A non-null intent is a fresh pick; otherwise the setting comes from the
     * host's stored Properties, and null Properties leads to the "no album set" message. The media
     * receiver is registered last, and the widget waits in STATE_PAUSED for message code 1.
     */
    private void init(final Intent intent) {

        Log.d(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][init]: Begin");

        mGestureDector = new GestureDetector(mResContext, mGestureListener);

        setAnimation();

        if (intent != null) {
            queryByPickResult(intent);
        } else {
            Properties props = mHost.load();
            queryByProperties(props);
        }

        mEmptyBmp = BitmapFactory.decodeResource(mResContext.getResources(), R.drawable.blank);
        mLiningBkg = mResContext.getResources().getDrawable(R.drawable.photo_frame_rot);
        if (mLiningBkg instanceof BitmapDrawable) {
            ((BitmapDrawable) mLiningBkg).setDither(false);
        }
        setIntentRceiver();

        mState = STATE_PAUSED;

        Log.d(LOG_TAG, "[AlbumWidget][PhotoAlbumWidgetView][init]: End");

    }

    /**
     * Reads the stored setting and calibrates it once. It then works out the mount state and
     * queries. If the query yields nothing on the first inflate and a PNG name was saved, the
     * saved PNG is shown so the widget is not blank.
     */
    private void queryByProperties(Properties props) {

        if (props != null) {
            mImageURI = Uri.parse(props.getProperty(KEY_IMAGE_URI));
            mImageWhere = props.getProperty(KEY_IMAGE_WHERE);
            mImageArgs = (String[]) props.get(KEY_IMAGE_ARGS);
            mAlbumFolder = props.getProperty(KEY_ALBUM_FOLDER);
            mDefauiltPhotoName = props.getProperty(KEY_IMAGE_FILE_NAME);

            String phoneURI = props.getProperty(KEY_IMAGE_PHONE_URI, null);
            if (phoneURI != null) {
                mImagePhoneURI = Uri.parse(phoneURI);
            } else {
                mImagePhoneURI = null;
            }

            doDataCalibration(props);

            isMediaMounted(mImageURI, mImagePhoneURI);
            if (queryPhotos()) {
                loadFirstPhotos();
            } else {
                if (isFirstInflated() && mDefauiltPhotoName != null) {
                    photoFromProperties(props);
                }

            }

        } else {
            showDefaultMsg();
        }
    }

    /**
     * Runs once per stored setting: the marker is set on the in-memory props before any check, but
     * it reaches storage only through the store call at the end. Bucket ids and paths of older
     * settings are rewritten to match what the current MediaStore returns.
     */
    private void doDataCalibration(Properties props) {

        String calibratedData = props.getProperty("data_calibration", null);
        if (calibratedData != null) {
            Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] data has been calibrated!!");
            return;
        } else {
            props.setProperty("data_calibration", "data_calibration");
        }

        if (mAlbumFolder == null || mImageURI == null || mImageWhere == null) {
            return;
        }

        // Folder string layout is "type bucketId bucketName...", split on whitespace. Extra tokens
        // are joined back into the name with single spaces. For example, "LOCAL_FOLDER 123 My
        // Trip" gives type LOCAL_FOLDER, id "123" and name "My Trip". Any missing part stops
        // calibration.
        StringTokenizer st = new StringTokenizer(mAlbumFolder);
        String bucketId = null;
        String type = null;
        String bucketName = null;
        type = st.nextToken();
        if (st.hasMoreTokens()) {
            bucketId = st.nextToken();
        }
        if (st.hasMoreTokens()) {
            bucketName = st.nextToken();
        }
        while (st.hasMoreTokens()) {
            bucketName += " " + st.nextToken();
        }

        if (bucketId == null || type == null || bucketName == null) {
            return;
        }

        Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] starting calibration");
        Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] mImageUri = " + mImageURI);
        Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] mImageWhere = " + mImageWhere);
        Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] mAlbumFolder = " + mAlbumFolder);

        // Camera and download folders only have their path arguments prefixed in place. For
        // example, "/sdcard/DCIM" becomes "/mnt/sdcard/DCIM". The changed array is then put back
        // into props.
        if (CAMERA_SHOTS.equals(type) || ALL_DOWNLOADS.equals(type)) {
            int argNum = (mImageArgs != null) ? mImageArgs.length : 0;
            String dir = null;
            if (argNum > 0) {
                for (int i = 0; i < argNum; i++) {
                    dir = "/mnt" + mImageArgs[i];
                    mImageArgs[i] = dir;
                    Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] new mImageArgs: " + dir);
                }
                props.put("image_args", mImageArgs);

            }
        } else if (LOCAL_FOLDER.equals(type) || PHONE_STORAGE.equals(type)) {

            // Local and phone folders keep the stored where-clause up to its last "AND" and
            // replace what follows with a match on the escaped bucket display name. With no "AND",
            // the name match stands alone. Rows with that name are then searched for a bucket
            // whose old-style id equals the stored one.
            int rindex = mImageWhere.lastIndexOf("AND");
            String newWhere = Media.BUCKET_DISPLAY_NAME + "=" + DatabaseUtils.sqlEscapeString(bucketName);
            if (-1 != rindex) {
                newWhere = mImageWhere.substring(0, rindex) + " AND " + newWhere;
            }

            Cursor localCursor = mHostActivity.getContentResolver().query(mImageURI,
                    new String[] {Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME}, newWhere, null, null);
            String cachedBucketId = null;

            while (localCursor != null && localCursor.moveToNext()) {
                String froyoBucketId = localCursor
                        .getString(localCursor.getColumnIndex(Media.BUCKET_ID));

                // To prevent the cursor data from duplicating
                if (froyoBucketId == null || !froyoBucketId.equals(cachedBucketId)) {
                    cachedBucketId = froyoBucketId;
                } else {
                    continue;
                }

                String dataPath = localCursor.getString(localCursor.getColumnIndex(Media.DATA));
                String eclairBucketId = computeEclairBucketValues(dataPath);

                // On a match, the folder string and the where-clause are rebuilt around the
                // current bucket id, and the loop stops at the first match. With no match, both
                // keep their stored values.
                if (eclairBucketId.equals(bucketId)) {
                    // update to froyo values
                    bucketId = froyoBucketId;
                    mAlbumFolder = type + " " + bucketId + " " + bucketName;
                    mImageWhere = newWhere + " AND " + Media.BUCKET_ID + "='" + bucketId + "'";
                    break;
                }
            }

            if (localCursor != null) {
                localCursor.close();
            }
        } else {
            Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] no need to do calibration, folder type = " + type);
        }

        // Folder and where-clause are written back whether or not a match changed them, so the
        // stored marker and these values stay together.
        props.setProperty(KEY_ALBUM_FOLDER, mAlbumFolder);
        props.setProperty(KEY_IMAGE_WHERE, mImageWhere);
        mHost.store(props);

        Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] calibration completed!!");
        Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] mImageUri = " + mImageURI);
        Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] mImageWhere = " + mImageWhere);
        Log.d(LOG_TAG, "[PhotoAlbumWidgetView][doDataCalibration] mAlbumFolder = " + mAlbumFolder);

    }

    /*
     * Old-style bucket id: hash of the lower-cased parent directory path with "/mnt" removed.
     */
    private String computeEclairBucketValues(String dataPath) {
        // Worked example: "/mnt/sdcard/DCIM/a.jpg" gives the parent "/mnt/sdcard/dcim" after
        // lower-casing. Removing every "/mnt" leaves "/sdcard/dcim", whose String.hashCode is
        // returned in decimal. A path with no parent hashes "/".
        File parentFile = new File(dataPath).getParentFile();

        if (null == parentFile) {
            parentFile = new File("/");
        }

        String path = parentFile.toString().toLowerCase();

        String keyPart = path.replace("/mnt", "");

        return String.valueOf(keyPart.hashCode());
    }

    /**
     * A pick result needs a KEY_IMAGE_URI extra, because its toString is stored without a null
     * check. The fallback PNG name comes from the current time in milliseconds. The stored props
     * carry the calibration marker from the start, so doDataCalibration returns early for a picked
     * setting.
     */
    private void queryByPickResult(Intent intent) {
        mSaveFullPhotoWidget = true;
        mImageURI = intent.getParcelableExtra(KEY_IMAGE_URI);
        mImageWhere = intent.getStringExtra(KEY_IMAGE_WHERE);
        mImageArgs = intent.getStringArrayExtra(KEY_IMAGE_ARGS);
        mAlbumFolder = intent.getStringExtra(KEY_ALBUM_FOLDER);
        mDefauiltPhotoName = Long.toString(System.currentTimeMillis()) + ".png";
        mImagePhoneURI = intent.getParcelableExtra(KEY_IMAGE_PHONE_URI);

        isMediaMounted(mImageURI, mImagePhoneURI);

        Properties props = new Properties();
        props.setProperty("data_calibration", "data_calibration");
        props.setProperty(KEY_IMAGE_URI, mImageURI.toString());

        if (mImagePhoneURI != null) {
            props.setProperty(KEY_IMAGE_PHONE_URI, mImagePhoneURI.toString());
        }

        if (mImageWhere != null) {
            props.setProperty(KEY_IMAGE_WHERE, mImageWhere);
        }

        if (mImageArgs != null && mImageArgs.length > 0) {
            props.put(KEY_IMAGE_ARGS, mImageArgs);
        }

        if (mAlbumFolder != null) {
            props.setProperty(KEY_ALBUM_FOLDER, mAlbumFolder);
        }
        props.setProperty(KEY_IMAGE_FILE_NAME, mDefauiltPhotoName);

        mHost.store(props);

        if (queryPhotos()) {
            loadFirstPhotos();
        }
    }

    /**
     * All six fades share one ManipulateInterpolator, so a single interpolation value moves the
     * whole cross-fade, and this view gets its end and reverse callbacks. animSet slot 0 is
     * mBottom (fading in) and slot 1 is mTop (fading out); setView must already have run for those
     * views to exist.
     */
    private void setAnimation() {

        fade_in = AnimationUtils.loadAnimation(mResContext, R.anim.fade_in);
        fade_in_2 = AnimationUtils.loadAnimation(mResContext, R.anim.fade_in_2);
        fade_out = AnimationUtils.loadAnimation(mResContext, R.anim.fade_out);

        fade_in_r = AnimationUtils.loadAnimation(mResContext, R.anim.fade_in_reverse);
        fade_in_2_r = AnimationUtils.loadAnimation(mResContext, R.anim.fade_in_2_reverse);
        fade_out_r = AnimationUtils.loadAnimation(mResContext, R.anim.fade_out_reverse);

        mInterpulator = new ManipulateInterpolator();

        fade_in.setInterpolator(mInterpulator);
        fade_in_2.setInterpolator(mInterpulator);
        fade_out.setInterpolator(mInterpulator);
        fade_in_r.setInterpolator(mInterpulator);
        fade_in_2_r.setInterpolator(mInterpulator);
        fade_out_r.setInterpolator(mInterpulator);

        mInterpulator.setOnInterpolatorListener(this);

        animSet = new MyAnimationSet(new View[] {mBottom, mTop});
        animSet.mAnim[0] = fade_in;
        animSet.mAnim[1] = fade_out;

    }

    /**
     * Takes the inner photo size from resources as the decode target. It turns off dithering on
     * frame backgrounds and caches each frame's drawing. Long presses on the touch area or the
     * message view are passed to the host activity with the widget's parent cell layout. Returning
     * false leaves them unconsumed.
     */
    private void setView(View view) {
        mWidgetView = view;

        Resources res = mResContext.getResources();
        mResizeWidth = res.getDimensionPixelSize(R.dimen.album_inner_width);
        mResizeHeight = res.getDimensionPixelSize(R.dimen.album_inner_height);

        // filter bitmaps drawn from the host's drawing cache
        ((WidgetCellLayout) mHostView).getCachePaint().setFilterBitmap(true);

        mProgress = (RelativeLayout) view.findViewById(R.id.progress_frame);
        setMProgressVisibility(View.GONE);

        mPhotoTop = (ImageView) view.findViewById(R.id.photo_top);
        mPhotoBottom = (ImageView) view.findViewById(R.id.photo_bottom);

        mLining = view.findViewById(R.id.photo_lining_frame);
        Drawable liningBkg = mLining.getBackground();
        if (liningBkg != null && liningBkg instanceof BitmapDrawable) {
            ((BitmapDrawable) liningBkg).setDither(false);
        }

        mTop = view.findViewById(R.id.photo_top_frame);
        Drawable topBkg = mTop.getBackground();
        if (topBkg != null && topBkg instanceof BitmapDrawable) {
            ((BitmapDrawable) topBkg).setDither(false);
        }
        mTop.setDrawingCacheEnabled(true);

        mBottom = view.findViewById(R.id.photo_bottom_frame);
        Drawable bottomBkg = mBottom.getBackground();
        if (bottomBkg != null && bottomBkg instanceof BitmapDrawable) {
            ((BitmapDrawable) bottomBkg).setDither(false);
        }
        mBottom.setDrawingCacheEnabled(true);

        mGestureArea = view.findViewById(R.id.touch_area);
        mMsgView = view.findViewById(R.id.message_view);
        mMsgText = (TextView) view.findViewById(R.id.message_text);

        mMsgView.setVisibility(View.GONE);
        mMsgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAlbumPicker();
            }
        });

        mGestureArea.setOnTouchListener(this);

        mGestureArea.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                View cellLayout = (View) mWidgetView.getParent();
                ((View.OnLongClickListener) mHostActivity).onLongClick(cellLayout);
                return false;
            }
        });

        mMsgView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                View cellLayout = (View) mWidgetView.getParent();
                ((View.OnLongClickListener) mHostActivity).onLongClick(cellLayout);
                return false;
            }
        });

    }

    /**
     * Media broadcasts carry file: URIs, so the filter needs the "file" data scheme to match them
     * at all.
     */
    private void setIntentRceiver() {
        mReceiver = new ExtraMediaBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        mResContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Returns false with no URI or no rows. Earlier cursors, observers and the iterator are
     * released first. Observers are registered even when a cursor is empty. A cursor is closed
     * only after its rows are read, so an empty one stays open for CheckSdcardStatus to count.
     * External rows come first and phone rows after them, with no re-sort.
     */
    private boolean queryPhotos() {

        isGestureReady = false;
        isMediaContentChanged = false;

        if (mImageURI == null) {
            return false;
        }

        // cleanUp closes the phone cursor and the iterator too, so this single call resets every
        // query resource.
        if (mImageCursor != null && mImageObserver != null) {
            cleanUp();
        }

        boolean bSupportPhoneStorage = DeviceStorageManager.isSupportPhoneStorage() && mImagePhoneURI != null;

        if (bSupportPhoneStorage) {
            if (mImagePhoneCursor != null && mImagePhoneObserver != null) {
                cleanUp();
            }
            mImagePhoneCursor = mHostActivity.getContentResolver().query(mImagePhoneURI, mImageProj, mImageWhere,
                    mImageArgs, mImageSort);
        }
        mImageCursor = mHostActivity.getContentResolver().query(mImageURI, mImageProj, mImageWhere, mImageArgs,
                mImageSort);

        isImageCursorReady = false;
        mCurrentPosition = -1;
        mImageCount = 0;

        // query photo info. from MediaStore
        ImageCursorRow[] rows = null;
        mImageCount = 0;
        if (mImageCursor != null) {
            mImageObserver = new MyChangeObserver();
            mHostActivity.getContentResolver().registerContentObserver(mImageURI, true, mImageObserver);
            if (mImageCursor.getCount() > 0) {
                rows = getImageRows(mImageURI, mImageCursor);
                mImageCursor.close();
            }
        }

        ImageCursorRow[] rowsPhone = null;
        if (bSupportPhoneStorage && mImagePhoneCursor != null) {
            mImagePhoneObserver = new MyChangeObserver();
            mHostActivity.getContentResolver().registerContentObserver(mImagePhoneURI, true, mImagePhoneObserver);
            if (mImagePhoneCursor.getCount() > 0) {
                rowsPhone = getImageRows(mImagePhoneURI, mImagePhoneCursor);
                mImagePhoneCursor.close();
            }
        }

        // The new mapper decodes at the current inner size and uses photo_fail for images that
        // cannot be decoded. Listeners are attached before any fetch, and mImageCount comes from
        // the iterator rather than from the cursors.
        mImageRows = mergeRows(rows, rowsPhone);
        if (mImageRows != null && mImageRows.length > 0) {

            if (r2imapper != null) {
                r2imapper = null;
            }

            if (mBmpIter != null) {
                mBmpIter = null;
            }

            r2imapper = new ImageRow2ImageMapper(mResContext.getResources(), R.drawable.photo_fail, mResizeWidth,
                    mResizeHeight);
            r2imapper.setImgSizeLimit(mImgSizeLimit);
            mBmpIter = new ArrayContinuousIterator<ImageCursorRow, Image>(cacheSize, mImageRows, r2imapper);

            if (mBmpIter != null) {
                mBmpIter.setFetchListener(this);
                mBmpIter.setDataListener(this);
                isImageCursorReady = true;
                mImageCount = mBmpIter.count();
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * The array is sized from getCount, and a freshly queried cursor starts before its first row,
     * so moveToNext fills indices 0 to count-1 in sort order.
     */
    private ImageCursorRow[] getImageRows(Uri uri, Cursor cursor) {

        if (cursor == null) {
            return null;
        }

        int count = cursor.getCount();

        int colDataIndex = cursor.getColumnIndex(Media.DATA);
        int colMimeTypeIndex = cursor.getColumnIndex(Media.MIME_TYPE);
        int colIdIndex = cursor.getColumnIndex(Media._ID);
        int colOrientationIndex = cursor.getColumnIndex(Media.ORIENTATION);

        ImageCursorRow[] rows = new ImageCursorRow[count];
        int i = 0;

        while (cursor.moveToNext()) {
            rows[i] = new ImageCursorRow(uri, cursor.getString(colIdIndex), cursor.getString(colDataIndex),
                    cursor.getString(colMimeTypeIndex), cursor.getShort(colOrientationIndex));
            i++;
        }
        return rows;
    }

    /**
     * Either side may be null, and it is then returned unchanged. For example, 3 external rows and
     * 2 phone rows give indices 0-2 from rows1 and 3-4 from rows2.
     */
    private ImageCursorRow[] mergeRows(ImageCursorRow[] rows1, ImageCursorRow[] rows2) {

        if (rows1 == null && rows2 == null) {
            return null;
        }

        if (rows2 == null) {
            return rows1;
        }

        if (rows1 == null) {
            return rows2;
        }

        int rows1Len = rows1.length;
        int rows2Len = rows2.length;
        int count = rows1Len + rows2Len;
        ImageCursorRow[] rows = new ImageCursorRow[count];

        for (int i = 0; i < rows1Len; ++i) {
            rows[i] = rows1[i];
        }
        for (int i = 0; i < rows2Len; ++i) {
            rows[rows1.length + i] = rows2[i];
        }

        return rows;
    }

    /**
     * Detaches the iterator's listeners before dropping it, so fetch and cache callbacks stop
     * reaching this view. isImageCursorReady is cleared first, so taps and drags are refused until
     * the next successful query.
     */
    private void cleanUp() {

        isImageCursorReady = false;

        if (mImageCursor != null) {
            mImageCursor.close();
            mImageCursor = null;
        }
        if (mImageObserver != null) {
            mHostActivity.getContentResolver().unregisterContentObserver(mImageObserver);
            mImageObserver = null;
        }
        if (mImagePhoneCursor != null) {
            mImagePhoneCursor.close();
            mImagePhoneCursor = null;
        }
        if (mImagePhoneObserver != null) {
            mHostActivity.getContentResolver().unregisterContentObserver(mImagePhoneObserver);
            mImagePhoneObserver = null;
        }

        if (mBmpIter != null) {
            mBmpIter.close();
            mBmpIter.setFetchListener(null);
            mBmpIter.setDataListener(null);
            mBmpIter = null;
        }
    }

    /**
     * Recycles only bitmaps not already recycled. Cached images other than the current and next
     * one are left to the iterator's close.
     */
    private void cleanBitmap() {

        if (mEmptyBmp != null && !mEmptyBmp.isRecycled()) {
            mEmptyBmp.recycle();
        }

        if (imageCurrent != null && imageCurrent.getBitmap() != null && !imageCurrent.getBitmap().isRecycled()) {
            imageCurrent.getBitmap().recycle();
        }

        if (imageNext != null && imageNext.getBitmap() != null && !imageNext.getBitmap().isRecycled()) {
            imageNext.getBitmap().recycle();
        }

    }

    /**
     * img must be non-null, since its size is logged. Both frames get the image in
     * handleUiMessage.
     */
    private void showPhoto(Image img) {
        if (mUiHandler != null) {
            Log.i(LOG_TAG, "[showPhoto]" + img.getWidth() + ":" + img.getHeight());

            Message msg = mUiHandler.obtainMessage();
            msg.what = PHOTO_SHOW;

            msg.obj = img;
            mUiHandler.sendMessage(msg);

        }
    }

    private void showDefaultMsg() {
        if (mUiHandler != null) {
            Message msg = mUiHandler.obtainMessage();
            msg.what = DEFAULT_MSG;
            mUiHandler.sendMessage(msg);

        }
    }

    /**
     * Writes the bitmap as a quality-100 PNG into the host's private file, reads the whole file
     * back into a byte array sized by available(), and stores those bytes in the Properties under
     * KEY_SAVE_BMP. A null bitmap saves nothing. An I/O failure is logged and leaves the stored
     * Properties as they were.
     */
    private void saveFirstPhoto(Bitmap bmp) {
        if (bmp != null) {
            FileOutputStream outStream = null;
            try {
                outStream = mHostActivity.openFileOutput(mDefauiltPhotoName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);

                FileInputStream fs = mHostActivity.openFileInput(mDefauiltPhotoName);

                byte[] bf = new byte[fs.available()];

                fs.read(bf);
                fs.close();
                outStream.close();
                Properties props = mHost.load();
                if (props != null) {
                    props.put(KEY_SAVE_BMP, bf);
                }

                mHost.store(props);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "file not found exception", e);
                return;
            } catch (IOException e) {
                Log.e(LOG_TAG, "IOException", e);
                return;
            }
        }
    }

    /**
     * Moves and clamps in one step. With 5 images, UP from 4 stays at 4 and DOWN from 0 stays at
     * 0. With 0 images, UP gives -1.
     */
    private int movePosition(int direct) {
        if (direct == PHOTO_SWITCH_DOWN) {
            mCurrentPosition = (mCurrentPosition > 0) ? mCurrentPosition - 1 : 0;
        } else {
            mCurrentPosition = (mCurrentPosition < mImageCount - 1) ? mCurrentPosition + 1 : mImageCount - 1;
        }
        return mCurrentPosition;
    }

    /**
     * Same clamping as movePosition, but without touching mCurrentPosition.
     */
    private int getNextPosition(int direct) {
        int nextPos;
        if (direct == PHOTO_SWITCH_DOWN) {
            nextPos = (mCurrentPosition > 0) ? mCurrentPosition - 1 : 0;
        } else {
            nextPos = (mCurrentPosition < mImageCount - 1) ? mCurrentPosition + 1 : mImageCount - 1;
        }
        return nextPos;
    }

    /**
     * At either end, the neighbour index equals the current one, so both peeks return the same
     * Image and no switch starts. Otherwise the two images are put into the frames, and the
     * iterator's current moves to the neighbour. The lining behind the frames is removed only when
     * the last image is reached.
     */
    private boolean setNextPhoto() {
        if (mBmpIter == null) {
            return false;
        }

        Image current = mBmpIter.peekElement(mCurrentPosition);
        Image next = mBmpIter.peekElement(getNextPosition(isToNext ? PHOTO_SWITCH_UP : PHOTO_SWITCH_DOWN));
        if (current == null || next == null) {
            return false;
        }
        if (current == next) {
            return false;
        }
        imageCurrent = current;
        imageNext = next;
        // put the current and the next photo into the two frames
        setShowingNext(imageCurrent, imageNext);
        mBmpIter.get(movePosition(isToNext ? PHOTO_SWITCH_UP : PHOTO_SWITCH_DOWN));

        if (mCurrentPosition == mImageCount - 1) {
            mLining.setBackgroundDrawable(null);
        } else {
            if (mLining.getBackground() == null) {
                mLining.setBackgroundDrawable(mLiningBkg);
            }
        }

        return true;
    }

    private Bitmap loadOriginalBitmap(String path) {

        // The mapper scales the file's original dimensions to fit the inner frame size. Any decode
        // exception gives null, and callers then keep the placeholder.
        int[] originalSize = ImageRow2ImageMapper.getOriginalSize(path);
        int[] resizedSize = r2imapper.getNewSize(originalSize[0], originalSize[1]);

        Bitmap bmp = null;
        try {
            bmp = ImageUtility.loadBitmap(path, resizedSize[0], resizedSize[1], mImgSizeLimit);
        } catch (Exception e) {
            e.printStackTrace();
            bmp = null;
        }

        return bmp;
    }

    private void loadFirstPhotos() {
        loadFirstPhotos(0);
    }

    /**
     * A TYPE_EXIF Image carries a file path, and it is decoded at full size right away. Any other
     * type is shown from its cached bitmap. If that bitmap is missing, the saved PNG is shown.
     */
    private void loadFirstPhotos(int currentPos) {
        // The progress label is shown while the first image loads and hidden at the end. Gestures
        // are then marked ready.
        if (mBmpIter != null) {
            enableProgressLabel(true);

            Bitmap bmp = null;
            mCurrentPosition = currentPos;
            Image image = mBmpIter.get(mCurrentPosition);

            if (mImageCount > 0 && image != null) {
                if (image.getType() == Image.TYPE_EXIF) {
                    String path = image.getFilePath();
                    if (path != null) {
                        bmp = loadOriginalBitmap(path);
                    }

                    if (bmp != null) {
                        image.replaceBitmap(bmp, Image.TYPE_BMP);
                    }
                    showPhoto(image);

                } else {
                    bmp = image.getBitmap();

                    if (bmp != null) {
                        showPhoto(image);
                    } else if (mDefauiltPhotoName != null) {
                        photoFromProperties(mHost.load());
                    }
                }

                // For a non-EXIF image without a bitmap, bmp is still null here, so nothing is
                // saved, yet the one-time flag is cleared anyway.
                if (mSaveFullPhotoWidget) {
                    mSaveFullPhotoWidget = false;
                    saveFirstPhoto(bmp);
                }
                // Posted to the UI thread. A single image gets no lining behind it; with more
                // images, the lining is restored if missing.
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mImageCount == 1 && mLining.getBackground() != null) {
                            mLining.setBackgroundDrawable(null);
                        } else {
                            if (mLining.getBackground() == null) {
                                mLining.setBackgroundDrawable(mLiningBkg);
                            }
                        }
                    }
                });
            } else if (mDefauiltPhotoName != null) {
                photoFromProperties(mHost.load());
            }
            enableProgressLabel(false);

            isGestureReady = true;
        }
    }

    /**
     * Any pending visibility change is removed first, so a quick show then hide applies only the
     * last one.
     */
    private void enableProgressLabel(boolean b) {
        mUiHandler.removeMessages(SET_PROGRESS_LABEL);
        Message msg = mUiHandler.obtainMessage();
        msg.what = SET_PROGRESS_LABEL;
        if (b) {
            msg.arg1 = View.VISIBLE;
        } else {
            msg.arg1 = View.GONE;
        }
        mUiHandler.sendMessage(msg);
    }

    /**
     * The frame that will fade out must hold the current image. When isToNext is true, the top
     * frame holds the current image and the bottom frame the next one; otherwise they are swapped.
     */
    private void setShowingNext(Image imageCurrent, Image imageNext) {

        if (imageCurrent == null || imageNext == null) {
            return;
        }

        String pathNext = null;
        if (imageNext.getType() == Image.TYPE_EXIF) {
            pathNext = imageNext.getFilePath();
        }

        if (pathNext != null) {
            isImageLoadFromExif = true;
        }

        if (isToNext) {
            setImageIntoView(mPhotoTop, imageCurrent);
            setImageIntoView(mPhotoBottom, imageNext);
        } else {
            setImageIntoView(mPhotoBottom, imageCurrent);
            setImageIntoView(mPhotoTop, imageNext);
        }

    }

    /**
     * Asks the UI thread to put the incoming image into the outgoing frame as well, so both frames
     * show it once the fade is over.
     */
    private void setShowingPresent(Image imageNext) {

        if (imageNext == null) {
            return;
        }
        Message msg = mUiHandler.obtainMessage();
        msg.what = PHOTO_SET_SHOWING_PRESENT;
        msg.obj = imageNext;
        mUiHandler.sendMessage(msg);

        mInterpulatorEnd = true;
    }

    /**
     * Shows the PNG bytes saved by saveFirstPhoto as a TYPE_BMP Image with an empty path. It does
     * nothing visible if the bytes are missing or do not decode.
     */
    private void photoFromProperties(Properties props) {

        if (props != null) {
            byte[] bf = (byte[]) props.get(KEY_SAVE_BMP);
            if (bf != null) {

                Bitmap bmp = BitmapFactory.decodeByteArray(bf, 0, bf.length);
                if (bmp != null) {

                    // init first image
                    Image image = new Image(bmp, Image.TYPE_BMP, "");
                    showPhoto(image);
                }
            } else {
                Log.e(LOG_TAG, "unable to get bf strean from pros");
            }
        } else {
            Log.e(LOG_TAG, "unable to get props from host");
        }

    }

    public int getNotifyType() {
        return 20;
    }

    @Override
    public void handleMessage(Message msg) {

        // Base handling runs first. Code 1 cancels pending rebinding and any scheduled cache
        // close, reopens a closed iterator, and asks it to fetch around the current position. It
        // then goes active, blocks animation for 1 s, and schedules mResumeOperations after 1500
        // ms.
        super.handleMessage(msg);

        boolean updateView = false;
        ImageView tempView;
        switch (msg.what) {
            case 1:
                mUiHandler.removeMessages(SET_FULL_SIZE_BMP_TO_VIEW);
                mHandler.removeCallbacks(mPauseClearCacheOperations);

                if (mBmpIter != null) {
                    if (mBmpIter.isClosed()) {
                        mBmpIter.reStart();
                    }
                    mBmpIter.enqueuePosition(mCurrentPosition);
                }

                mState = STATE_ACTIVE;
                isBlockAnimation = true;
                sendDiableBlockAnimation();
                mHandler.postDelayed(mResumeOperations, 1500);
                break;

            case ANIMATION_CHECK:

                if (!mInterpulatorEnd) {
                    onInterpolatorEnd();
                }

                break;

            case DIABLE_BLOCK_ANIMATION:
                isBlockAnimation = false;

                break;

            // Targets the top frame when isToNext, otherwise the bottom one, which is the frame
            // setShowingNext gave the outgoing image.
            case REVERSE_PHOTO_LOAD_FULL_SIZE:
                if (isToNext) {
                    tempView = mPhotoTop;
                } else {
                    tempView = mPhotoBottom;
                }

                Image tempImage = (Image) tempView.getTag();

                Bitmap tempImageBitmap = null;

                // The message being handled has already left the queue, so a pending one is newer.
                // This decode is then skipped, and only the latest request does the slow full-size
                // load.
                boolean isFullDecodeMsg = hasPendingMessage();
                if (!isFullDecodeMsg
                        && tempImage != null && tempImage.getType() == Image.TYPE_EXIF) {
                    tempImageBitmap = loadOriginalBitmap(tempImage.getFilePath());
                    if (tempImageBitmap != null) {
                        tempImage.replaceBitmap(tempImageBitmap, Image.TYPE_BMP);
                        updateView = true;
                    }
                }

                updateView = updateView && !isFullDecodeMsg;

                if (updateView) {
                    Message msg1 = mUiHandler.obtainMessage(SET_FULL_SIZE_BMP_TO_VIEW, tempImage);
                    // The decoded bitmap is set into a view on the UI thread, and arg1 names the
                    // one frame that held the image.
                    msg1.arg1 = (tempView == mPhotoTop) ? UPDATE_TOP : UPDATE_BOTTOM;
                    msg1.arg2 = UPDATE_BOTH;
                    mUiHandler.sendMessage(msg1);
                    isImageLoadFromExif = false;
                }
                break;

            // Targets the frame holding the incoming image: the bottom frame when isToNext, the
            // top one otherwise. Only a TYPE_EXIF placeholder is decoded; an image that already
            // has a full bitmap causes no update.
            case LOAD_FULL_SIZE_BMP:
                if (isToNext) {
                    tempView = mPhotoBottom;
                } else {
                    tempView = mPhotoTop;
                }

                tempImage = (Image) tempView.getTag();

                tempImageBitmap = null;

                isFullDecodeMsg = hasPendingMessage();
                if (!isFullDecodeMsg
                        && tempImage != null && tempImage.getType() == Image.TYPE_EXIF) {
                    tempImageBitmap = loadOriginalBitmap(tempImage.getFilePath());
                    if (tempImageBitmap != null) {
                        tempImage.replaceBitmap(tempImageBitmap, Image.TYPE_BMP);
                        updateView = true;
                    }
                }

                updateView = updateView && !isFullDecodeMsg;

                if (updateView) {
                    Message msg1 = mUiHandler.obtainMessage(SET_FULL_SIZE_BMP_TO_VIEW, tempImage);
                    msg1.arg1 = (tempView == mPhotoTop) ? UPDATE_TOP : UPDATE_BOTTOM;
                    msg1.arg2 = UPDATE_BOTH;
                    mUiHandler.sendMessage(msg1);
                    isImageLoadFromExif = false;
                }
                break;

            // Same frame choice and decode as LOAD_FULL_SIZE_BMP, but both frames are rebound,
            // because at rest they show the same image.
            case CURRENT_PHOTO_LOAD_FULL_SIZE:
                if (isToNext) {
                    tempView = mPhotoBottom;
                } else {
                    tempView = mPhotoTop;
                }

                tempImage = (Image) tempView.getTag();

                tempImageBitmap = null;

                isFullDecodeMsg = hasPendingMessage();
                if (!isFullDecodeMsg
                        && (tempImage != null) && (tempImage.getType() == Image.TYPE_EXIF)) {
                    tempImageBitmap = loadOriginalBitmap(tempImage.getFilePath());
                    if (tempImageBitmap != null) {
                        tempImage.replaceBitmap(tempImageBitmap, Image.TYPE_BMP);
                        updateView = true;
                    }
                }

                updateView = updateView && !isFullDecodeMsg;

                if (updateView) {
                    Message msg1 = mUiHandler.obtainMessage(SET_FULL_SIZE_BMP_TO_VIEW, tempImage);
                    msg1.arg1 = UPDATE_BOTH;
                    msg1.arg2 = REMOVE_TAG;
                    mUiHandler.sendMessage(msg1);
                    isImageLoadFromExif = false;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only mHandler's queue is checked. A queued SET_FULL_SIZE_BMP_TO_VIEW on mUiHandler does not
     * count.
     */
    private boolean hasPendingMessage() {

        return (mHandler.hasMessages(LOAD_FULL_SIZE_BMP)
                || mHandler.hasMessages(CURRENT_PHOTO_LOAD_FULL_SIZE) || mHandler.hasMessages(REVERSE_PHOTO_LOAD_FULL_SIZE));
    }

    /**
     * Always cancels the resume, pauses fetching, and schedules the cache close. Only an active
     * widget also drops queued decodes and rebinds, commits a half-finished switch, and clears
     * both frame animations. The top frame's TYPE_BMP bitmap is then bound again and launcher
     * scrolling is given back.
     */
    protected void onNotifyWidgetPause(int cause) {
        mHandler.removeMessages(1);
        mHandler.removeCallbacks(mResumeOperations);
        if (mBmpIter != null) {
            mBmpIter.pause();
        }
        mHandler.postDelayed(mPauseClearCacheOperations, TIMEOUT_CLEAR_IMAGE_CACHE);

        if (mState == STATE_ACTIVE) {

            mHandler.removeMessages(LOAD_FULL_SIZE_BMP);
            mHandler.removeMessages(REVERSE_PHOTO_LOAD_FULL_SIZE);
            mHandler.removeMessages(CURRENT_PHOTO_LOAD_FULL_SIZE);
            mUiHandler.removeMessages(SET_FULL_SIZE_BMP_TO_VIEW);

            if (!mInterpulatorEnd) {
                onInterpolatorEnd();
            }

            animSet.mView[0].clearAnimation();
            animSet.mView[1].clearAnimation();
            Image tag = (Image) mPhotoTop.getTag();
            // A TYPE_BMP top image is bound again after its animation is cleared.
            if (tag != null && tag.getType() == Image.TYPE_BMP) {
                mPhotoTop.setImageBitmap(tag.getBitmap());
            }

            mInterpulatorFinish = true;

            enableLauncherScroll(true);
            mState = STATE_PAUSED;
        }
    }

    @Override
    public void handleUiMessage(Message msg) {

        super.handleUiMessage(msg);

        switch (msg.what) {

            // The incoming image goes into the frame that was fading out (top when isToNext), so
            // both frames match once the fade ends.
            case PHOTO_SET_SHOWING_PRESENT:
                Image image = (Image) msg.obj;

                Bitmap bmp = image.getBitmap();

                if (isToNext) {
                    setImageIntoView(mPhotoTop, image);

                } else {
                    setImageIntoView(mPhotoBottom, image);
                }
                mInterpulatorEnd = true;

                break;
            case PHOTO_SHOW:
                image = (Image) msg.obj;

                bmp = image.getBitmap();
                if (bmp != null) {
                    Log.i(LOG_TAG, "PHOTO_SHOW:" + bmp.toString());
                } else {
                    Log.i(LOG_TAG, "SHow bmp is null");
                }

                setImageIntoView(mPhotoTop, image);
                setImageIntoView(mPhotoBottom, image);

                break;

            // The "album missing" text is shown and faded away 5 seconds later.
            case MSG_SHOW:
                mMsgView.setVisibility(View.VISIBLE);
                mMsgText.setText(R.string.album_missing_msg);
                Message msgHide = mUiHandler.obtainMessage();
                msgHide.what = MSG_HIDE;
                mUiHandler.sendMessageDelayed(msgHide, 5000);
                break;

            case MSG_HIDE:
                hideMissingMsg();
                break;

            // Swaps both frames and the lining for the "no album set" text. Clicking that text
            // opens the album picker.
            case DEFAULT_MSG:
                mTop.setVisibility(View.GONE);
                mBottom.setVisibility(View.GONE);
                mLining.setVisibility(View.GONE);

                mMsgView.setVisibility(View.VISIBLE);
                mMsgText.setText(R.string.no_setting_album_msg);
                break;

            case START_ANIMATION:
                mLining.startAnimation(mFadeIn2);
                mBottom.startAnimation(mFadeIn);
                mTop.startAnimation(mFadeOut);
                break;

            case SET_PROGRESS_LABEL:
                setMProgressVisibility(msg.arg1);
                break;

            case MSG_REMOVE:
                if (mMsgView.getVisibility() == View.VISIBLE) {
                    mMsgView.setVisibility(View.GONE);
                }
                break;

            // A decode result is applied only while set up, and only if the image is still the
            // iterator's current one, so stale decodes from earlier switches are dropped. If its
            // bitmap is missing or already recycled, a new full-size decode is requested instead.
            case SET_FULL_SIZE_BMP_TO_VIEW:
                if (mState != STATE_NULL) {
                    Image tempImage = (Image) msg.obj;
                    if (tempImage != null) {
                        Bitmap tempImageBitmap = tempImage.getBitmap();
                        if (tempImageBitmap != null && !tempImageBitmap.isRecycled()) {
                            ImageView tempView;
                            if ((mBmpIter != null) && tempImage.equals(mBmpIter.current())) {
                                if (msg.arg1 == UPDATE_TOP) {
                                    tempView = mPhotoTop;
                                    setImageIntoView(tempView, tempImage);

                                } else if (msg.arg1 == UPDATE_BOTTOM) {
                                    tempView = mPhotoBottom;
                                    setImageIntoView(tempView, tempImage);

                                } else if (msg.arg1 == UPDATE_BOTH) {
                                    tempView = mPhotoTop;
                                    setImageIntoView(tempView, tempImage);

                                    tempView = mPhotoBottom;
                                    setImageIntoView(tempView, tempImage);
                                }
                            }
                        } else {
                            if ((mBmpIter != null) && tempImage.equals(mBmpIter.current())) {

                                mHandler.sendEmptyMessage(LOAD_FULL_SIZE_BMP);

                            }
                        }
                    }
                }

                break;

            default:
                break;
        }

    }

    /**
     * The old drawable is read before the new bitmap is set and checked only afterwards.
     * notInEitherView therefore sees the new state and does not recycle a bitmap that is still
     * shown.
     */
    private void setImageIntoView(ImageView tempView, Image tempImage) {

        Drawable drawable = tempView.getDrawable();

        tempView.setImageBitmap(tempImage.getBitmap());
        tempView.setTag(tempImage);
        recycleIfNotUsed(drawable);
    }

    /**
     * Reused wrapper for asking the iterator's cache about a bare bitmap, so no new Image is made
     * for each check.
     */
    private Image mImageWrapper = new Image(null, Image.TYPE_BROKEN, "");

    /**
     * An outgoing bitmap is recycled only when neither frame shows it and the iterator's cache
     * does not report it. Bitmaps still cached are left for onRemoved.
     */
    private void recycleIfNotUsed(Drawable oldDrawable) {
        if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) oldDrawable).getBitmap();
            if (bitmap != null && notInEitherView(bitmap)) {
                mImageWrapper.replaceBitmap(bitmap, Image.TYPE_BROKEN);
                if (mBmpIter != null && !mBmpIter.hasInCache(mImageWrapper)) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Compares by reference, so a different bitmap with the same pixels counts as not shown.
     */
    private boolean notInEitherView(Bitmap bitmap) {
        Drawable curTop, curBottom;
        curTop = mPhotoTop.getDrawable();
        Bitmap topBitmap = null;
        if (curTop != null && curTop instanceof BitmapDrawable) {
            topBitmap = ((BitmapDrawable) curTop).getBitmap();
        }
        curBottom = mPhotoBottom.getDrawable();
        Bitmap bottomBitmap = null;
        if (curBottom != null && curBottom instanceof BitmapDrawable) {
            bottomBitmap = ((BitmapDrawable) curBottom).getBitmap();
        }
        return topBitmap != bitmap && bottomBitmap != bitmap;
    }

    private void showMissingMsg() {
        if (mUiHandler != null) {

            Message msg = mUiHandler.obtainMessage();
            msg.what = MSG_SHOW;
            mUiHandler.sendMessage(msg);

        }
    }

    /**
     * An 800 ms platform fade-out is used, and the view is made GONE only in onAnimationEnd, so
     * the text stays drawn while it fades.
     */
    private void hideMissingMsg() {

        Animation anim = AnimationUtils.loadAnimation(mResContext, android.R.anim.fade_out);
        anim.setDuration(800);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMsgView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        mMsgView.startAnimation(anim);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first. On up or cancel, a drag that was not flung is
        // finished here, because onFling already calls finish.
        boolean result = mGestureDector.onTouchEvent(event);
        if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
            if(mInManipulation) {
                mInManipulation = false;
                if (!mIsFling) {
                    mInterpulator.finish();
                }
            }
        }
        return result;

    }

    /**
     * Drops queued full-size work before a new switch or decode is scheduled, so an older request
     * cannot overwrite the frame of a newer image.
     */
    void clearFullSizeDecodeMessage() {
        mUiHandler.removeMessages(SET_FULL_SIZE_BMP_TO_VIEW);
        mHandler.removeMessages(LOAD_FULL_SIZE_BMP);
    }

    @Override
    public void onInterpolatorEnd() {
        if (!mInterpulatorEnd) {
            setShowingPresent(imageNext);
            if (!mInterpulatorFinish) {
                animSet.scaleDuration(0);
                mInterpulatorFinish = true;
            }
            if (isImageLoadFromExif) {
                clearFullSizeDecodeMessage();
                mHandler.sendEmptyMessageDelayed(LOAD_FULL_SIZE_BMP, 1000);
            }
            mInterpulatorEnd = true;
        }
        enableLauncherScroll(true);
    }

    @Override
    public void onInterpolatorReverse() {
        if (!mInterpulatorEnd) {
            isToNext = !isToNext;
            if (!mInterpulatorFinish) {
                animSet.scaleDuration(0);
                mInterpulatorFinish = true;
            }

            clearFullSizeDecodeMessage();
            mHandler.sendEmptyMessageDelayed(LOAD_FULL_SIZE_BMP, 1000);
            mInterpulatorEnd = true;
        }
        if(mBmpIter!=null){
            mBmpIter.enqueuePosition(mCurrentPosition);
        }
        enableLauncherScroll(true);
    }

    /**
     * The request code is the widget id, so the pick comes back through onActivityResult.
     */
    private void startAlbumPicker() {

        Intent intent = new Intent("PhotoAlbumWidgetActivity");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("com.htc.photo.widgets.album/open");
        mHostActivity.startActivityForResult(intent, mWidgetId);

    }

    protected boolean isSharingHandlerThread() {
        return false;
    }

    @Override
    public void onFetchEnd() {
        isGestureReady = true;
    }

    /**
     * mInManipulation is true from the first accepted scroll until up or cancel. mIsFling is set
     * by a fling and reset on down. mInNext holds the sign of the first drag: -1 up, 1 down, 0
     * none.
     */
    private boolean mInManipulation = false;
    private boolean mIsFling = false;
    private int mInNext = 0;

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            mIsFling = false;
            mInNext = 0;
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            boolean consumed = false;

            // A tap opens the current photo only when storage is mounted and the query is ready;
            // otherwise CheckSdcardStatus shows the reason.
            if (!CheckSdcardStatus()) {
                return consumed;
            }

            tapAlbumWidget();
            consumed = true;

            return consumed;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!CheckSdcardStatus()) {
                return false;
            }

            try {
                float deltaY = e2.getY() - e1.getY();
                float yZoom = Math.abs(deltaY);
                if (mIsFling || (yZoom<=3.0f)) { // If we have been fling, skip following scroll.
                    return true;
                }
                if (!mInManipulation) {
                    float xZoom = Math.abs(e2.getX() - e1.getX());
                    // 1.732 is about tan 60°. For dx 100 and dy 50, 100 > 86.6, so the scroll is
                    // treated as horizontal and ignored. For dy 60, 100 < 103.9, so it is
                    // accepted.
                    if (xZoom > 1.732 * yZoom) { // 60 degree. If an angle is bigger than
                                            // 60degree, we treat it as a horizontal
                                            // event, ignore it.
                        return true;
                    }
                    if (deltaY < 0) {
                        mInNext = -1;
                        isToNext = true;
                    } else if (deltaY > 0) {
                        mInNext = 1;
                        isToNext = false;
                    } else {
                        mInNext = 0;
                        return false;
                    }
                    mInManipulation = true;
                    if (setNextPhoto()) {
                        animSet.run(isToNext);
                        clearFullSizeDecodeMessage();
                    }
                } else if(mInNext * (int)deltaY > 0){
                    mInterpulator.setCurrentInterpolation(yZoom);
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling ends the manipulation at once, and the following scrolls are ignored through
            // mIsFling.
            mIsFling = true;
            mInterpulator.finish();
            return true;
        }

    };

    /**
     * The viewer URI is the row's content URI with its _ID appended, and it is sent with the row's
     * MIME type, the folder string and the widget id. A position of -1 from before any load is
     * treated as 0.
     */
    private void tapAlbumWidget() {
        if (!isMediaMounted) {
            return;
        }
        if (!isImageCursorReady) {
            return;
        }
        setTouchMode(TOUCH_MODE_REST);

        if (mCurrentPosition < 0) {
            mCurrentPosition = 0;
        }
        ImageCursorRow entry = mImageRows[mCurrentPosition];
        String id = entry.getId();
        String mimeType = entry.getMimeType();
        Uri uri = Uri.parse(entry.getUri().toString() + "/" + id);

        Intent intent = new Intent(ACTION_LAUNCH_ALBUM);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, mimeType);
        intent.putExtra(KEY_ALBUM_FOLDER, mAlbumFolder);
        intent.putExtra("widget_id", mWidgetId);
        mHostActivity.startActivityForResult(intent, mWidgetId);

    }

    /**
     * Clears isBlockAnimation on mHandler one second after a resume.
     */
    private void sendDiableBlockAnimation() {

        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = DIABLE_BLOCK_ANIMATION;
            mHandler.sendMessageDelayed(msg, 1000);
        }

    }

    private void setTouchMode(int touchMode) {
        mTouchMode = touchMode;
    }

    private void enableLauncherScroll(boolean enable) {
        mHostActivity.enableScroll(enable);
    }

    /**
     * One toast is reused, so repeated calls replace its text instead of stacking toasts.
     */
    private void toastMessage(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(mResContext, msg, Toast.LENGTH_LONG);
            mToast.show();
        } else {
            mToast.setText(msg);
            mToast.show();
        }
    }

    /**
     * Returns true only when storage is mounted and the image query is ready. When unmounted, -2
     * from DeviceStorageManager shows the progress label, -1 shows nothing, and any other value is
     * a string resource shown as a toast. When not ready, a query known to hold no rows shows the
     * missing-album message.
     */
    private boolean CheckSdcardStatus() {
        if (!isMediaMounted) {
            int msg = DeviceStorageManager.getFolderErrorMsg(mAlbumFolder);
            if (msg == -2) {
                enableProgressLabel(true);
            } else if (msg != -1) {
                toastMessage(mResContext.getString(msg));
            }
            return false;
        }
        if (!isImageCursorReady) {
            // the cursor is not ready, e.g. after the media content changed
            if (mImageCursor != null) { // the query succeeded but may hold no image

                // A cursor that held rows was closed after reading them into mImageCount.
                int count = mImageCursor.isClosed() ? mImageCount : mImageCursor.getCount();
                if (mImagePhoneCursor != null) {
                    count += mImagePhoneCursor.isClosed() ? mImageCount : mImagePhoneCursor.getCount();
                }
                if (count == 0) {
                    showMissingMsg();
                    return false;
                }
            }
            Log.d(LOG_TAG,
                    "Cursor state, mImageCursor = " + mImageCursor + ", mImagePhoneCursor = " + mImagePhoneCursor);
            return false;
        }
        return true;
    }

    /**
     * With both URIs, any active storage counts as mounted. With only the main URI, it must be the
     * external or phone photos URI, and that storage must be ready. A URI matching neither, or no
     * URI at all, gives false. The field is updated and also returned.
     */
    public boolean isMediaMounted(Uri mImageURI, Uri mImagePhoneURI) {
        if (mImageURI != null && mImagePhoneURI != null) {
            this.isMediaMounted = !DeviceStorageManager.noActiveStorage(true);
        } else if (mImageURI != null) {
            this.isMediaMounted = (mImageURI.equals(DeviceStorageManager.getExternalPhotosUri()) && DeviceStorageManager
                    .isExternalStorageReady(false))
                    || (mImageURI.equals(DeviceStorageManager.getPhonePhotosUri()) && DeviceStorageManager
                            .isPhoneStorageReady(false));
        } else {
            this.isMediaMounted = false;
        }
        return this.isMediaMounted;
    }

    /**
     * Requeries and loads from position 0. A failed query only hides the progress label, leaving
     * the last shown bitmaps in place.
     */
    public void reload() {
        if (mLastPosition < 0) {
            mLastPosition = 0;
        }
        if (queryPhotos()) {
            loadFirstPhotos();
        } else {
            enableProgressLabel(false);
        }
    }

    public class ExtraMediaBroadcastReceiver extends BroadcastReceiver {

        /**
         * For a removal or unmount on a single-storage album, the two middle conditions hold only
         * when exactly one of bIsPhoneAlbum and bIsPhoneStorage is true. In that case the event
         * concerns the other storage and nothing happens. An event on the album's own storage
         * clears the mount flag and releases the query. A combined album reloads while any storage
         * is still active.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getAction();
            boolean bIsPhoneStorage = DeviceStorageManager.isFileOnPhoneStorage(intent.getDataString());
            boolean bIsPhoneAlbum = false;
            if (mImageURI != null && mImageURI.equals(DeviceStorageManager.getPhonePhotosUri())) {
                bIsPhoneAlbum = true;
            }

            if (status.equals(Intent.ACTION_MEDIA_REMOVED) ||
                    status.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                boolean bNoActiveStorage = DeviceStorageManager.noActiveStorage(true);
                if (!bNoActiveStorage
                        && (mImagePhoneURI != null || !bIsPhoneAlbum || !bIsPhoneStorage)
                        && (mImagePhoneURI != null || bIsPhoneAlbum || bIsPhoneStorage)) {
                    if (mImageURI != null && mImagePhoneURI != null) {
                        isMediaMounted = !bNoActiveStorage;
                        reload();
                    }
                } else if (isMediaMounted) {
                    isMediaMounted = false;
                    cleanUp();
                }
            }

            // A finished scan reloads only when its storage matches the album's, meaning both
            // phone or both not phone. The mount flag is refreshed first.
            if (status.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

                if (bIsPhoneAlbum && bIsPhoneStorage || !bIsPhoneAlbum && !bIsPhoneStorage) {
                    isMediaMounted = !DeviceStorageManager.noActiveStorage(true);
                    reload();
                }
            }

        }

    }

    /**
     * Drives the two frames' fades as a pair. mView and mAnim are index-aligned: slot 0 fades in
     * and slot 1 fades out.
     */
    public class MyAnimationSet {

        /**
         * One hour in milliseconds, so time alone does not finish the fade during a drag. It ends
         * through scaleDuration(0) or the interpolator's callbacks.
         */
        private static final int TAP_DURATION = 3600000;

        View[] mView;
        public Animation[] mAnim;

        public MyAnimationSet(View[] view) {
            mView = view;
            mAnim = new Animation[mView.length];
        }

        /**
         * Clears both interpolator flags, chooses the forward or reverse pair, and resets the
         * interpolator before both frames start. Launcher scrolling is turned off so the vertical
         * drag does not also move the home screen; onInterpolatorEnd, onInterpolatorReverse and a
         * pause turn it back on.
         */
        public void run(boolean isNext) {
            mInterpulatorEnd = false;
            mInterpulatorFinish = false;

            if (isNext) {
                fade_in.setDuration(TAP_DURATION);
                fade_out.setDuration(TAP_DURATION);
                animSet.mAnim[0] = fade_in;
                animSet.mAnim[1] = fade_out;

            } else {
                fade_in_r.setDuration(TAP_DURATION);
                fade_out_r.setDuration(TAP_DURATION);
                animSet.mAnim[0] = fade_in_r;
                animSet.mAnim[1] = fade_out_r;
            }
            mView[0].clearAnimation();
            mView[1].clearAnimation();
            mInterpulator.reset();
            mInterpulator.setCurrentInterpolation(Math.abs(mdistanceY));
            enableLauncherScroll(false);

            mView[0].startAnimation(mAnim[0]);
            mView[1].startAnimation(mAnim[1]);

        }

        /**
         * Restarts both animations with zero duration, so they jump to their end state on the next
         * frame.
         */
        public void reset() {
            mAnim[0].setDuration(0);
            mAnim[1].setDuration(0);

            mView[0].clearAnimation();
            mView[1].clearAnimation();

            mView[0].startAnimation(mAnim[0]);
            mView[1].startAnimation(mAnim[1]);
        }

        /**
         * Multiplies each animation's current duration by d. Both mAnim slots must be filled,
         * which setAnimation and run do.
         */
        public void scaleDuration(long d) {

            for (Animation anim : mAnim) {
                anim.scaleCurrentDuration(d);// use to stop animation
            }
        }

    }

    /**
     * Called back on mHandler. It only flags the change and blocks gestures; the requery waits for
     * the next resume through mResumeOperations.
     */
    private class MyChangeObserver extends ContentObserver {

        public MyChangeObserver() {
            super(mHandler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            isMediaContentChanged = true;
            isImageCursorReady = false;

        }
    }

    @Override
    public void onInserted(String id, Image image) {
    }

    /**
     * An image leaving the cache has its bitmap recycled unless one of the frames still shows it.
     * In that case setImageIntoView recycles it later, when it is replaced.
     */
    @Override
    public void onRemoved(Image image) {
        if (image != null && image.getBitmap() != null) {
            Bitmap bmp = image.getBitmap();
            if (notInEitherView(bmp)) {
                bmp.recycle();
            }
        }
    }


    protected void onLandscape() {
        Log.d(LOG_TAG, "onLandscape()");
        onResize();
    }

    protected void onPortrait() {
        Log.d(LOG_TAG, "onPortrait()");
        onResize();
    }

    /**
     * Dimension and frame resources are read again so the values for the new orientation apply.
     * Each frame, the message view and the progress frame are resized, and the mapper gets the new
     * inner size so later decodes fit it.
     */
    void onResize() {
        Resources resource = mResContext.getResources();
        Drawable dPhotoFrame = resource.getDrawable(R.drawable.photo_frame);
        mLiningBkg = resource.getDrawable(R.drawable.photo_frame_rot);
        mResizeWidth = resource.getDimensionPixelSize(R.dimen.album_inner_width);
        mResizeHeight = resource.getDimensionPixelSize(R.dimen.album_inner_height);
        int nOuterWidth = resource.getDimensionPixelSize(R.dimen.album_outer_width);
        int nOuterHeigth = resource.getDimensionPixelSize(R.dimen.album_outer_height);
        FrameLayout frameLining = (FrameLayout)mLining;
        updateFrameParam(frameLining,
                         resource.getDimensionPixelSize(R.dimen.album_lining_width),
                         resource.getDimensionPixelSize(R.dimen.album_lining_height),
                         mLiningBkg);
        FrameLayout frameBottom = (FrameLayout)mBottom;
        if(null != frameBottom) {
            updateFrameParam(frameBottom, nOuterWidth, nOuterHeigth, dPhotoFrame);
            updateViewParam(mPhotoBottom, mResizeWidth, mResizeHeight);
        }
        FrameLayout frameTop = (FrameLayout)mTop;
        if(null != frameTop) {
            updateFrameParam(frameTop, nOuterWidth, nOuterHeigth, dPhotoFrame);
            updateViewParam(mPhotoTop, mResizeWidth, mResizeHeight);
        }
        FrameLayout frameMsg = (FrameLayout)mMsgView;
        if(null != frameMsg) {
            updateFrameParam(frameMsg, nOuterWidth, nOuterHeigth, dPhotoFrame);
            updateViewParam(mMsgText, mResizeWidth, mResizeHeight);
        }
        if(null != mProgress) {
            ViewGroup.LayoutParams paramslayout = mProgress.getLayoutParams();
            if(null != paramslayout) {
                paramslayout.width = mResizeWidth;
                paramslayout.height = mResizeHeight;
            }
        }
        if (r2imapper != null) {
            r2imapper.updateDisplayMetrics(mResizeWidth, mResizeHeight);
        }
    }

    /**
     * Writes the new size into the existing layout params and sets the frame background with
     * dithering off. A null drawable is logged and the background is left as it was.
     */
    void updateFrameParam(FrameLayout framelayout, int nWidth, int nHeight, Drawable dImage) {
        if(null != framelayout) {
            ViewGroup.LayoutParams paramslayout = framelayout.getLayoutParams();
            if(null != paramslayout) {
                paramslayout.width = nWidth;
                paramslayout.height = nHeight;
                if(null != dImage) {
                    if(dImage instanceof BitmapDrawable) {
                        ((BitmapDrawable)dImage).setDither(false);
                    }
                    framelayout.setBackgroundDrawable(dImage);
                } else {
                    Log.e(LOG_TAG, "updateFrameParam: null Drawable");
                }
            }
        }
    }

    /**
     * The view must already have layout params, since they are changed in place without a null
     * check.
     */
    void updateViewParam(View view, int nWidth, int nHeight) {
        if(null != view) {
            ViewGroup.LayoutParams paramslayout = view.getLayoutParams();
            paramslayout.width = nWidth;
            paramslayout.height = nHeight;
        }
    }

    /**
     * The outer progress frame and the inner progress_dialog view both get the same visibility.
     */
    private void setMProgressVisibility(int visibility) {
        mProgress.setVisibility(visibility);
        mProgress.findViewById(R.id.progress_dialog).setVisibility(visibility);
    }
}
