/*
 * Turns an image row into an Image that holds a decoded bitmap turned upright by the row's
 * orientation, and records which decoder produced it. transform reads the path, MIME type and
 * orientation, then works down a chain. JPEGs go to ScaladoUtil at display size, then to the EXIF
 * thumbnail under a process-wide lock. Any file that reaches the general decoder has its bounds
 * read by getOriginalSize and scaled by getNewSize to cover the layout box. Only if that fails is
 * the default resource loaded. Display size comes from the Resources given to the constructor or
 * from updateDisplayMetrics; the no-argument constructor leaves every size at 0 and resources
 * null.
 */
package com.htc.photo.widgets.album;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.htc.model.DataMapper;
import com.htc.util.media.ImageUtil;
import com.scalado.util.ScaladoUtil;

import java.io.IOException;

/**
 * Maps a cursor row to an Image by trying decoders in order: ScaladoUtil for JPEG, then the JPEG's
 * EXIF thumbnail, then ImageUtil.loadBitmap, then the default resource. The second Image
 * constructor argument records which path succeeded: TYPE_SCALADO, TYPE_EXIF, TYPE_BMP or
 * TYPE_BROKEN.
 */
public class ImageRow2ImageMapper  implements DataMapper<ImageCursorRow, Image> {
    private static final String LOG_TAG = "HtcModel";
    private static final String PREFIX = "[Cursor2ImageMapper] ";
    private static final boolean sLOGV = false;
    /**
     * Starting value of mImgSizeLimit until setImgSizeLimit replaces it; it is passed straight to
     * loadBitmap on the general decode path.
     */
    public static final int ORIGINAL_IMAGE_SIZE = Integer.MAX_VALUE;
    private static String FILE_CACHE_FOLDER = "/sdcard/_imageCache/";
    private boolean saveBitmapToFile = false;
    private static final String Time_Stamp = "TimeStamp";

    
    /**
     * Target box for getNewSize; both stay 0 with the no-argument constructor, so getNewSize then
     * yields a 0x0 target.
     */
    private int layoutWidth = 0;
    private int layoutHeight = 0;
    /**
     * Size handed to ScaladoUtil for JPEG decodes, initially the screen size from the Resources
     * display metrics.
     */
    private int mDisplayHeight = 0;
    private int mDisplayWidth = 0;
    private long mImgSizeLimit = ORIGINAL_IMAGE_SIZE;

    private int defaultBitmapResourceId = -1;
    private Resources resources = null;
    
    public ImageRow2ImageMapper() {

        
    }

    /**
     * resources must be non-null because the display metrics are read from it right away.
     */
    public ImageRow2ImageMapper(Resources resources, int defaultBitmapResourceId, int layoutWidth, int layoutHeight) {
        this.resources = resources;
        this.defaultBitmapResourceId = defaultBitmapResourceId;
        this.layoutHeight = layoutHeight; 
        this.layoutWidth = layoutWidth; 
        this.mDisplayHeight = resources.getDisplayMetrics().heightPixels;
        this.mDisplayWidth = resources.getDisplayMetrics().widthPixels;
       
    } 
    
    /**
     * Replaces the size used by later Scalado decodes; images already built are not affected.
     */
    public void updateDisplayMetrics(int nWidth, int nHeight) {
        this.mDisplayWidth = nWidth; 
        this.mDisplayHeight = nHeight;
    }

    /**
     * Returns the same instance when the size already matches; otherwise each axis is scaled on
     * its own, so aspect can change, e.g. 200x100 to 100x100 uses scales 0.5 and 1.0.
     */
    private static Bitmap matrixResize(Bitmap bitmap, int newWidth, int newHeight) {
        
        int orgWidth = bitmap.getWidth();
        int orgHeight = bitmap.getHeight();
        
        if(orgWidth == newWidth && orgHeight == newHeight)
            return bitmap;
        
        Bitmap resizedBitmap = null;
        
        float scaleWidth = ( (float) newWidth ) / orgWidth;
        float scaleHeight = ( (float) newHeight ) / orgHeight;
        
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        
        // Re-create the Bitmap
        resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, orgWidth, orgHeight, matrix, true);
        
