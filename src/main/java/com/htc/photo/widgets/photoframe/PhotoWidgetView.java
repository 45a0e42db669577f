/*
 * A 2x2 home-screen photo frame that shows one chosen photo, keeps it across restarts and opens it
 * in an album viewer when tapped. onLayoutInflated first wires the views in setView, then takes
 * the photo from a picker intent (photoFromPicker) or posts a restore from the host's stored
 * Properties (photoFromProperties → doDataCalibration → loadShowSinglePhoto → showPhotoByHandler).
 * A new pick, whether from the inflation intent or from onActivityResult, is shown at once and
 * saved by saveSinglePhoto as PNG bytes plus path, URI, MIME and folder strings. Those four fields
 * are shared by the restore path, the tap handler and calibration. Visible changes made from other
 * threads go through mUiHandler to handleUiMessage.
 */
package com.htc.photo.widgets.photoframe;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.home.AbstractWidgetView;
import com.htc.photo.widgets.R;
import com.htc.photo.widgets.album.DeviceStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

public class PhotoWidgetView extends AbstractWidgetView {

    private static final String LOG_TAG = "PhotoWidgetView";
    private static final boolean sLOGV = false;

    /**
     * Message code for the UI handler, carrying the Bitmap to display in msg.obj.
     */
    private static final int PHOTO_SHOW = 7000;
    private static final int PHOTO_AUTO_SLIDE = 7002;

    /**
     * Only the presence of this extra is checked; its value is never read.
     */
    public static final String KEY_IS_SINGLE = "SINGLE";
    /**
     * Serves as both an intent extra name and a Properties key for the image file path.
     */
    public static final String KEY_SINGLE_PATH = "filepath";
    public static final String KEY_IMAGE_URI = "image_uri";
    public static final String KEY_SINGLE_MIME = "mimetype";
    public static final String KEY_ALBUM_FLODER = "album_floder";
    /**
     * Unlike the other keys, this one maps to a byte[] added with put rather than a String, so it
     * is read back with get and a cast.
     */
    public static final String KEY_SAVE_BMP = "save_bmp";
    /**
     * Marker key: once present in the stored Properties, doDataCalibration leaves the stored
     * values as they are.
     */
    public static final String KEY_DATA_CALIBRATION = "data_calibration";

    private View mMainLayout;
    private ImageView mPhotoView;
    private TextView mMsgView;

    private Toast mToast;
    
    private String mSinglePath;
    private String mAlbumFolder;
    private String mSingleMime;
    private int mWidgetId;
    private Uri mImageUri;
    
    /**
     * UI message codes: MSG_SHOW shows the missing-photo text and schedules MSG_HIDE 5000 ms
     * later, MSG_REMOVE hides the text at once, and DEFAULT_MSG shows the no-photo-set text.
     */
    final private int MSG_SHOW = 7003;
    final private int MSG_HIDE = 7004;
    final private int DEFAULT_MSG = 7005;
    final private int MSG_REMOVE = 7006;

    // resize value
    protected int mResizeWidth;
    protected int mResizeHeight;
    /**
     * Read from integer resources in setView.
     */
    protected int mImgOffsetX;
    protected int mImgOffsetY;
    private final String ACTION_LAUNCH_ALBUM = "com.htc.album.action.VIEW_FOLDER";

    /**
     * Cached storage state, refreshed on each call to isMediaMounted().
     */
    private boolean isMediaMounted = false;
    private String mReceiveAction = Intent.ACTION_MEDIA_REMOVED;

    /**
     * the inflate layout resource
     */
    public int getLayoutResource() {
        return R.layout.photo_widget_2x2;

    }

    /**
     * the SpanX set to 2
     */
    public int getSpanX(){
        return 2;
    }

    /**
     * the SpanY set to 2
     */
    public int getSpanY(){
        return 2;
    }

    /**
     * the mResizeWidth getter
     */
    public int getResizedW(){
        return mResizeWidth;
    }

    /**
     * the mResizeHeight getter
     */
    public int getResizedH(){
        return mResizeHeight;
    }

    /**
     * Storage availability is sampled once at construction; the tap handler re-checks it through
     * isMediaMounted().
     */
    public PhotoWidgetView(){
        isMediaMounted = true;
        if(DeviceStorageManager.noActiveStorage(true)){
            isMediaMounted = false;
        }
    }

