/*
 * Creates a 16x16 solid red image once in the app's private "test" directory and returns a file
 * Uri to it; later calls reuse the existing file. It returns null when the directory cannot be
 * obtained or the image cannot be written.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Mocks the tool for picking an image from an album.
 */
public final class MockAlbumImagePicker {
    /**
     * Create an image and return a URI to it.
     *
     * @param context The context.
     * @return The uri to the created image.
     */
    public static Uri createMockedPhoto(Context context) {
        Uri redUri = null;
        File storageDirectory = context.getDir("test", Context.MODE_PRIVATE);

        if (storageDirectory == null) {
            Log.e("MockAlbumImagePicker", "Could not find storage directory.");
        } else {
            String filename = storageDirectory.getPath() + File.separatorChar + "redbitmap.bmp";

            File file = new File(filename);
            // An existing file is reused as is, without being rewritten.
            if (!file.exists()) {
                Bitmap redBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
                // `eraseColor` fills every pixel with opaque red.
                redBitmap.eraseColor(Color.RED);

                try (OutputStream fos =
                        new BufferedOutputStream(new FileOutputStream(filename))) {
                    redBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                } catch (IOException e) {
                    Log.e("MockAlbumImagePicker", "Could not create bitmap file. ", e);
                    // On a write failure no Uri is returned, even though the file path was built.
                    return null;
                }
            }
            redUri = Uri.fromFile(file);
        }
        return redUri;
    }
}
