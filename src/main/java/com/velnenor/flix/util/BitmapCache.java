package com.velnenor.flix.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * A cache for Bitmaps.
 * This cache keeps a {@link android.util.LruCache} and calculates the size based on
 * the size of the bitmaps associated with each key. The default size set is a percentage of the
 * estimated maximum heap memory size.
 */
public final class BitmapCache {

    public static interface BitmapData {
        public int onCalculateByteSize();

        public Bitmap getBitmap();
    }

    public static class DefaultBitmapData implements BitmapData {
        private Bitmap mBitmap;

        public DefaultBitmapData(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        @Override
        public final int onCalculateByteSize() {
            final Bitmap b = mBitmap;
            // getAllocationByteCount counts the whole allocation, which can exceed the pixel size
            // when a bitmap reuses a larger buffer; older platforms only offer rows times height.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                return b.getAllocationByteCount();
            } else {
                return b.getRowBytes() * b.getHeight();
            }
        }

        @Override
        public final Bitmap getBitmap() {
            return mBitmap;
        }
    }

    boolean mClearing;

    protected LruCache<Object, BitmapData> mCache;

    public BitmapCache() {
        // The default limit is 2% of the max heap, in bytes; a 256 MB heap gives 5368709 bytes.
        this((int)(Runtime.getRuntime().maxMemory() * 0.02f));
    }

    /**
     * Size estimate limit in bytes.
     */
    private BitmapCache(int sizeEstimateLimit) {
        mCache = new LruCache<Object, BitmapData>(sizeEstimateLimit){
            @Override
            protected final int sizeOf(Object key, BitmapData data) {
                // Sizes must be in bytes to match the limit, and should stay the same while the
                // entry is cached.
                return data.onCalculateByteSize();
            }

            @Override
            protected final void entryRemoved(boolean evicted, Object key, BitmapData oldData,
                    BitmapData newData) {
                if (FlixConfiguration.isDebugEnabled()) {
                    // evictAll reports every entry as evicted, so the clearing flag keeps an
                    // explicit clear from raising a warning.
                    if (evicted && !mClearing) {
                        FlixUsageWarnings.PerformanceWarnings.evictedFromBitmapCache();
                    }
                }
            }
        };
    }

    public final BitmapData getData(Object key) {
        return mCache.get(key);
    }

    public final void clear() {
        // Set only around evictAll, so only the entries removed by this call skip the warning.
        mClearing = true;
        mCache.evictAll();
        mClearing = false;
    }

    /**
     * Puts the supplied value into the cache if it is non-present.
     * @param key The key for which to add an entry to the cache.
     * @param data The data to associate with the key.
     * @return True if the entry was added, otherwise false.
     */
    public final boolean putDataIfAbsent(Object key, BitmapData data) {
        // The lookup also makes an existing entry most recently used; if one exists, the supplied
        // data is dropped and the old data is kept.
        boolean containsKey = mCache.get(key) != null;
        if (!containsKey) {
            // This put can evict least recently used entries, including the new one if it alone
            // exceeds the limit.
            mCache.put(key, data);
            return true;
        }
        return false;
    }
}