    /**
     * Needs extras that contain KEY_IS_SINGLE. A missing "fileuri" leaves mImageUri null here,
     * whereas photoFromPicker falls back to intent.getData(). The fields are updated even when no
     * "data" bitmap arrived, but only a present bitmap is shown and persisted.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().get(KEY_IS_SINGLE) != null) {
            Bitmap bmp = intent.getExtras().getParcelable("data");
            mSinglePath = intent.getStringExtra(KEY_SINGLE_PATH);
            String fileuri = intent.getStringExtra("fileuri");
            mImageUri = ((fileuri != null) ? Uri.parse(fileuri) : null);
            
            Log.i(LOG_TAG, "onActivityResult + fileuri = " + fileuri + ", mImageUri = " + mImageUri);
 
            mSingleMime = intent.getStringExtra("mime_type");
            mAlbumFolder = intent.getStringExtra("folder_type");

            if (bmp != null) {
                showPhoto(bmp);
                saveSinglePhoto(bmp);
            }
        }
    }

    /**
     * Recomputes the flag on every call, so a tap reflects storage that was removed or inserted
     * after construction.
     */
    private boolean isMediaMounted(){
        isMediaMounted = true;
        if(DeviceStorageManager.noActiveStorage(true)){
            isMediaMounted = false;
        }
        return isMediaMounted;
    }
    /**
     * The widget id is passed as the request code of the picker activity.
     */
    private void startPhotoPicker() {
        Intent intent = new Intent("PhotoPickerOption");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("com.htc.photo.widgets.photoframe/open");

        mHostActivity.startActivityForResult(intent, mWidgetId);
    }

