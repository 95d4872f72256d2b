package com.velnenor.home.resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.NinePatchImage;

/**
 * A lightweight helper class for basic {@link Resources} related operations.
 */
public class ResourceManager {

    private final Resources mResources;

    private SparseIntArray mResMap;

    private SparseArray<BitmapOptions> mBitmapOptions;

    private String mConfig;

    /**
     * Creates a new instance.
     *
     * @param context The application context.
     */
    public ResourceManager(Context context) {
        mResources = context.getResources();
    }

    public void clear() {
        if (mResMap != null) {
            mResMap.clear();
        }
        if (mBitmapOptions != null) {
            mBitmapOptions.clear();
        }
    }

    public Resources getResources() {
        return mResources;
    }

    /**
     * All instance getters resolve ids through getResId; the static helpers below use the given id
     * as is.
     */
    public float getDimension(int id) {
        return mResources.getDimension(getResId(id));
    }

    public int getDimensionPixelSize(int id) throws Resources.NotFoundException {
        return mResources.getDimensionPixelSize(getResId(id));
    }

    public int getInteger(int id) {
        return mResources.getInteger(getResId(id));
    }

    public boolean getBoolean(int id) {
        return mResources.getBoolean(getResId(id));
    }

    public void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        mResources.getValue(getResId(id), outValue, resolveRefs);
    }

    public Bitmap getBitmap(int id) throws Resources.NotFoundException {
        BitmapOptions options = null;
        if (mBitmapOptions != null) {
            options = mBitmapOptions.get(id);
        }

        Bitmap result;
        // Registered options load at their density and scale; otherwise the bitmap is decoded at
        // the device default.
        if (options != null) {
            result = getBitmap(id, options.scaling, options.densityDpi);
        } else {
            int resId = getResId(id);
            result = BitmapFactory.decodeResource(mResources, resId);
            // decodeResource returns null instead of throwing when it cannot decode, so this turns
            // that into NotFoundException like the other getters.
            if (result == null) {
                throw new Resources.NotFoundException("resId=0x" + Integer.toHexString(resId));
            }
        }
        return result;
    }

    public Bitmap getBitmap(int id, float scaling, int densityDpi)
            throws Resources.NotFoundException {
        int resId = getResId(id);
        Drawable drawable = mResources.getDrawableForDensity(resId, densityDpi);
        // Anything other than a BitmapDrawable, null included, is reported as not found.
        if (!(drawable instanceof BitmapDrawable)) {
            throw new Resources.NotFoundException("resId=0x" + Integer.toHexString(resId));
        }
        Bitmap result = ((BitmapDrawable)drawable).getBitmap();
        // Sizes are rounded, e.g. 45 x 30 at 1.5 becomes 68 x 45; at exactly 1 the drawable's own
        // bitmap is returned.
        if (scaling != 1) {
            int width = Math.round(result.getWidth() * scaling);
            int height = Math.round(result.getHeight() * scaling);
            result = Bitmap.createScaledBitmap(result, width, height, true);
        }
        return result;
    }

    public Bitmap getNinePatchBitmap(int id, Rect ninePatchRect) {
        int resId = getResId(id);
        return NinePatchImage.decodeNinePatch(mResources, resId, ninePatchRect);
    }

    public int getColor(int id) {
        return mResources.getColor(getResId(id));
    }

    /**
     * An id with no entry in mResMap, or any id while the map is null, resolves to itself.
     */
    private int getResId(int id) {
        return mResMap != null
                ? mResMap.get(id, id)
                : id;
    }

    /**
     * Check if passed resource is to be considered an "empty" resource, that is, if the
     * resolved value is a reference with the value 0.
     *
     * @param res The resources for which to validate the resource.
     * @param resId The resource which to validate for being a "null" resource.
     * @return <code>true</code> if the resource is a "null" resource, otherwise <code>false</code>.
     */
    public static boolean isNullResource(Resources res, int resId) {
        TypedValue typeValue = new TypedValue();
        res.getValue(resId, typeValue, true);
        // Only a reference that resolves to 0 counts; getValue throws NotFoundException for an
        // unknown id rather than this returning false.
        return typeValue.type == TypedValue.TYPE_REFERENCE && typeValue.data == 0;
    }

    /**
     * Will decode the resource ID into a bitmap if the given resource ID is not a "null"
     * resource, otherwise it will return null.
     *
     * @param res The resources object containing the resource to decode.
     * @param resId The resource ID of the bitmap to decode.
     * @return The bitmap, or null if a "null" resource.
     */
    public static Bitmap getBitmapFromPotentialNullResource(Resources res, int resId) {
        Bitmap result = null;
        if (!ResourceManager.isNullResource(res, resId)) {
            result = BitmapFactory.decodeResource(res, resId);
        }
        return result;
    }

    /**
     * Will decode the resource ID into a ninepatch bitmap if the given resource ID is not a
     * "null" resource, otherwise it will return null.
     *
     * @param res The resources object containing the resource to decode.
     * @param resId The resource ID of the ninepatch bitmap to decode.
     * @param outPadding Optional ninepatch padding. May be null.
     * @return The bitmap, or null if a "null" resource.
     */
    public static Bitmap getNinePatchBitmapFromPotentialNullResource(Resources res, int resId,
            Rect outPadding) {
        Bitmap result = null;
        if (!ResourceManager.isNullResource(res, resId)) {
            result = NinePatchImage.decodeNinePatch(res, resId, outPadding);
        }
        return result;
    }

    /**
     * Reset active resource table to a new configuration.
     * @param config The configuration to load. A value of <code>null</code>
     *            will result in load of the default config.
     */
    public void loadConfiguration(String config) {
        // Mappings and bitmap options are dropped before switching, so nothing from the previous
        // configuration survives; a null config falls back to a string resource.
        clear();
        if (config == null) {
            config = mResources.getString(R.string.default_resource_configuration);
        }
        mConfig = config;
    }

    /**
     * Get currently loaded configuration.
     *
     * @return Loaded configuration.
     */
    public String getLoadedConfiguration() {
        return mConfig;
    }

    private static class BitmapOptions {
        public float scaling;
        public int densityDpi;
    }

}
