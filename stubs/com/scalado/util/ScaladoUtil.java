/*
 * Stand-in for the vendor's JPEG decoder: decodes the file with BitmapFactory, subsampled to
 * about width x height, and gives null when it can't.
 */
package com.scalado.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.htc.util.media.ImageUtil;

public class ScaladoUtil {

    public static Bitmap LoadWidgetImage(String path, int width, int height, boolean unused) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = ImageUtil.countSampleValue(options.outWidth, options.outHeight,
                Math.max(1, width), Math.max(1, height));
        return BitmapFactory.decodeFile(path, options);
    }
}
