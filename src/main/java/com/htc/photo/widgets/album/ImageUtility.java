/*
 * Decodes an image file into a Bitmap of a requested size, returning null rather than throwing on
 * failure. The size-limited overload filters by file length, the three-argument overload reads the
 * original dimensions and computes a target size, and the five-argument overload decodes with
 * subsampling and then scales to that exact target.
 */
package com.htc.photo.widgets.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.htc.util.media.ImageUtil;

import java.io.File;

public class ImageUtility {

	private static final int[] mEmptySize = new int[]{0, 0};

	/**
	 * The log tag is taken from ImageUtil's class name, not this class.
	 */
	public static final String TAG = ImageUtil.class.getName();

    public static Bitmap loadBitmap(String fullFileName, int width, int height, long imgSizeLimit)
    {
    	Bitmap bitmap = null;
		try{
			long fileSize = new File(fullFileName).length();
			// File.length() is 0 for a missing or empty file, so such files and any file above
			// imgSizeLimit bytes yield null without decoding.
			if(fileSize <= 0 || fileSize > imgSizeLimit) {
				bitmap = null;
			}else {
				bitmap = loadBitmap(fullFileName, width, height);
			}

		}catch (Exception e) {
			Log.e(TAG, "loadBitmap 1 fail "+e);
			bitmap = null;
		}
		return bitmap;
    }

    public static Bitmap loadBitmap(String fullFileName, int width, int height)
    {
		Bitmap bitmap = null;
		try {
			int[] size = mEmptySize;
			int[] oldSize = mEmptySize;
            // Both dimensions at Integer.MAX_VALUE request the full-size image with no scaling.
            if(width == Integer.MAX_VALUE && height == Integer.MAX_VALUE)
            {
                bitmap = BitmapFactory.decodeFile(fullFileName);
            }
            else
            {
                size = ImageRow2ImageMapper.getOriginalSize(fullFileName);
                int originalWidth = size[0];
                int originalHeight = size[1];
                if ( originalWidth >= 1 && originalHeight >= 1 ) {
                    size = ImageUtil.countNewSize(originalWidth, originalHeight,width,height);
                    bitmap = loadBitmap(fullFileName, originalWidth, originalHeight, size[0], size[1]);
                }
            }
		} catch (Exception e) {
			Log.e(TAG, "loadBitmap 2 fail "+e);
			bitmap = null;
		}
		return bitmap;
	}

    public static Bitmap loadBitmap(String fullFileName, int originalWidth, int originalHeight, int width, int height)
    {
		Bitmap bitmap = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = ImageUtil.countSampleValue(originalWidth, originalHeight, width, height);
			options.inDither = false;
			bitmap = BitmapFactory.decodeFile(fullFileName, options);

			int afterSameplWidth = bitmap.getWidth();
			int afterSameplHeight = bitmap.getHeight();

			// Subsampling only approximates the target, so the result is stretched to exactly
			// width by height; e.g. a 500x375 sample for 400x300 scales by 0.8 both ways.
			if(afterSameplWidth != width || afterSameplHeight != height)
			{
				Matrix matrix = new Matrix();
				matrix.postScale(((float) width) / afterSameplWidth, ((float) height) / afterSameplHeight);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, afterSameplWidth, afterSameplHeight, matrix, true);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadBitmap 3 fail "+e);
			bitmap = null;
		}
		return bitmap;
	}
}
