/*
 * Checks how ImageRow2ImageMapper picks a decoder for each kind of file and how
 * ImageUtility.loadBitmap applies its byte limit. Test files are written into the app's cache
 * directory.
 */
package com.htc.photo.widgets.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.htc.photo.widgets.Photos;
import com.htc.photo.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageDecodingTest {
    /**
     * Every file these tests write goes under the application's cache directory.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    private File png(String name, int w, int h) throws Exception {
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void eachKindOfFileTakesItsDecoder() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The mapper targets a 50x50 frame and falls back to the photo_fail drawable when decoding
        // fails.
        ImageRow2ImageMapper mapper = new ImageRow2ImageMapper(res, R.drawable.photo_fail, 50, 50);
        // Sets a 10 MB limit, well above the size of any file written here, so no file is refused
        // for size.
        mapper.setImgSizeLimit(10 * 1024 * 1024);
        File jpeg = Photos.writeJpeg(new File(dir, "a.jpg"), 120, 90, 0);

        // The last constructor argument is the rotation in degrees; 0 leaves the image upright.
        Image decoded = mapper.transform(new ImageCursorRow(null, "1", jpeg.getPath(), "image/jpeg", 0));
        // The JPEG goes through the TYPE_SCALADO decoder and keeps its 120 px width.
        assertEquals(Image.TYPE_SCALADO, decoded.getType());
        assertEquals(120, decoded.getWidth());

        // A rotation of 90 swaps the sides, so the 120x90 JPEG comes out 90 wide and 120 high.
        Image turned = mapper.transform(new ImageCursorRow(null, "1", jpeg.getPath(), "image/jpeg", 90));
        assertEquals(90, turned.getWidth());
        assertEquals(120, turned.getHeight());

        Image png = mapper.transform(new ImageCursorRow(null, "2", png("b.png", 100, 50).getPath(), "image/png", 0));
        assertEquals(Image.TYPE_BMP, png.getType());
        // The 100x50 PNG is decoded as TYPE_BMP and sized so that its shorter side is 50.
        assertEquals("sized to cover the 50x50 frame", 50, png.getHeight());

        File broken = new File(dir, "c.jpg");
        try (OutputStream out = new FileOutputStream(broken)) {
            out.write("not a photo".getBytes());
        }
        // Bytes that are not an image give TYPE_BROKEN, sized like the fallback drawable.
        Image failed = mapper.transform(new ImageCursorRow(null, "3", broken.getPath(), "image/jpeg", 0));
        assertEquals(Image.TYPE_BROKEN, failed.getType());
        assertEquals(res.getDrawable(R.drawable.photo_fail).getIntrinsicWidth(), failed.getWidth());
    }

    @Test
    public void filesPastTheSizeLimitAreNotDecoded() throws Exception {
        File file = png("d.png", 200, 100);
        // The limit includes its bound: one byte under the file's length refuses it, and exactly
        // its length decodes it.
        assertNull(ImageUtility.loadBitmap(file.getPath(), 100, 100, file.length() - 1));
        Bitmap bitmap = ImageUtility.loadBitmap(file.getPath(), 100, 100, file.length());
        // The 200x100 PNG fitted into 100x100 keeps its proportions and comes out 100x50.
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        // A missing file gives null even when there is no practical size limit.
        assertNull(ImageUtility.loadBitmap(new File(dir, "none.png").getPath(), 100, 100, Long.MAX_VALUE));
    }
}
