/*
 * Activity that lets the user pick a photo for the single-photo frame widget, or offers the camera
 * when no photo exists. On create it looks for supported images on external storage, then on phone
 * storage. It then starts a crop-enabled item picker sized to the frame, or shows the camera
 * dialog. Picker and camera results come back to onActivityResult, which tags the intent with the
 * widget item type and "SINGLE" and adds file details for camera shots. It sets RESULT_OK only
 * when a bitmap came back, then finishes. mItemType is read after the picker starts, but results
 * arrive only after onCreate returns, so it is set by then.
 */
package com.htc.photo.widgets.photoframe;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Window;

import com.htc.photo.widgets.R;
import com.htc.photo.widgets.album.DeviceStorageManager;
import com.htc.widget.HtcAlertDialog;

public class PhotoPickerOption extends Activity {
        
    private static final String WIDGET_ITEMTYPE = "item_type";
    /**
     * Means no item type was supplied; the result intent is then left without the item_type extra.
     */
    private static final int WIDGET_ITEMTYPE_DEFAULT = -1;
    
    private static final int START_CAMERA = 1150;
    private static final int START_CAMERA_DIALOG = 1152;
    private static final int SELECT_TYPE = 7777;
    private static final int SELECT_TYPE_SINGLE = SELECT_TYPE+1;
    private static final int SELECT_TYPE_ALBUM = SELECT_TYPE+2;
    
    public static final String ACTION_PICK_FOLDER = "com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS";
    public static final String ACTION_PICK_ITEM = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";
    
    private int mItemType;

    
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
	       
