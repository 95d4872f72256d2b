package com.velnenor.home.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.util.Log;
import android.util.Size;

import com.velnenor.home.desktop.preview.CropInfo;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.HomeDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.Adler32;

/**
 * Utility class for bitmap related operations.
 */
public final class BitmapUtils {

    /**
     * Get the image size of an image located at the given uri.
     *
     * @param context the context to get the content resolver from.
     * @param imageUri the uri to the referenced image.
     *
     * @return width and height of the suggested image, or null if unknown.
     */
    public static Size getImageSize(Context context, Uri imageUri) {
        // Only the bounds are decoded, so no pixel memory is allocated.
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri);) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            // Non-positive dimensions mean the stream could not be decoded. In that case, and on
            // any I/O failure, null is returned.
            if (options.outWidth > 0 && options.outHeight > 0) {
                return new Size(options.outWidth, options.outHeight);
            }
        } catch (IOException e) {
            // Failed to get size.
        }

        return null;
    }

    /**
     * Converts a {@link Bitmap} into an internal optimized png format, leaving the image intact.
     *
     * @param bitmap the {@link Bitmap} to convert
     *
     * @return an array of bytes on PNG format, null if the bitmap failed to compress.
     */
    public static byte[] convertBitmapToPngByteArray(Bitmap bitmap) {
        final int PNG_HEADER_SIZE = 512;
        final int PNG_EXPECTED_INV_COMPRESSION_RATIO = 4;
        // This sets the initial buffer capacity only, and the stream still grows if needed.
        // Example: 100x100 ARGB_8888 is 40000 bytes, giving a starting capacity of 10000; tiny
        // bitmaps start at 512.
        int size = Math.max(PNG_HEADER_SIZE, bitmap.getByteCount() / PNG_EXPECTED_INV_COMPRESSION_RATIO);
        byte[] array = null;
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream(size)) {
            // PNG is lossless, so the quality value is ignored.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                array = stream.toByteArray();
            }
        } catch (IOException e) {
        }
        return array;
    }

    /**
     * Converts a {@link Bitmap} into an internal optimized jpg format, leaving the image intact.
     *
     * @param bitmap the {@link Bitmap} to convert
     *
     * @return an array of bytes on JPEG format, null if the bitmap failed to compress.
     */
    public static byte[] convertBitmapToJpegByteArray(Bitmap bitmap) {
        final int JPG_HEADER_SIZE = 1024;
        final int JPG_EXPECTED_INV_COMPRESSION_RATIO = 14;
        // Example: 1080x1920 ARGB_8888 is 8294400 bytes, and dividing by 14 gives a starting
        // capacity of 592457. The floor is 1024.
        int size = Math.max(JPG_HEADER_SIZE, bitmap.getByteCount() / JPG_EXPECTED_INV_COMPRESSION_RATIO);
        byte[] array = null;
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream(size)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                array = stream.toByteArray();
            }
        } catch (IOException e) {
        }
        return array;
    }

    /**
     * Compute a simple checksum for a bitmap that can be stored in a database (instead of storing the
     * byte array).
     *
     * @param bitmap the bitmap for which to compute the checksum.
     * @return 0 if {@code bitmap} is null else a non-zero integer.
     */
    public static long computeBitmapChecksum(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        // The buffer holds the full raw pixel data, so this costs as much memory as the bitmap
        // itself.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        Adler32 adler = new Adler32();
        adler.update(buffer.array());
        // Equal pixel data always gives an equal value. Different bitmaps can still share a
        // checksum, since the value is only 32 bits wide.
        return adler.getValue();
    }

    /**
     * Tries to load a bitmap using the given downsample factor.
     *
     * @param context the context to get the content resolver from
     * @param imageUri the uri to the referenced image
     * @param sampleSize the down-sample factor
     * @param mutable true will return a mutable bitmap
     *
     * @return the loaded bitmap, or null if the bitmap could not be loaded
     */
    public static Bitmap loadDownsampledBitmap(Context context, Uri imageUri, int sampleSize, boolean mutable) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The decoder rounds the sample size down to a power of two, and values of 1 or less
            // decode at full size.
            options.inSampleSize = sampleSize;
            if (mutable) {
                options.inMutable = true;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap != null) {
                // Transparent areas of a mutable bitmap get black drawn behind them, and the
                // bitmap is then marked opaque. Canvas drawing needs a mutable bitmap, so this
                // step is limited to the mutable case.
                if (mutable && bitmap.hasAlpha()) {
                    new Canvas(bitmap).drawColor(Color.BLACK, PorterDuff.Mode.DST_OVER);
                    bitmap.setHasAlpha(false);
                }
            } else {
                Log.e("BitmapUtils", "Failed to downsample bitmap");
                // Decode failures are reported to tracking only when HomeDebug.DEBUG_PLATFORM is
                // set. Null is returned either way.
                if (HomeDebug.DEBUG_PLATFORM) {
                    NullPointerException exception = new NullPointerException("Failed to decode image uri");
                    TrackingUtil.trackNonFatalException(Thread.currentThread(), exception);
                }
            }
            return bitmap;
        } catch (IOException e) {
            // Not expected
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }
        return null;
    }

    /**
     * Create a new bitmap from the bitmap at the given image uri and down-sample it to fit the
     * desired height while maintaining the aspect ratio.
     * This operation uses less memory than {@link #createCroppedBitmap(Bitmap, CropInfo, int)}
     * since it does not require the whole original bitmap to be loaded into memory.
     *
     * @param context the context to get the content resolver from.
     * @param imageUri the uri to the referenced image.
     * @param cropInfo the crop information.
     * @param degreesRotation the rotation in degrees. Must be a multiple of 90 degrees
     * @param height the desired height
     *
     * @return a new bitmap from the cropped and down-sampled area of the referenced image. Null if bitmap
     *         could not be created.
     */
    public static Bitmap createCroppedBitmap(Context context,
                                             Uri imageUri,
                                             CropInfo cropInfo,
                                             int degreesRotation,
                                             int height) {

        // The crop rectangle is computed in pixels of the full-size image.
        Size originalSize = getImageSize(context, imageUri);
        if (originalSize == null) {
            Log.w("BitmapUtils", "Cannot get size for image: " + imageUri);
            return null;
        }
        Rect cropArea = cropInfo.getCropRect(originalSize.getWidth(), originalSize.getHeight());

        // The multiplier is the number of source rows per output row. Flooring it keeps the
        // decoded region at least as tall as the target, so later scaling only shrinks it.
        // Example: a 2000x3000 crop at height 1000 gives multiplier 3.0, sample size 3 and width
        // round(666.67) = 667.
        float multiplier = (float) cropArea.height() / height;
        int sampleSize = (int) Math.floor(multiplier);
        int width = Math.round(cropArea.width() / multiplier);

        BitmapRegionDecoder decoder = null;
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            // If the decoder cannot be created, decoder stays null and the code falls back to
            // sampled decoding below.
            decoder = BitmapRegionDecoder.newInstance(inputStream, false);
        } catch (IOException e) {
            Log.w("BitmapUtils", "Cannot open bitmap region decoder", e);
        }

        Bitmap bitmap = null;
        if (decoder != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = decoder.decodeRegion(cropArea, options);
            // The native decoder is released right after its single region decode.
            decoder.recycle();
        }

        if (bitmap != null) {
            // Also rotate if decoding of region is successful
            if (degreesRotation != 0) {
                // If degreesRotation is 90, we rotate 90 degrees clockwise
                bitmap = createRotatedBitmap(bitmap, height, degreesRotation);
            } else if (bitmap.getHeight() != height) {
                // In case of no rotation, we created a bitmap that may deviate from the exact height
                // by one pixel (due to rounding). Therefore scale to the exact size.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
        } else {
            // If decoding the region failed, fall back to loading a down-sampled bitmap
            // and cropping it in memory
            bitmap = loadDownsampledBitmap(context, imageUri, sampleSize, false);
            // In the fallback, the crop rectangle is recomputed from the sampled bitmap's own
            // size.
            if (bitmap != null) {
                bitmap = createCroppedBitmap(bitmap, cropInfo, height);
                if (degreesRotation != 0) {
                    // Height is passed again so the rotated result keeps the target height.
                    bitmap = createRotatedBitmap(bitmap, height, degreesRotation);
                }
            }
        }
        return bitmap;
    }

    /**
     * Create a new bitmap from the given source bitmap and only render the bounds specified by
     * the crop info. This method is not quite as memory-safe as
     * {@link #createCroppedBitmap(Context, Uri, CropInfo, int, int)}
     * since it requires the original bitmap to be loaded into memory.
     * The new bitmap will have the specified height with the appropriate aspect ratio.
     *
     * @param originalBitmap the source bitmap.
     * @param cropInfo the crop information.
     * @param height the desired height
     *
     * @return a new bitmap from the cropped area of the original.
     */
    public static Bitmap createCroppedBitmap(Bitmap originalBitmap, CropInfo cropInfo, int height) {
        Rect cropArea = cropInfo.getCropRect(originalBitmap.getWidth(), originalBitmap.getHeight());
        // Width keeps the crop's aspect ratio. Example: a 1200x900 crop at height 600 gives width
        // 800.
        int imageWidth = Math.round((float) height * cropArea.width() / cropArea.height());
        Rect imageBounds = new Rect(0, 0, imageWidth, height);
        Bitmap bitmat = Bitmap.createBitmap(imageWidth, height, Bitmap.Config.ARGB_8888);
        // Drawing uses a null paint, so scaling here is unfiltered.
        bitmat.setHasAlpha(false);
        Canvas canvas = new Canvas(bitmat);
        canvas.drawBitmap(originalBitmap, cropArea, imageBounds, null);
        return bitmat;
    }

    /**
     * Create a new rotated bitmap from the given bitmap.
     *
     * @param originalBitmap the bitmap to rotate.
     * @param height the desired height of the new bitmap
     * @param rotation the new rotation in degrees. Must be multiple of 90 degree.
     *
     * @return the new rotated bitmap.
     */
    public static Bitmap createRotatedBitmap(Bitmap originalBitmap, int height, int rotation) {
        // Create points corresponding to the original points.
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.setRotate(rotation);
        }
        // Mapping the (width, height) corner through the rotation gives the rotated extent.
        // Example: 400x300 at 90 degrees maps to (-300, 400), which becomes 300x400 after abs.
        // This holds only for multiples of 90 degrees.
        float[] targetPoints = new float[]{
            originalBitmap.getWidth(), originalBitmap.getHeight()
        };
        matrix.mapPoints(targetPoints);
        targetPoints[0] = Math.abs(targetPoints[0]);
        targetPoints[1] = Math.abs(targetPoints[1]);
        RectF targetRect = new RectF(0, 0, targetPoints[0], targetPoints[1]);

        // Width follows the rotated aspect ratio. Example: 300x400 at height 800 gives width 600.
        float width = height * targetRect.width() / targetRect.height();
        RectF destRect = new RectF(0, 0, width, height);

        // Create a matrix for rotating bitmap
        matrix.reset();
        matrix.setRectToRect(targetRect, destRect, Matrix.ScaleToFit.FILL);
        if (rotation != 0) {
            // Pre-operations apply to points first. Each point is moved so the source centre is at
            // the origin, rotated, moved to the centre of the rotated box, and finally scaled into
            // destRect.
            matrix.preTranslate(targetPoints[0] / 2, targetPoints[1] / 2);
            matrix.preRotate(rotation);
            matrix.preTranslate(-originalBitmap.getWidth() / 2.0f, -originalBitmap.getHeight() / 2.0f);
        }

        // Create new bitmap canvas and draw rotated version of original
        Bitmap bitmap =
            Bitmap.createBitmap(Math.round(destRect.width()), Math.round(destRect.height()), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Filtering smooths the combined rotate-and-scale draw.
        paint.setFilterBitmap(true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(originalBitmap, matrix, paint);
        return bitmap;
    }

    /**
     * Get the true rotation in degrees for an image uri.
     * This requires that the image has a JPEG format.
     *
     * @param context the context to get the content resolver from.
     * @param imageUri the uri to the referenced image.
     *
     * @return the angle of rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getRotationInDegreesFromPhotoUri(Context context, Uri imageUri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            // Mirrored orientations and a missing tag all fall through to 0.
            switch (new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Not expected
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }
        // An unreadable image is treated as unrotated.
        return 0;
    }
}
