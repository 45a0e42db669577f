/*
 * Holds a bitmap with its size, clip rectangle, orientation, source file path and one of the TYPE_
 * codes. Both constructors go through setBitmap, which takes width and height from the bitmap and
 * defaults the clip to the whole bitmap.
 */
package com.htc.photo.widgets.album;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Image
{
    public static final int TYPE_BMP = 0;
    public static final int TYPE_EXIF = 1;
    public static final int TYPE_SCALADO = 2;
    public static final int TYPE_BROKEN = 3;

    private Bitmap bitmap = null;
    private int height = -1;
    private int width = -1;
    private int orientation = 0;
    private Rect rect = null;
    private String filepath = null;
    private int type = -1;

    public Image(Bitmap bitmap, int type, String filepath)
    {
        setBitmap(bitmap, null, type, filepath);
    }

    public Image(Bitmap bitmap, Rect rect, int type, String filepath)
    {
        setBitmap(bitmap, rect, type, filepath);
    }

    private void setBitmap(Bitmap bitmap, Rect rect, int type, String filepath)
    {
        this.bitmap = bitmap;
        this.rect = rect;
        this.type = type;
        this.filepath = filepath;
        // With no bitmap, width and height stay -1 and the clip stays null. A 640x480 bitmap given
        // no rect gets a clip of (0, 0, 640, 480).
        if (this.bitmap == null)
        {
            width = -1;
            height = -1;
        }
        else
        {
            width = this.bitmap.getWidth();
            height = this.bitmap.getHeight();
        }
        if (this.rect == null)
            if (this.bitmap != null)
                this.rect = new Rect(0, 0, width, height);
    }

    public int getHeight()
    {
        return this.height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getWidth()
    {
        return this.width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    /**
     * A null bitmap is ignored. Width, height and clip rect are left as they were, so a
     * replacement of a different size keeps the old values until the setters are called.
     */
    public void replaceBitmap(Bitmap bitmap, int type)
    {
        if (bitmap != null)
        {
            this.bitmap = bitmap;
            this.type = type;
        }
    }

    public int getOrientation()
    {
        return orientation;
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    public Rect getClipRect()
    {
        return rect;
    }

    public void setClipRect(Rect rect)
    {
        this.rect = rect;
    }

    public void setFilePath(String filepath)
    {
        this.filepath = filepath;
    }

    public String getFilePath()
    {
        return filepath;
    }

    public void setType(int t)
    {
        type = t;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Equality is bitmap identity only, so two images sharing one bitmap are equal whatever their
     * paths or types, and two images without bitmaps are equal to each other.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        if (o instanceof Image)
            if (getBitmap() == ((Image) o).getBitmap())
                return true;
        return false;
    }

}
