package net.garvovel.QuickSearchPro.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Helper class for bitmap loading, saving and cropping.
 */
public final class BitmapUtils {

    /**
     * Result of cropTransparentBorders. When cropped is false, bitmap is null and the caller keeps
     * its original image. When cropped is true, bitmap holds the trimmed copy.
     */
    static final class CropResult {
        final Bitmap bitmap;
        final boolean cropped;

        CropResult(Bitmap newBitmap, boolean hasCropped) {
            bitmap = newBitmap;
            cropped = hasCropped;
        }
    }

    /**
     * App's data folder path.
     */
    private static String filesDirPath;

    /**
     * Gets app's data folder path.
     */
    public static String getFilesDirPath(final Context context) {
        // The path is cached statically on the first call, so later calls ignore their context. It
        // always ends with "/", so a file name can be appended directly.
        if (filesDirPath == null)
            filesDirPath = context.getFilesDir().getAbsolutePath() + "/";

        return filesDirPath;
    }

    /**
     * Loads a bitmap from the specified path.
     */
    public static Bitmap loadBitmap(final String imagePath) {
        Bitmap bitmap;
        FileInputStream inputStream = null;

        // Any failure, including a missing file or an undecodable image, yields null. The stream
        // is closed either way.
        try {
            inputStream = new FileInputStream(new File(imagePath));

            bitmap = BitmapFactory.decodeStream(inputStream, null, null);
        } catch (Exception e) {
            bitmap = null;
        } finally {
            closeQuietly(inputStream);
        }

        return bitmap;
    }

    /**
     * Loads an image downsampled for a width of 290 pixels.
     * Useful as a memory efficient way to show images in smaller sizes than 290 pixels.
     *
     * @param uri      A URI of a gallery image, or null to load from fullPath.
     * @param fullPath The full path name of an existing image.
     * @return The downsampled bitmap, or null if it could not be read.
     */
    public static Bitmap loadScaledBitmap(final Context context, final Uri uri, final String fullPath) {
        // The target width must match desiredWidth in calculateSampleSize, which has its own copy
        // of 290.
        final int targetWidth = 290;
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream inputStream = null;

        try {
            if (uri != null)
                inputStream = context.getContentResolver().openInputStream(uri);
            else
                inputStream = new FileInputStream(new File(fullPath));

            // This pass only fills outWidth and outHeight, without allocating pixels. It still
            // consumes the stream, which is why the stream is reopened below.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);

            final int originalWidth = options.outWidth;
            final int originalHeight = options.outHeight;

            // Log message (not printed).
            new StringBuilder("Bitmaps.loadImageForResizing(): Original Image width x height = ")
                    .append(originalWidth).append(" x ").append(originalHeight).append(" pixels");

            final int desiredWidth = targetWidth;
            // The height is scaled to keep the aspect ratio. For a 1160 x 870 image, the ratio is
            // 0.25 and desiredHeight is 218.
            final float aspectRatio = desiredWidth / (float) originalWidth;
            final int desiredHeight = Math.round(originalHeight * aspectRatio);

            options.inJustDecodeBounds = false;
            // inSampleSize only divides by a power of two, so the decoded width usually stays
            // above 290 rather than matching it.
            options.inSampleSize = calculateSampleSize(options, desiredHeight);

            // Close the existing stream so that we can recreate it.
            closeQuietly(inputStream);

            // The stream is opened again the same way, because the bounds pass has already read
            // the first one.
            if (uri != null)
                inputStream = context.getContentResolver().openInputStream(uri);
            else
                inputStream = new FileInputStream(new File(fullPath));

            // The bitmap will be scaled down based on the inSampleSize set in options.
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            // Log message (not printed).
            if (bitmap != null)
                new StringBuilder("Bitmaps.loadImageForResizing(): Initial resized image width x height = ")
                        .append(bitmap.getWidth()).append(" x ").append(bitmap.getHeight()).append(" pixels");
        } catch (IOException e) {
            // Only IOExceptions are logged and turned into a null result here.
            Crashlytics.logException(e);

            bitmap = null;
        } finally {
            closeQuietly(inputStream);
        }

        return bitmap;
    }