        // Must come before any content is set; this activity sets no layout and only hosts the
        // picker or the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        startSinglePhotoWidget(this);
        
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mItemType = extras.getInt(WIDGET_ITEMTYPE , WIDGET_ITEMTYPE_DEFAULT);
            }
        }
        
	}
    /**
     * External storage is checked first; phone storage is queried only if external has no match
     * and the device supports phone storage.
     */
    private void startSinglePhotoWidget( Activity a )
    {
        boolean hasValidImage = false;
        
        if ( DeviceStorageManager.isExternalMediaMounted() && hasValidImage( DeviceStorageManager.getExternalPhotosUri() ) )
        {
            hasValidImage = true;
        }
        if ( ( !hasValidImage ) && DeviceStorageManager.isSupportPhoneStorage() )
        {
            if ( DeviceStorageManager.isPhoneMediaMounted() )
            {
                if (  hasValidImage( DeviceStorageManager.getPhonePhotosUri() ))
                {
                    hasValidImage = true;
                }
            }
        }
        if ( hasValidImage )
        {
            startPhotoCrop( a );
        }
        else
        {
            showDialog(START_CAMERA_DIALOG); 
        }
    }
    /**
     * Aspect and output are both the frame's inner size, so a 300x200 frame asks for a 300:200
     * crop returned at 300x200. return-data asks the picker to put the bitmap under "data", which
     * onActivityResult requires.
     */
    private void startPhotoCrop( Activity a )
    {
        Intent intent = new Intent( ACTION_PICK_ITEM );
        
        intent.setType( "image/*" );
        intent.putExtra( "crop", "true" );
        
        Resources res = a.getResources();
        int frame_inner_width = res.getDimensionPixelSize(R.dimen.frame_inner_width); 
        int frame_inner_haight = res.getDimensionPixelSize(R.dimen.frame_inner_height);
        
        intent.putExtra("aspectX", frame_inner_width);
        intent.putExtra( "aspectY", frame_inner_haight );
        intent.putExtra( "outputX", frame_inner_width );
        intent.putExtra( "outputY", frame_inner_haight );
        intent.putExtra( "return-data",true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult( intent, SELECT_TYPE_SINGLE );
    }
    /**
     * Throws ActivityNotFoundException when no app handles image capture; the dialog's OK handler
     * catches it.
     */
    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);            
        startActivityForResult(intent, START_CAMERA);

    }  
    /**
     * Only _ID is projected because only the row count matters; a null cursor counts as no images.
     */
    private boolean hasValidImage(Uri target) {
        boolean has = false;
        String where = getSupportedImageFormatWhereClause();
        String[] col = new String[]{ MediaStore.Images.Media._ID };
        Cursor cur = MediaStore.Images.Media.query(getContentResolver(), target, col, where , null, null);   
        if (cur != null ) {
            try {
                has = cur.getCount() > 0; 
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return has;
    }
    @Override	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;	
        HtcAlertDialog.Builder htcBuilder = null;
        switch (id) {
        case START_CAMERA_DIALOG:
        {
            htcBuilder = new HtcAlertDialog.Builder(this)
                .setTitle(R.string.launch_camera_title)
                .setMessage(R.string.launch_camera_msg);
                    
            // If no camera app exists, the activity finishes without setting a result, so the
            // caller sees a cancel.
            htcBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        startCamera();
                     } catch (ActivityNotFoundException e) {
                        finish();
                    }
                }
            });
            htcBuilder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            dialog = htcBuilder.create();
        }
            break;
        }     
		
		return dialog;
	}
	/**
	 * The parentheses around the MIME alternatives keep the ORs from binding past the following
	 * AND conditions.
	 */
	public static String getSupportedImageFormatWhereClause() {
		/*
		 * SQL WHERE clause selecting supported image formats, skipping
		 * music artwork and empty files.
		 */
		return "("
				+ "(mime_type like 'image/jpeg') OR ( mime_type like 'image/png') OR (mime_type like 'image/bmp') OR (mime_type like 'image/gif') OR (mime_type like 'image/vnd.wap.wbmp') OR (mime_type like 'image/x-ms-bmp')) AND "
				+ " (NOT _display_name LIKE 'cover%') AND (_size> 0) "
				+ " AND (NOT _display_name LIKE 'back%') AND (NOT _display_name LIKE 'cd%') AND (NOT _display_name LIKE '~htc_%') AND (NOT _data LIKE '%/My Music/%') AND (NOT _data LIKE '%/Music/%') AND (NOT _display_name LIKE 'folder%') AND (NOT _display_name LIKE 'AlbumArt%')";

	}
       /**
        * Looks up the file path and MIME type of the URI the camera returned and adds them as
        * "filepath" and "mime_type". A missing data URI or an empty cursor leaves only folder_type
        * added.
        */
       private void putCameraParams (Intent intent) {

          String where = getCameraShotsWhere();
          String[] folderParam = getCameraShotsArgs();
          Uri image = intent.getData();
          Cursor cur = (image == null) ? null : getContentResolver().query(image, new String[] {  MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE }, null, null, null);


         intent.putExtra("folder_type", "com.htc.HTCAlbum.CAMERA_SHOTS ");

          if(cur != null) {
              if (cur.moveToFirst()) {


                   intent.putExtra("filepath", cur.getString(0));
                   intent.putExtra("mime_type", cur.getString(1));

               }
               cur.close();
          }


   }

       private String[] getCameraShotsArgs() {
           // The trailing % makes the LIKE argument a prefix match on the camera folder path.
           String[] args = new String[] { DeviceStorageManager.getExternalStorageCameraPath() +"%" };
           return args;
       }
       /**
        * Wraps the supported-format filter and appends a bound _data LIKE ? for
        * getCameraShotsArgs.
        */
       private String getCameraShotsWhere() {
           String where = getSupportedImageFormatWhereClause();
           if(where.length() > 0) {
               where = "(" + where + ") AND _data like ? " ;
           } else {
               where = "_data like ?";
           }
           return where;
       }
	/**
	 * The item type is added before the switch so both result kinds carry it. RESULT_OK is set
	 * only when extras hold a "data" bitmap; otherwise the default cancel stands.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	       if(intent != null && mItemType != WIDGET_ITEMTYPE_DEFAULT) {
	            intent.putExtra(WIDGET_ITEMTYPE, mItemType);
	       }
	       switch(requestCode)
	       {
	           case START_CAMERA:
	           {
	                if ( intent != null && intent.getExtras()!=null) {
	                    Bitmap bmp = intent.getExtras().getParcelable("data");
	                    if ( bmp != null) 
	                    {
	                        intent.putExtra("SINGLE", "SINGLE");
	                        // Only camera results get file details, since a picked image already
	                        // comes from the picker.
	                        putCameraParams(intent);
	                        setResult(RESULT_OK, intent);
	                    }
	                    
	                 }
	           }
	               break;
	           case SELECT_TYPE_SINGLE:
	           {
	                if ( intent != null && intent.getExtras()!=null) {
	                    Bitmap bmp = intent.getExtras().getParcelable("data");
	                    if ( bmp != null) 
	                    {
	                        intent.putExtra("SINGLE", "SINGLE");
	                        setResult(RESULT_OK, intent);
	                    }
	                    
	                 }
	           }
	               break;
	       }
		// Runs for every request code and result, so the activity never outlives one pick.
		finish();
	}
	
   

	public void onPause() {
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
	}	

	public void onStop() {
		super.onStop();
	}
	
	public void onDestroy() {   
		super.onDestroy();
	}
	



}
