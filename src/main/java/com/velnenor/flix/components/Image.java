package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;

/**
 * Leaf component displaying a bitmap without additional features.
 * Automatically resizes to bitmap size with no scaling when bitmap is added.
 * @see Component
 */
public class Image extends Component {

    protected Bitmap mBitmap;

    protected boolean mAutoSizeToBitmap;
    /**
     * If bitmap was not loaded from a resource, mResId will be 0.
     */
    protected int mResId;

    /**
     * Whether the current bitmap is held by the bitmap cache, or does not
     * need to be put there.
     */
    protected boolean mCached;

    /** Optional source bounds for sprites */
    protected Rect mBitmapSourceBounds;
    /** Destination bounds, used when the bitmap is drawn scaled or from source bounds */
    protected RectF mImageBounds;

    /**
     * Creates a new image that is not attached to the scene.
     * It will not have any visual output.
     *
     * @param scene The scene to associate this image with.
     *
     * @see Component Component(Scene) for more about associating a component with a scene
     */
    public Image(Scene scene) {
        this(scene, (Bitmap) null);
    }

    /** Creates a new image for this scene and loads a bitmap for it */
    public Image(Scene scene, Bitmap bitmap) {
        super(scene);
        // mAutoSizeToBitmap must be set before setBitmap so the constructor sizes the image to the
        // bitmap.
        prepareForDrawing();
        mAutoSizeToBitmap = true;
        setBitmap(bitmap);
    }

    /**
     * Creates a new image and loads a bitmap for it using the specified resource id.
     * @see BitmapFactory#decodeResource(Resources, int)
     */
    public Image(Scene scene, int bitmapResId) {
        super(scene);
        prepareForDrawing();
        mAutoSizeToBitmap = true;
        setBitmap(bitmapResId);
    }

    /**
     * Set the bitmap to use in this image.
     * Note that the image size will update to match the bitmap which might result in rescaling.
     * @param bitmap The bitmap to use
     */
    public void setBitmap(Bitmap bitmap) {
        // An externally supplied bitmap has no resource id, so there is no cache key. It is marked
        // cached so it is never inserted into the bitmap cache.
        mResId = 0;
        mCached = true;
        setNewBitmap(bitmap);
    }

    /**
     * Set the bitmap to use in this image.
     * Note that the image size will update to match the bitmap which might result in rescaling.
     * @param bitmapResId The resource id of the bitmap to use
     */
    public void setBitmap(int bitmapResId) {
        setBitmap(bitmapResId, null);
    }

    /**
     * Load a bitmap from resources and set it to this image using
     * custom options.
     * Note that the image size will update to match the bitmap which might result in rescaling.
     * @param bitmapResId id of the bitmap resource file
     * @param options options for decoding
     */
    public void setBitmap(int bitmapResId, BitmapFactory.Options options) {
        // Resource id 0 means "no bitmap" and clears the image, matching the mResId convention.
        if (bitmapResId == 0) {
            setBitmap(null);
            return;
        }

        assertContext();

        // Set before getCacheKey(), which reads mResId.
        mResId = bitmapResId;

        BitmapCache bitmapCache = mScene.getBitmapCache();
        Bitmap newBitmap = null;

        if (bitmapCache != null && options == null) {
            BitmapCache.BitmapData data = bitmapCache.getData(getCacheKey());
            if (data != null) {
                newBitmap = data.getBitmap();
            }
        }

        if (newBitmap != null) {
            mCached = true;
        } else {
            newBitmap = BitmapFactory.decodeResource(mScene.getContext().getResources(),
                    bitmapResId, options);
            // decodeResource returns null for ids that do not decode to a bitmap. This is reported
            // as an exception rather than leaving the image empty.
            if (newBitmap == null) {
                throw new IllegalArgumentException("Invalid bitmap resource"
                        + ": 0x" + Integer.toHexString(bitmapResId));
            }
            mCached = false;
            if (FlixConfiguration.isDebugEnabled()) {
                FlixUsageWarnings.PerformanceWarnings.bitmapLoadedMultipleTimes(this,
                        bitmapResId);
            }
        }

        setNewBitmap(newBitmap);

        // Only freshly decoded bitmaps whose byte count fits the scene's auto-cache size are
        // inserted. For example, 100x100 ARGB_8888 is 40,000 bytes.
        if (mBitmap.getByteCount() <= mScene.getBitmapAutoCacheSize() && !mCached) {
            Object key = options == null ? getCacheKey() : null;
            boolean cacheSuccess = false;

            if (key != null) {
                BitmapCache cache = getScene().getBitmapCache();
                if (cache == null) {
                    if (FlixConfiguration.isDebugEnabled()) {
                        FlixUsageWarnings.ComponentWarnings.bitmapCacheNotSetUp(this);
                    }
                } else {
                    BitmapCache.BitmapData data = new BitmapCache.DefaultBitmapData(mBitmap);
                    // An existing entry under the same resource id is kept.
                    cache.putDataIfAbsent(key, data);
                    cacheSuccess = true;
                }
            } else {
                cacheSuccess = true; // If key == null, a cache can not be used for this purpose
            }

            if (cacheSuccess) {
                mCached = true;
            }
        }
    }

    private void setNewBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (mAutoSizeToBitmap && mBitmap != null && mBitmap != null) {
            setSize(mBitmap.getWidth(), mBitmap.getHeight());
        }
        // Needed even without auto-sizing, because a new bitmap can change whether scaling is
        // required.
        updateImageBounds();
    }

    /**
     * @return the bitmap that the image is currently using
     */
    public final Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        updateImageBounds();
    }

    private void updateImageBounds() {
        // A null mImageBounds means the bitmap is drawn unscaled at (0, 0). When the sizes match
        // but source bounds are set, the existing bounds are kept.
        if (mBitmap == null || (mWidth == mBitmap.getWidth() && mHeight == mBitmap.getHeight())) {
            //No scaling
            if (mBitmapSourceBounds == null) {
                mImageBounds = null; //no need for the extra memory cost if we dont't have a source
            }
        } else {
            if (mImageBounds == null) {
                mImageBounds = new RectF(0, 0, mWidth, mHeight);
            } else {
                mImageBounds.set(0, 0, mWidth, mHeight);
            }
        }
    }

    /** Draws the image into the canvas */
    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            if (mImageBounds != null) {
                // A null source rect draws the whole bitmap, scaled into mImageBounds.
                canvas.drawBitmap(mBitmap, mBitmapSourceBounds, mImageBounds, mPaint);
            } else {
                canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            }
        } else if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    /**
     * Finds the type of object that can be used as a key in a bitmap cache
     * to identify this image. If no key can be found {@code null} will be
     * returned.
     */
    private Object getCacheKey() {
        // Identify fixed bitmaps with integers (resource ids)
        if (mResId != 0) {
            // Autoboxed to Integer, so equal resource ids share one cache entry.
            return mResId;
        }

        return null;
    }

    /**
     * Returns a short string representation of this image.
     * This is a debugging method to be used for logging.
     */
    @Override
    public final String toShortString() {
        String name = super.toShortString();
        StringBuilder b = new StringBuilder(name)
                .append(": ");
        if (mBitmap != null) {
            b.append(mBitmap);
        } else {
            b.append("<no bitmap>");
        }
        if (mResId != 0) {
            // getResourceName throws Resources.NotFoundException if the id does not resolve.
            b.append(" (")
            .append(getScene().getContext().getResources().getResourceName(mResId))
            .append(")");
        }
        return b.toString();
    }
}