    /**
     * Crops the transparent borders of a bitmap.
     *
     * @param uri The URI of the image.
     * @return A CropResult holding the cropped bitmap, a CropResult without bitmap if nothing was cropped,
     * or null if the image could not be read.
     */
    public static CropResult cropTransparentBorders(final Context context, final Uri uri) {
        InputStream inputStream = null;

        try {
            // A content provider may refuse access with a SecurityException, so that is treated
            // like an unreadable file.
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (IOException | SecurityException e) {
            Crashlytics.logException(e);

            return null;
        }

        // The full image is decoded at its original size, because every pixel row and column is
        // scanned.
        final Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream);

        if (originalBitmap == null) {
            // The stream is still open at this point, so it is closed before the early return.
            closeQuietly(inputStream);

            return null;
        }

        final int originalHeight = originalBitmap.getHeight();
        final int originalWidth = originalBitmap.getWidth();

        // The bounds start at the full image. If the image is entirely transparent, no scan moves
        // them, and the result is "nothing to crop".
        int firstX = 0;
        int firstY = 0;
        int lastX = originalWidth - 1;
        int lastY = originalHeight - 1;

        // Scan top border.
        final int[] emptyRow = new int[originalWidth];
        int[] buffer = new int[originalWidth];
        // A pixel counts as transparent only if its whole ARGB value is 0. A pixel with zero alpha
        // but nonzero color bits counts as content.
        Arrays.fill(emptyRow, 0); // Fill with transparency.

        for (int y = 0; y < originalHeight; y++) {
            originalBitmap.getPixels(buffer, 0, originalWidth, 0, y, originalWidth, 1);

            if (!Arrays.equals(emptyRow, buffer)) {
                firstY = y;

                break;
            }
        }

        // Scan bottom border.
        for (int y = originalHeight - 1; y > firstY; y--) {
            // The scan stops above firstY, so rows already known to be transparent are not read
            // twice.
            originalBitmap.getPixels(buffer, 0, originalWidth, 0, y, originalWidth, 1);

            if (!Arrays.equals(emptyRow, buffer)) {
                lastY = y;

                break;
            }
        }

        // Scan left border.
        final int[] emptyColumn = new int[originalHeight];
        // The buffer is resized to one column. With a stride of 1 and a width of 1, getPixels
        // packs the column into consecutive entries.
        buffer = new int[originalHeight];
        Arrays.fill(emptyColumn, 0); // Fill with transparency.

        for (int x = 0; x < originalWidth; x++) {
            originalBitmap.getPixels(buffer, 0, 1, x, 0, 1, originalHeight);

            if (!Arrays.equals(emptyColumn, buffer)) {
                firstX = x;

                break;
            }
        }

        // Scan right border.
        for (int x = originalWidth - 1; x > firstX; x--) {
            // The scan stops right of firstX, for the same reason as the bottom scan.
            originalBitmap.getPixels(buffer, 0, 1, x, 0, 1, originalHeight);

            if (!Arrays.equals(emptyColumn, buffer)) {
                lastX = x;

                break;
            }
        }

        // The bounds are inclusive, hence the +1. For example, firstX 10 and lastX 89 give a width
        // of 80.
        final int croppedWidth = (lastX - firstX) + 1;
        final int croppedHeight = (lastY - firstY) + 1;

        // Log message (not printed).
        new StringBuilder("Bitmaps.cropToRemoveTransparentBorders(): Cropping image of original width x height: ")
                .append(originalWidth).append(" x ").append(originalHeight)
                .append(" to ").append(croppedWidth).append(" x ").append(croppedHeight)
                .append(", starting at original x=").append(firstX).append(" original y=").append(firstY);

        // The stream is closed only after all pixel reads are done.
        closeQuietly(inputStream);

        // The sizes match only when no border was found on any side.
        if (originalWidth == croppedWidth && originalHeight == croppedHeight) {
            // Nothing to crop.
            return new CropResult(null, false);
        } else
            return new CropResult(Bitmap.createBitmap(originalBitmap, firstX, firstY,
                    croppedWidth, croppedHeight), true);
    }

    /**
     * Saves a bitmap as a PNG image in the file system.
     *
     * @param bitmap      A bitmap.
     * @param pngFilePath The full path name of the PNG image to be created.
     *                    If the file exists, it will be overwritten.
     */
    public static void saveAsPng(final Bitmap bitmap, final String pngFilePath) {
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(pngFilePath);

            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            // A failed write is swallowed, so the caller gets no signal, and a partial file may be
            // left behind.
            stream.flush();
            stream.close();
        } catch (IOException e) {
            // Ignored.
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Calculates the sample size which can be used to downscale an image to the desired value in either dimension.
     *
     * @param options       BitmapFactory.Options with outWidth and outHeight set.
     * @param desiredHeight Desired height of a scaled image in pixels.
     * @return An inSampleSize for the given image.
     */
    private static int calculateSampleSize(final BitmapFactory.Options options,
                                           final int desiredHeight) {
        // This must equal targetWidth in loadScaledBitmap.
        final int desiredWidth = 290;

        // Raw height and width of an image
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;

        // Example: a 1160 x 870 image with a desired size of 290 x 218. Halved, 580 > 290 and 435
        // > 218, so the size becomes 2. Then 580 / 2 = 290 is not > 290, so it stops at 2 and the
        // image decodes at 580 x 435.
        if (rawHeight > desiredHeight || rawWidth > desiredWidth) {
            // Calculate largest inSampleSize value that is a power of 2 and keeps height and width larger than the desired dimensions.
            while ((rawHeight / 2) / inSampleSize > desiredHeight && (rawWidth / 2) / inSampleSize > desiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Closes a stream without throwing an exception.
     *
     * @param closeable The stream to close.
     */
    private static void closeQuietly(final Closeable closeable) {
        // A null argument is tolerated, so this can run from finally blocks when opening the
        // stream failed.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
    }
}
