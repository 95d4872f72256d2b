package com.velnenor.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.TypedValue;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * NinePatchImage component exists to provide resizing the image area without distorting
 * the content. Nine patches is a bitmap made up of nine parts, the corners and the sides.
 * The corners are the parts that not get affected while the sides and the center will
 * get streched when the image is resized to fit a larger area.
 * <p/>
 * One neat feature of the nine patches on Android is the padding information which makes
 * the border part not get painted to the content.
 * @see com.velnenor.flix.components.Image
 */
public class NinePatchImage extends Component {

    /**
     * Below API level 19 the bitmap can't be read back from the NinePatch, so a
     * separate reference to it is kept.
     */
    protected static final boolean COMPAT_BITMAP = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    /** Bitmap cache resource id. */
    protected int mResId;
    /** Shows if the data is cached in Scene's bitmap cache. */
    protected boolean mCached;
    /**
     * This is the NinePatch object created from the byte array.
     * @see #mNinePatchChunk
     */
    protected NinePatch mNinePatch;
    /**
     * This is the bitmap provided to the NinePatch object. This is stored for API
     * levels below 19 only. In newer versions, it is extracted from the NinePatch.
     * @see #COMPAT_BITMAP
     */
    protected Bitmap mCompatBitmap;
    /** This is the padding information. */
    protected Rect mNinePatchPadding;
    /** This is the byte array that describes the NinePatch image. */
    protected byte[] mNinePatchChunk;
    /**
     * Flag that shows if the component should change size to match with the
     * size given by the resource.
     */
    protected boolean mAutoSizeToBitmap;
    /**
     * This is used when drawing the NinePatch and is instantiated once to
     * save performance.
     */
    protected RectF mDrawingRect;

    public NinePatchImage(Scene scene) {
        this(scene, 0);
    }

    /**
     * @param scene - The scene this component lives in
     * @param resId - The resource ID for the NinePatch asset
     * @see BitmapFactory#decodeResource(android.content.res.Resources, int)
     */
    public NinePatchImage(Scene scene, int resId) {
        super(scene);
        // prepareForDrawing() runs before anything that could touch mPaint, since setBitmap(resId)
        // ends in setNewBitmap, which hands mPaint to the NinePatch.
        prepareForDrawing();
        mAutoSizeToBitmap = true;
        mDrawingRect = new RectF();
        // Must exist before setBitmap: a resId of 0 goes to setNewBitmap(null, null), which calls
        // setEmpty() on this rect.
        mNinePatchPadding = new Rect();
        setBitmap(resId);
    }

    @Override
    public final void setPaint(Paint paint) {
        super.setPaint(paint);
        if (mNinePatch != null) {
            // A NinePatch created later gets the paint in setNewBitmap, so only the current one
            // needs updating here.
            mNinePatch.setPaint(mPaint);
        }
    }

    /**
     * Sets the bitmap resource for this NinePatch image. A bitmap already present in
     * the scene's bitmap cache is reused, otherwise the resource is decoded.
     *
     * @param resource The resource ID for the NinePatch bitmap, or 0 to clear it
     * @throws java.lang.IllegalArgumentException if the bitmap resource is not valid
     * @see #setBitmap(android.graphics.Bitmap)
     */
    public final void setBitmap(int resource) {
        // Zero clears the image; with auto-size on, the component shrinks to 0x0.
        if (resource == 0) {
            this.mResId = 0;
            this.mCached = false;
            setNewBitmap(null, null);
            return;
        }

        assertContext();

        this.mResId = resource;

        BitmapCache cache = getScene().getBitmapCache();
        BitmapCache.BitmapData data = null;
        if (cache != null) {
            data = cache.getData(mResId);
        }
        Bitmap bitmap;

        // Only entries stored as NinePatchBitmapData are reused; a plain bitmap cached under the
        // same id is ignored and the resource is decoded again.
        if (data instanceof NinePatchBitmapData) {
            bitmap = data.getBitmap();
            mCached = true;
        } else {
            // Throws IllegalArgumentException if the resource can't be decoded, so bitmap is never
            // null on this path.
            bitmap = decodeNinePatchInternal(getScene().getContext().getResources(), mResId, null);
            mCached = false;
            if (FlixConfiguration.isDebugEnabled()) {
                FlixUsageWarnings.PerformanceWarnings.bitmapLoadedMultipleTimes(this, mResId);
            }
        }

        if (bitmap != null) {
            setNewBitmap(bitmap, null);
            // Only bitmaps of at most the scene's auto-cache size in bytes are cached; larger ones
            // are decoded again on every setBitmap call.
            if (bitmap.getByteCount() <= mScene.getBitmapAutoCacheSize()) {
                cacheBitmapIfAbsent();
            }
        }
    }