        return resizedBitmap;
    }

    public int[] getNewSize(Bitmap bitmap){
        return getNewSize(bitmap.getWidth(),bitmap.getHeight());
    }
    
    /**
     * Uses the larger of the two scales so the result covers the layout box on both axes: layout
     * 100x100 and source 400x200 give xscale 0.25, yscale 0.5, so the else branch returns 200x100.
     * Equal scales also take the else branch.
     */
    public int[] getNewSize(int orgWidth, int orgHeight){
        float xscale = (float) layoutWidth/orgWidth;
        float yscale = (float) layoutHeight/orgHeight;
        int newWidth;
        int newHeight;

        if(xscale > yscale){
            newWidth = layoutWidth;
            newHeight = (int)(orgHeight*xscale);
        }else{
            newWidth = (int)(orgWidth*yscale);
            newHeight = layoutHeight;
        }
        
        return new int[]{newWidth,newHeight};
    }
    
    /**
     * Reads only the header (inJustDecodeBounds), so no pixel memory is allocated; any exception
     * yields {-1, -1}.
     */
    public static int[] getOriginalSize(String path){
        int w, h;
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();   
            options.inJustDecodeBounds = true;       
            BitmapFactory.decodeFile(path,options);
            w = options.outWidth;
            h = options.outHeight;
        }catch(Exception e){
            w = h = -1;
        }
        return new int[]{w,h};
    }
  

    /**
     * oldToData is never read; each call builds a fresh Image.
     */
    @Override
    public Image transform(ImageCursorRow fromData, Image oldToData) {

        String imageFullPath = fromData.getImagePath();
        // The MIME type must be non-null because equals is called on it directly.
        String imageType = fromData.getMimeType();
        int orientation = fromData.getOrientation();
        Image newImage = null;
        Bitmap srcBitmap = null;
        // Start time for the load-time log lines of each decode path.
        long query_s = System.currentTimeMillis();
        
        
        // ================= Try Scalado =========================
        if (imageType.equals("image/jpeg")) {
            // A null result means Scalado could not decode the file, and control falls through to
            // the EXIF thumbnail.
            srcBitmap = ScaladoUtil.LoadWidgetImage(imageFullPath, mDisplayWidth, mDisplayHeight, false);
            if (srcBitmap != null) {
                srcBitmap= rotate(srcBitmap,orientation);
                newImage = new Image(srcBitmap, Image.TYPE_SCALADO, imageFullPath);    
                Log.i(Time_Stamp, "[Scalado] load time:" + (System.currentTimeMillis() - query_s) + " w:" + newImage.getWidth() + ",h:" + newImage.getHeight());  
                return newImage;
                }
        }        
        if (imageType.equals("image/jpeg") && (srcBitmap == null)){
            // Locking on the class object serializes EXIF reads across every mapper instance in
            // the process, not just this one.
            synchronized (ExifInterface.class) {
            try {
                ExifInterface ef = new ExifInterface(imageFullPath);

                if (ef.hasThumbnail()) 
                {
                    byte[] thb = ef.getThumbnail();
                    Bitmap bt = BitmapFactory.decodeByteArray(thb, 0, thb.length);
                    // rotate passes a null bitmap through unchanged, so the null check below still
                    // catches a failed thumbnail decode.
                    bt=rotate(bt,orientation);
                    if (bt != null) {
                        newImage = new Image(bt, Image.TYPE_EXIF, imageFullPath);
                        Log.i(Time_Stamp, "[Exif] load time:" + (System.currentTimeMillis() - query_s) + " w:" + newImage.getWidth() + ",h:" + newImage.getHeight());
                        return newImage;
                    }
                }
            } catch (IOException ex) {
                // An unreadable EXIF block is only logged; the file still goes on to the general
                // decoder.
                Log.e(LOG_TAG, "Unable to create ExifINterface");
                ex.printStackTrace();
            }
            }//--synchronized--
        }
        
        // ================ Try BitmapFactory ==================
        int[] destSize = getOriginalSize(imageFullPath); 

        // Target size covering the layout box, computed from the header dimensions without
        // decoding pixels.
        destSize = getNewSize(destSize[0], destSize[1]);
        
        try {
            // Catching OutOfMemoryError turns an oversized image into the default-image fallback
            // instead of a crash.
            srcBitmap =  ImageUtility.loadBitmap(imageFullPath, destSize[0], destSize[1],mImgSizeLimit);
        } catch(OutOfMemoryError error){
            Log.e(LOG_TAG,"this bitmap will cause OutOfMemory, so skip it");
            srcBitmap = null;
        }

        if (srcBitmap != null) {
            srcBitmap = rotate(srcBitmap,orientation);
            newImage = new Image(srcBitmap, Image.TYPE_BMP, imageFullPath);
        } else {
            // The default bitmap is tried only when resources is set, either by the four-argument
            // constructor or by setResources.
            Log.e(LOG_TAG, PREFIX + "can't decode file from: " + imageFullPath + ", mImgSizeLimit: " + mImgSizeLimit);


            // ================== Try get default Bitmap =====================
            if ( srcBitmap == null && resources != null) {
                Log.w(LOG_TAG, "set default image");
                try {
                    srcBitmap = ImageUtil.loadBitmap(resources, defaultBitmapResourceId);
                } catch(OutOfMemoryError error){
                    Log.e(LOG_TAG,"this bitmap will cause OutOfMemory, so skip it");
                    srcBitmap = null;
                }
            }
            if (srcBitmap == null) {
                Log.w(LOG_TAG, PREFIX + "get a NULL bitmap, no default bitmap setted or default bitmap is broken");
            }
            // Built even when no bitmap could be loaded, so callers always get an Image;
            // TYPE_BROKEN covers both the default image and a null bitmap.
            newImage = new Image(srcBitmap, Image.TYPE_BROKEN, imageFullPath);         
            // Only this failure branch logs a time; a successful general decode returns without a
            // timing line.
            Log.i(Time_Stamp, "[BitmapFactory] load time:" + (System.currentTimeMillis() - query_s) + " w:" + newImage.getWidth() + ",h:" + newImage.getHeight());
        }
   
        return newImage;


    }
    /**
     * Rotates about the bitmap's centre, so 90 or 270 degrees swap width and height. When a new
     * bitmap is produced, the input is recycled, and callers must use only the returned bitmap. A
     * null bitmap or 0 degrees is returned untouched.
     */
    public  Bitmap rotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees,
                    b.getWidth() / 2.0f, b.getHeight() / 2.0f);
            Bitmap b2 = Bitmap.createBitmap(
                    b, 0, 0,b.getWidth(), b.getHeight(), m, true);
            // createBitmap can return the same instance; recycling it then would destroy the
            // result.
            if (b != b2) {
                b.recycle();
                b = b2;
            }
        }
        return b;
    }      

    
    
    /**
     * Same as the two-argument form with no previous Image.
     */
    @Override
    public Image transform(ImageCursorRow fromData) {
        return transform(fromData, null);
    }
    
   
    public int getDefaultBitmapResourceId()
    {
        return defaultBitmapResourceId;
    }

    public void setDefaultBitmapResourceId(int defaultBitmapResourceId)
    {
        this.defaultBitmapResourceId = defaultBitmapResourceId;
    }
    
    public Resources getResources()
    {
        return resources;
    }

    public void setResources(Resources resources)
    {
        this.resources = resources;
    }

    /**
     * Affects only the general decode path and appears in its failure log.
     */
    public void setImgSizeLimit(long sizeLimit) {
        mImgSizeLimit = sizeLimit;
    }

    
}
