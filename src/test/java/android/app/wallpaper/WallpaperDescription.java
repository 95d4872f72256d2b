package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Host fix, tests only: Robolectric 4.18.1's wallpaper shadow names this API 36 class in its
 * method signatures, and the SDK 35 Android classes lack it, so WallpaperManager can't load.
 * This empty description lets the shadow load; nothing on SDK 35 makes one.
 */
public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