    /**
     * setView must run before either photo path, because both write to mPhotoView and mMsgView.
     * With no intent, the restore is posted to mHandler instead of running inside the inflation
     * call; it then reports back through the UI handler.
     */
    @Override
    public void onLayoutInflated(View view, int widgetID, Intent intent) {
        super.onLayoutInflated(view, widgetID, intent);
        mWidgetId = widgetID;
        setView(view);
        if(intent != null){
            photoFromPicker(intent);
        }else{
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    photoFromProperties(mHost.load()); 
                }
            });
        }

    }

    @Override
    public void onLayoutRemoved() {
        super.onLayoutRemoved();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    /**
     * Binds views and listeners. Both long-click listeners forward to the host activity, which is
     * cast to OnLongClickListener, and pass the widget's parent view. They return false, so the
     * event is not consumed.
     */
    private void setView(final View view) {
        Resources res = mResContext.getResources();

        mImgOffsetX = res.getInteger(R.integer.bg_offset_x);
        mImgOffsetY = res.getInteger(R.integer.bg_offset_y);

        mMainLayout = view.findViewById(R.id.photolayout);
        mMainLayout.setFocusable(false);

        mMsgView = (TextView) view.findViewById(R.id.message_text);
        mMsgView.setVisibility(View.GONE);
        mMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoPicker();
            }
        });
        
        mMsgView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View cellLayout = (View) view.getParent();
                ((View.OnLongClickListener) mHostActivity).onLongClick(cellLayout);
                return false;
            }
        });

        mPhotoView = (ImageView) view.findViewById(R.id.photo);
        mPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View cellLayout = (View) view.getParent();
                ((View.OnLongClickListener) mHostActivity).onLongClick(cellLayout);
                return false;
            }
        });
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no active storage, a toast appears only when getFolderErrorMsg returns a
                // non-negative string resource id.
                if(!isMediaMounted()){
                    int msg = DeviceStorageManager.getFolderErrorMsg(mAlbumFolder);
                    if(msg >= 0){
                        toastMessage(mResContext.getString(msg));
                    }
                }else{
                    try {
                        // The viewer is launched only if the saved path still names an existing
                        // file; otherwise the missing-photo message is shown for 5 seconds.
                        if (mSinglePath != null) {
                            File f = new File(mSinglePath);
                            if (f.exists()) {
                                Intent intent4viewer = new Intent(ACTION_LAUNCH_ALBUM);
                                intent4viewer.addCategory(Intent.CATEGORY_DEFAULT);
                                intent4viewer.setDataAndType(mImageUri, mSingleMime);
                                intent4viewer.putExtra("folder_type", mAlbumFolder);
                                mHostActivity.startActivity(intent4viewer);
                            }else {
                                showMissingMsg();
                            }
                        } else{
                            showMissingMsg();
                        }
                    } catch (NullPointerException e) {
                        Log.e(LOG_TAG, "PhotoWidget onClick has NullPointerException");
                    }
                }
            }
        });
    }

    /**
     * Calls getExtras() without a null check, so the caller must pass an intent that has extras.
     */
    private void photoFromPicker(Intent intent) {
        if (intent.getExtras().get(KEY_IS_SINGLE) != null) {
            Bitmap bmp = intent.getExtras().getParcelable("data");
            mSinglePath = intent.getStringExtra(KEY_SINGLE_PATH);
            String fileuri = intent.getStringExtra("fileuri");
            if(fileuri == null){
                mImageUri = intent.getData();
            }else{
                mImageUri = Uri.parse(fileuri);
            }
            
            Log.i(LOG_TAG, "onActivityResult + fileuri = " + fileuri + ", mImageUri = " + mImageUri);
            
            mSingleMime = intent.getStringExtra("mime_type");
            mAlbumFolder = intent.getStringExtra("folder_type");

            if (bmp != null) {
                showPhoto(bmp);
                saveSinglePhoto(bmp);
            }
        }
    }
        
    /**
     * Fields are filled before doDataCalibration because calibration queries mImageUri and may
     * rewrite mSinglePath and mAlbumFolder. The bitmap comes from a second mHost.load(), not from
     * props. A null props shows the "no photo set" text instead.
     */
    private void photoFromProperties(Properties props) {
        Bitmap bmp;
        if (props != null) {
            mSinglePath = props.getProperty(KEY_SINGLE_PATH);
            mSingleMime = props.getProperty(KEY_SINGLE_MIME);
            mImageUri = Uri.parse(props.getProperty(KEY_IMAGE_URI));
            mAlbumFolder = props.getProperty(KEY_ALBUM_FLODER);
            doDataCalibration(props);
            bmp = loadShowSinglePhoto();
            if (bmp != null) {
                showPhotoByHandler(bmp);
            }
        } else if (props == null) {
            Log.e(LOG_TAG, "unable to get props from host");
            // show default message
            showDefaultMsg();
        }
    }
    
    /**
     * One-time migration of older stored data. It looks up the current file path and bucket id of
     * mImageUri in MediaStore and rewrites the folder string with the new bucket id. The marker is
     * written to the store only together with a successful update.
     */
    private void doDataCalibration(Properties props) {
        String calibrated = props.getProperty(KEY_DATA_CALIBRATION, null /* defaultValue */);
        if (calibrated != null) {
            Log.d(LOG_TAG, "[doDataCalibration] data has been calibrated!!");            
        } else {
            props.setProperty(KEY_DATA_CALIBRATION, KEY_DATA_CALIBRATION);
            
            if (mImageUri != null) {
                Log.d(LOG_TAG, "[PhotoWidgetView][doDataCalibration] starting calibration");            
                Log.d(LOG_TAG, "[PhotoWidgetView][doDataCalibration] mImageUri = " + mImageUri);            
                Log.d(LOG_TAG, "[PhotoWidgetView][doDataCalibration] mSinglePath = " + mSinglePath);            
                Log.d(LOG_TAG, "[PhotoWidgetView][doDataCalibration] mAlbumFolder = " + mAlbumFolder);            

                // Only the first row is used; with no row, newBucketId stays null and calibration
                // is reported as failed.
                Cursor c = mHostActivity.getContentResolver().query(mImageUri, new String[] {MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID},  null, null, null);
                String newBucketId = null;
                String newSinglePath = null;
                
                if (c != null) {
                    if (c.moveToFirst()) {
                        newBucketId = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                        newSinglePath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                        mSinglePath = newSinglePath;
                    }
                    c.close();
                }
                
                if ((c != null) && (newBucketId != null)) {
                    // mAlbumFolder holds space-separated tokens "type bucketId folderName", and
                    // the folder name may itself contain spaces. Example: "2 111 My Photos" with
                    // new bucket id 222 becomes "2 222 My Photos". Folder-name tokens are rejoined
                    // with single spaces. With only two tokens, folderName stays null and the text
                    // "null" is appended.
                    StringTokenizer type = new StringTokenizer(mAlbumFolder);
                    String compatibleType = null;
                    String folderName = null;
                    
                    compatibleType = type.nextToken();
                    
                    // the second token is replaced by the new bucket id
                    if (type.hasMoreTokens()) {
                        type.nextToken();
                    }
                    
                    if (type.hasMoreTokens()) {
                        folderName = type.nextToken();
                    }
                    
                    while (type.hasMoreTokens()) {
                        folderName = folderName + " " + type.nextToken();
                    }

                    mAlbumFolder = compatibleType + " " + newBucketId + " " + folderName;
                    
                    props.setProperty(KEY_SINGLE_PATH, mSinglePath);
                    props.setProperty(KEY_ALBUM_FLODER, mAlbumFolder);
                    mHost.store(props);
                    
                    Log.d(LOG_TAG, "[PhotoWidgetView][doDataCalibration] calibration completed!!");            
                    Log.d(LOG_TAG, "[PhotoWidgetView][doDataCalibration] mImageUri = " + mImageUri);            
                    Log.d(LOG_TAG, "[PhotoWidgetView][doDataCalibration] mSinglePath = " + mSinglePath);            
                    Log.d(LOG_TAG, "[PhotoWidgetView][doDataCalibration] mAlbumFolder = " + mAlbumFolder); 
                } else {
                    Log.d(LOG_TAG, "[PhotoWidgetView][doDataCalibration] Calibration failed!!");
                }
            }
        }        
    }
    
    /**
     * Updates the views directly on the calling thread; used on the pick paths, while the restore
     * path goes through showPhotoByHandler.
     */
    private void showPhoto(Bitmap bmp) {
        if (bmp != null) {
            mPhotoView.setImageBitmap(bmp);
            if (mMsgView.getVisibility() == View.VISIBLE){
                mMsgView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If mUiHandler is null, the photo is silently not shown.
     */
    private void showPhotoByHandler(Bitmap bmp) {
        if (mUiHandler != null) {
            Message msg = mUiHandler.obtainMessage();
            msg.what = PHOTO_SHOW;
            msg.obj = bmp;
            mUiHandler.sendMessage(msg);
        }
    }
    
    private void showDefaultMsg(){
        if (mUiHandler != null) {
            Message msg = mUiHandler.obtainMessage();
            msg.what = DEFAULT_MSG;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Builds a fresh Properties with the current fields and the calibration marker, so data saved
     * here is never recalibrated. The bitmap is compressed to a PNG in the host activity's private
     * files under a name taken from the current millisecond time. It is then read back whole into
     * a byte array and stored under KEY_SAVE_BMP.
     */
    private void saveSinglePhoto(Bitmap bmp) {
        final String mDefauiltPhotoName = Long.toString(System.currentTimeMillis()) + ".png";
        Properties props = new Properties();
        props.setProperty(KEY_IMAGE_URI,  mImageUri == null ? "" : mImageUri.toString());
        props.setProperty(KEY_SINGLE_PATH, mSinglePath == null ? "" : mSinglePath);
        props.setProperty(KEY_SINGLE_MIME, mSingleMime == null ? "" : mSingleMime);
        props.setProperty(KEY_ALBUM_FLODER, mAlbumFolder);
        props.setProperty(KEY_DATA_CALIBRATION, KEY_DATA_CALIBRATION);
        FileOutputStream outStream;
        FileInputStream fs;
        byte[] bf;
        try {
            outStream = mHostActivity.openFileOutput(mDefauiltPhotoName, mHostActivity.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            fs = mHostActivity.openFileInput(mDefauiltPhotoName);

            // available() is used as the full file length, so the read is done in one call.
            bf = new byte[fs.available()];
            fs.read(bf);
            fs.close();
            outStream.close();
            props.put(KEY_SAVE_BMP, bf);
        } catch (FileNotFoundException e) {
            /* Do Nothing */
        } catch (IOException e) {
            /* Do Nothing */
        }
        mHost.store(props);
    }

    /**
     * Reads the stored PNG bytes and decodes them. It returns null when nothing was loaded, when
     * the bytes are missing, or when decodeByteArray cannot decode them.
     */
    private Bitmap loadShowSinglePhoto() {
        Properties props = mHost.load();
        Bitmap bmp = null;
        byte[] bf;
        if (props != null) {
            bf = (byte []) props.get(KEY_SAVE_BMP);
            if (bf != null) {
                bmp = BitmapFactory.decodeByteArray(bf, 0, bf.length);
                return bmp;
            } else {
                Log.e(LOG_TAG, "unable to get bf from host");
            }
        } else {
            Log.e(LOG_TAG, "unable to get props from host");
        }
        return null;
    }

    public int getNotifyType(){
        return 20;
    }
    /**
     * Reuses one Toast; calling cancel and then show restarts it with the new text rather than
     * queuing another toast.
     */
    private void toastMessage(String message) {
        if (mToast == null) {
            mToast = Toast.makeText(mResContext, message, Toast.LENGTH_LONG);
            mToast.show();
        } else {
            mToast.setText(message);
            mToast.cancel();
            mToast.show();
        }

    }
    
    /**
     * Fades the message out over 800 ms and sets it to GONE when the animation ends, so it does
     * not reappear once the animation finishes.
     */
    private void hideMissingMsg(){
        Animation a = AnimationUtils.loadAnimation(mResContext, android.R.anim.fade_out);
        a.setDuration(800);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mMsgView.setVisibility(View.GONE);
            }
        });
        mMsgView.startAnimation(a);
    }
    private void showMissingMsg(){
        if (mUiHandler != null) {
            Message msg = mUiHandler.obtainMessage();
            msg.what = MSG_SHOW;
            mUiHandler.sendMessage(msg);
        }        
    }
    
    /**
     * For base-class message codes 1 and 2, the message view is hidden through the UI handler.
     */
    @Override
    public void handleMessage(Message msg){
        super.handleMessage(msg);
        switch(msg.what){
        case 1:
        case 2:
            mUiHandler.sendEmptyMessage(MSG_REMOVE);           
            break;
        }
    }
    @Override
    public void handleUiMessage(Message msg){
        Bitmap bmp = null;
        super.handleUiMessage(msg);
        switch(msg.what){
        case PHOTO_SHOW:
            bmp = (Bitmap) msg.obj;
            mPhotoView.setImageBitmap(bmp);
            if (mMsgView.getVisibility() == View.VISIBLE){
                mMsgView.setVisibility(View.GONE);
            }
            break;
        // Each MSG_SHOW schedules its own MSG_HIDE, so repeated taps within 5 seconds queue
        // several fade-outs.
        case MSG_SHOW:
            mMsgView.setVisibility(View.VISIBLE);
            mMsgView.setText(R.string.photo_missing_msg);
            Message msgHide = mUiHandler.obtainMessage();
            msgHide.what = MSG_HIDE;
            mUiHandler.sendMessageDelayed(msgHide, 5000);
            break;
        case MSG_HIDE:
            hideMissingMsg();
            break;
        case MSG_REMOVE:
            if (mMsgView != null && mMsgView.getVisibility() == View.VISIBLE) {
                mMsgView.setVisibility(View.GONE);
            }
            break;
        // Stays visible until a photo is shown or MSG_REMOVE arrives; nothing schedules its
        // hiding.
        case DEFAULT_MSG:
            mMsgView.setVisibility(View.VISIBLE);
            mMsgView.setText(R.string.no_setting_photo_msg);
            break;
        default:
            break;
        }
    }
    /**
     * the APIs to handle landscape mode
     */
    protected void onLandscape() {
        Log.d(LOG_TAG, "onLandscape()");
        onResize();
    }
    /**
     * the APIs to handle portrait mode
     */
    protected void onPortrait() {
        Log.d(LOG_TAG, "onPortrait()");
        onResize();
    }
    /**
     * Gives the photo and message views the inner frame size, and the outer layout the outer size
     * plus the photo_base background. mMainLayout must be a FrameLayout for the cast to succeed.
     */
    void onResize(){
        Resources res = mResContext.getResources();
        final int nWidth = res.getDimensionPixelSize(R.dimen.frame_inner_width);
        final int nHeight = res.getDimensionPixelSize(R.dimen.frame_inner_height);
        
        updateViewParam(mPhotoView, nWidth, nHeight);
        updateViewParam(mMsgView, nWidth, nHeight);
        FrameLayout framelayout = (FrameLayout)mMainLayout;
        updateFrameParam(framelayout, res.getDimensionPixelSize(R.dimen.frame_outer_width),res.getDimensionPixelSize(R.dimen.frame_outer_height),res.getDrawable(R.drawable.photo_base));
    }
    /**
     * Changes the existing LayoutParams in place and casts them to FrameLayout.LayoutParams. A
     * null layout is skipped, and a null drawable keeps the current background.
     */
    void updateFrameParam(FrameLayout framelayout, int width, int height, Drawable drawable){
        if(framelayout != null){
            FrameLayout.LayoutParams paramslayout = (FrameLayout.LayoutParams)framelayout.getLayoutParams();
            paramslayout.width = width;
            paramslayout.height = height;
            if(drawable != null){
                framelayout.setBackgroundDrawable(drawable);
            }
        }
    }
    /**
     * Changes the view's existing LayoutParams in place; a null view is skipped.
     */
    void updateViewParam(View view, int width, int height){
        if(view != null){
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
        }
    }
    
}