    /**
     * Sets a new bitmap (a valid NinePatch bitmap).
     *
     * @param bitmap New bitmap. A new NinePatch object will be created around
     * this bitmap.
     * @param chunk Custom nine-patch chunk bitmap (if you want to override the
     * default chunk), or {@code null}.
     */
    private void setNewBitmap(Bitmap bitmap, byte[] chunk) {
        // Also runs for null, so clearing the image drops the compat reference.
        if (COMPAT_BITMAP) {
            this.mCompatBitmap = bitmap;
        }
        if (bitmap != null) {
            // A custom chunk replaces the one embedded in the bitmap. A bitmap with no chunk of
            // its own is rejected just below.
            this.mNinePatchChunk = chunk != null ? chunk : bitmap.getNinePatchChunk();
            if (!NinePatch.isNinePatchChunk(mNinePatchChunk)) {
                throw new IllegalArgumentException("Bitmap is not a nine-patch");
            }

            NinePatch ninePatch = new NinePatch(bitmap, mNinePatchChunk, null);

            byte[] chunkData = mNinePatchChunk;
            // Reuses the existing rect to avoid an allocation on every bitmap change.
            Rect padding = mNinePatchPadding != null ? mNinePatchPadding : new Rect();

            // The padding is stored in the chunk header at byte offsets 12 to 27.
            padding.left = bytesToInt(chunkData, 12, ByteOrder.nativeOrder());
            // Read in native order, the same order setBitmapToNinePatch writes its chunk in.
            padding.right = bytesToInt(chunkData, 16, ByteOrder.nativeOrder());
            padding.top = bytesToInt(chunkData, 20, ByteOrder.nativeOrder());
            padding.bottom = bytesToInt(chunkData, 24, ByteOrder.nativeOrder());

            mNinePatch = ninePatch;
            mNinePatch.setPaint(mPaint);
            if (padding != null) {
                // The padding becomes the inner margin so children are laid out inside the
                // nine-patch border.
                setInnerMargin(padding.left, padding.top, padding.right, padding.bottom);
            } else {
                setInnerMargin(0, 0, 0, 0);
            }
            this.mNinePatchPadding = padding;
            if (this.mAutoSizeToBitmap) {
                // Size follows the NinePatch's own width and height, not the content size.
                setSize(ninePatch.getWidth(), ninePatch.getHeight());
            }
        } else {
            mNinePatchChunk = null;
            mNinePatch = null;
            mNinePatchPadding.setEmpty();
            setInnerMargin(0, 0, 0, 0);
            if (this.mAutoSizeToBitmap) {
                setSize(0, 0);
            }
        }
    }

    /**
     * @return The nine patch padding (third tick marks set)
     */
    public final Rect getNinePatchPadding() {
        return getNinePatchPadding(null);
    }

    /**
     * Fills in the given padding rect with the nine patch padding (third tick
     * marks set).
     *
     * @param padding The rect to populate, or {@code null} to return a new rect.
     * @return The specified rect or a new instance with the padding.
     */
    public final Rect getNinePatchPadding(Rect padding) {
        if (padding != null) {
            // Always a copy, so callers can't change the component's padding through the returned
            // rect.
            padding.set(mNinePatchPadding);
        } else {
            padding = new Rect(mNinePatchPadding);
        }
        return padding;
    }

    /**
     * Sets the size of the image content (excluding padding).
     *
     * @param w content width
     * @param h content height
     * @see #getWidth()
     * @see #getContentWidth()
     */
    public final void setContentSize(float w, float h) {
        // Example: padding left 4, right 6 and content width 100 give a component width of 110.
        setSize(w + mNinePatchPadding.left + mNinePatchPadding.right,
            h + mNinePatchPadding.top + mNinePatchPadding.bottom);
    }

