/*
 * Sizes and decodes images to fit dimensions taken from resources. Two methods compute FrameLayout
 * sizes that keep a source aspect ratio inside a target box. decodeSampledFile and downscaleJpeg
 * first read only the image bounds, then decode with a sample size. The first cuts memory for
 * display; the second shrinks JPEG bytes before re-encoding them.
 */
package it.mimedex.iriday;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

public abstract class ImageUtils {

    private static final String TAG = DebugUtils.makeLogTag("ImmaginiStatics");

    public static FrameLayout.LayoutParams createScaledLayoutParams(int defaultWidthRes, int defaultHeightRes, int scaledWidthRes, int scaledHeightRes) {
        Resources res = MyApplication.getAppContext().getResources();

        int defaultWidth = res.getDimensionPixelOffset(defaultWidthRes);
        int defaultHeight = res.getDimensionPixelOffset(defaultHeightRes);

        int scaledWidth = res.getDimensionPixelOffset(scaledWidthRes);
        int scaledHeight = res.getDimensionPixelOffset(scaledHeightRes);

        double scaleX = (double) scaledWidth / (double) defaultWidth;
        double scaleY = (double) scaledHeight / (double) defaultHeight;

        // The smaller factor keeps the aspect ratio and fits both sides in the box; e.g. 400x300
        // into 200x200 gives 0.5 and 0.667, so 200x150.
        double scale = Math.min(scaleX, scaleY);

        // The int cast truncates, so a side can come out one pixel short of the box.
        int expectedWidth = (int) (defaultWidth * scale);
        int expectedHeight = (int) (defaultHeight * scale);

        return new FrameLayout.LayoutParams(expectedWidth, expectedHeight);
    }

    public static FrameLayout.LayoutParams createBitmapLayoutParams(Bitmap bitmap, int scaledWidthRes, int scaledHeightRes) {
        int defaultWidth = bitmap.getWidth();
        int defaultHeight = bitmap.getHeight();

        Resources res = MyApplication.getAppContext().getResources();

        int scaledWidth = res.getDimensionPixelOffset(scaledWidthRes);
        int scaledHeight = res.getDimensionPixelOffset(scaledHeightRes);

        // Same fit as above, with the bitmap's pixel size as the source.
        double scaleX = (double) scaledWidth / (double) defaultWidth;
        double scaleY = (double) scaledHeight / (double) defaultHeight;

        double scale = Math.min(scaleX, scaleY);

        int expectedWidth = (int) (defaultWidth * scale);
        int expectedHeight = (int) (defaultHeight * scale);

        return new FrameLayout.LayoutParams(expectedWidth, expectedHeight);
    }

    public static Bitmap loadScaledBitmap(String filePath, int reqWidthRes, int reqHeightRes) {

        Resources res = MyApplication.getAppContext().getResources();
        int scaledWidth = res.getDimensionPixelOffset(reqWidthRes);
        int scaledHeight = res.getDimensionPixelOffset(reqHeightRes);

        return decodeSampledFile(filePath, scaledWidth, scaledHeight);
    }

    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {

        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        final int photoWidth = opts.outWidth;
        final int photoHeight = opts.outHeight;
        // Integer division and the larger ratio let the decoded image shrink to about the
        // requested size; e.g. 4000x3000 for 1000x1000 gives max(4, 3) = 4, about 1000x750.
        // reqWidth and reqHeight must be non-zero, or the division throws ArithmeticException.
        int scaleFactor = Math.max(photoWidth / reqWidth, photoHeight / reqHeight);

        opts.inJustDecodeBounds = false;
        // A factor of 0 or 1 leaves inSampleSize at its default, so the file decodes at full size.
        if (scaleFactor > 1)
            opts.inSampleSize = scaleFactor;

        return BitmapFactory.decodeFile(path, opts);
    }

    public static byte[] downscaleJpeg(byte[] bytes, int reqWidth, int reqHeight, int quality) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        final int photoWidth = opts.outWidth;
        final int photoHeight = opts.outHeight;
        // Min instead of max keeps the result at least as large as requested on both sides; e.g.
        // 4000x3000 for 1000x1000 gives min(4, 3) = 3.
        int scaleFactor = Math.min(photoWidth / reqWidth, photoHeight / reqHeight);

        // When either side is less than twice the request, the input array is returned as is, with
        // no re-encoding, so quality has no effect.
        if (scaleFactor <= 1)
            return bytes; // don't scale

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scaleFactor;
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The sampled bitmap is re-encoded as JPEG at the given quality, on the 0–100 scale.
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        return baos.toByteArray();
    }
}
