/*
 * Stand-in for the vendor's com.htc.util.media.ImageUtil: the decode-size helpers that
 * ImageUtility and ImageRow2ImageMapper call, computed here from their callers' use.
 */
package com.htc.util.media;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {

    /**
     * The original size scaled down, aspect kept, to fit within width x height; an image that
     * already fits keeps its size.
     */
    public static int[] countNewSize(int originalWidth, int originalHeight, int width, int height) {
        float scale = Math.min((float) width / originalWidth, (float) height / originalHeight);
        if (scale >= 1) {
            return new int[] {originalWidth, originalHeight};
        }
        return new int[] {Math.max(1, Math.round(originalWidth * scale)),
                Math.max(1, Math.round(originalHeight * scale))};
    }

    /**
     * The largest power of two that still leaves the decoded image at least width x height.
     */
    public static int countSampleValue(int originalWidth, int originalHeight, int width, int height) {
        int sample = 1;
        while (originalWidth / (sample * 2) >= width && originalHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap loadBitmap(Resources resources, int resourceId) {
        return BitmapFactory.decodeResource(resources, resourceId);
    }
}