    /**
     * @return The width of the inner bitmap (excluding padding) if set via
     * setSize().
     * @see #getWidth()
     * @see #setContentSize(float, float)
     */
    public final float getContentWidth() {
        // Goes negative when the component is narrower than the combined padding.
        return mWidth - (mNinePatchPadding.left + mNinePatchPadding.right);
    }

    /**
     * @return The height of the inner bitmap (excluding padding) if set via
     * setSize().
     * @see #getHeight()
     * @see #setContentSize(float, float)
     */
    public final float getContentHeight() {
        return mHeight - (mNinePatchPadding.top + mNinePatchPadding.bottom);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (mNinePatch != null) {
            // Stretched over the component's full local bounds, from (0, 0) to (mWidth, mHeight).
            mDrawingRect.set(0, 0, mWidth, mHeight);
            mNinePatch.draw(canvas, mDrawingRect);
        } else if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    /**
     * Adds this image to the scene's bitmap cache if it is not already there.
     */
    public final void cacheBitmapIfAbsent() {
        if (!mCached) {
            boolean success = true;
            // A bitmap set directly has mResId 0 and no cache key, so it is only marked as cached.
            if (mResId != 0) {
                BitmapCache cache = getScene().getBitmapCache();
                if (cache == null) {
                    // mCached stays false without a cache, so a later call can try again.
                    success = false;
                    if (FlixConfiguration.isDebugEnabled()) {
                        FlixUsageWarnings.ComponentWarnings.bitmapCacheNotSetUp(this);
                    }
                } else {
                    cache.putDataIfAbsent(mResId, new NinePatchBitmapData(getBitmap(),
                            mNinePatchPadding));
                }
            }
            if (success) {
                mCached = true;
            }
        }
    }

    @Override
    public final String toShortString() {
        return super.toShortString() + ": " + (mResId != 0 ?
                    " (" + getScene().getContext().getResources().getResourceName(mResId) + ")"
                    : "");
    }

    /**
     * Decodes a nine-patch resource to a Bitmap using a resource stream.
     *
     * @param resources Resources access
     * @param id Resource ID
     * @param outPadding Rect object to accept the padding or {@code null}, to ignore
     * @return The nine-patch as a Bitmap
     */
    public static Bitmap decodeNinePatch(Resources resources, int id, Rect outPadding) {
        return decodeNinePatchInternal(resources, id, outPadding);
    }

    /**
     * Decodes a nine-patch resource to a Bitmap using a resource stream.
     */
    private static Bitmap decodeNinePatchInternal(Resources resources, int id, Rect outPadding) {
        Bitmap bitmap = null;
        TypedValue value = new TypedValue();
        if (outPadding == null) {
            // decodeResourceStream writes padding into this rect, so a temporary one stands in
            // when the caller passes none.
            outPadding = new Rect();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();

        // openRawResource fills value, and decodeResourceStream uses its density to scale the
        // bitmap. The stream is closed either way.
        try (InputStream is = resources.openRawResource(id, value)) {
            bitmap = BitmapFactory.decodeResourceStream(resources, value, is, outPadding, opts);
        } catch (IOException | Resources.NotFoundException e) {
            // Ignore exception for now, throw IllegalArgumentException later
        }

        if (bitmap == null) {
            // Every decode failure, including a missing resource, ends here, with the id shown in
            // hex.
            throw new IllegalArgumentException("Invalid bitmap resource: 0x"
                    + Integer.toHexString(id));
        }

        return bitmap;
    }

    /**
     * Converts a sourceBytes byte array of bytes to an integer starting at
     * sourceOffset.
     *
     * @param sourceBytes the array to read from
     * @param sourceOffset offset of where to read
     * @param sourceOrder Byte order
     * @return the value
     */
    private static int bytesToInt(byte[] sourceBytes, int sourceOffset, ByteOrder sourceOrder) {
        // Reads four bytes, so sourceOffset + 3 must lie inside the array.
        int value;
        if (sourceOrder == ByteOrder.LITTLE_ENDIAN) {
            // & 0xFF stops sign extension. Bytes 0x10 0x00 0x00 0x00 give 16 little-endian but
            // 0x10000000 big-endian.
            value = (sourceBytes[sourceOffset++] & 0xFF);
            value |= ((sourceBytes[sourceOffset++] & 0xFF) << 8);
            value |= ((sourceBytes[sourceOffset++] & 0xFF) << 16);
            value |= ((sourceBytes[sourceOffset] & 0xFF) << 24);
        } else {
            value = ((sourceBytes[sourceOffset++] & 0xFF) << 24);
            value |= ((sourceBytes[sourceOffset++] & 0xFF) << 16);
            value |= ((sourceBytes[sourceOffset++] & 0xFF) << 8);
            value |= (sourceBytes[sourceOffset] & 0xFF);
        }
        return value;
    }

    /**
     * Sets the bitmap.
     *
     * @param bitmap The new bitmap to use. A new NinePatch will be
     * created around this bitmap.
     */
    public final void setBitmap(Bitmap bitmap) {
        // Without a resource id this bitmap is never stored in the bitmap cache. Passing null
        // clears the image.
        this.mResId = 0;
        this.mCached = false;
        setNewBitmap(bitmap, null);
    }

    /**
     * Sets the bitmap and creates a custom nine-patch chunk.
     *
     * @param bitmap The new bitmap to use. A new NinePatch will be created around this bitmap.
     * @param left The inset on the left
     * @param top The inset on the top
     * @param right The inset on the right
     * @param bottom The inset on the bottom
     * @throws IllegalArgumentException if the new bitmap is not a valid NinePatch.
     * @see #setBitmap(android.graphics.Bitmap)
     */
    public final void setBitmapToNinePatch(Bitmap bitmap, int left, int top, int right, int bottom) {
        this.mResId = 0;
        this.mCached = false;

        // bitmap must not be null. Example: width 100 with left 10 and right 10 gives x divs 10
        // and 90, so only the middle 80 pixels stretch.
        int right2 = bitmap.getWidth() - right;
        int bottom2 = bitmap.getHeight() - bottom;

        // 84 bytes = 4 header bytes + 7 header ints (28) + 4 div ints (16) + 9 color ints (36).
        // Native order matches how setNewBitmap reads it back.
        ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());

        buffer.put((byte) 0x01);
        buffer.put((byte) 0x02); // x divs
        buffer.put((byte) 0x02); // y divs
        buffer.put((byte) 0x09); // colors
        // Header fields, including the padding (left, right, top, bottom) at offsets 12 to 27
        buffer.putInt(0x00);
        buffer.putInt(0x00);
        buffer.putInt(0x00);
        buffer.putInt(0x00);
        buffer.putInt(0x00);
        buffer.putInt(0x00);
        buffer.putInt(0x00);
        // x divs
        buffer.putInt(left);
        buffer.putInt(right2);
        // y divs
        buffer.putInt(top);
        buffer.putInt(bottom2);
        // colors
        buffer.putInt(0x01);
        buffer.putInt(0x01);
        buffer.putInt(0x01);
        buffer.putInt(0x01);
        buffer.putInt(0x01);
        buffer.putInt(0x01);
        buffer.putInt(0x01);
        buffer.putInt(0x01);
        buffer.putInt(0x01);

        setNewBitmap(bitmap, buffer.array());
    }

    /**
     * Gets the drawn Bitmap of the image.
     *
     * @return The bitmap used by the component
     */
    public final Bitmap getBitmap() {
        if (COMPAT_BITMAP) {
            return mCompatBitmap;
        } else if (mNinePatch != null) {
            // From API 19 the NinePatch itself holds the bitmap, so no extra reference is kept.
            return mNinePatch.getBitmap();
        }
        return null;
    }

    /**
     * Marks a cache entry as a nine-patch so setBitmap(int) can tell it apart from plain bitmaps
     * in the same cache.
     */
    protected static final class NinePatchBitmapData extends BitmapCache.DefaultBitmapData {

        private final Rect mNinePatchPadding;

        public NinePatchBitmapData(Bitmap bitmap, Rect ninePatchPadding) {
            super(bitmap);
            mNinePatchPadding = ninePatchPadding;
        }
    }
}
