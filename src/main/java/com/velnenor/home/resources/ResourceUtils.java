package com.velnenor.home.resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.velnenor.home.HomeApplication;

/**
 * Utility class for reading resources.
 * <p>
 * Contains methods to get resources taking into account runtime skinning.
 *
 */
public final class ResourceUtils {

    /**
     * Get a bitmap from a bitmap resource id.
     * <p>
     * The bitmap is decoded from the resources of the given context.
     *
     * @param context The context
     * @param resourceId The bitmap resource id
     *
     * @return A bitmap representation of the resource id or null if could not be retrieved
     *
     * @see android.graphics.BitmapFactory#decodeResource(android.content.res.Resources, int)
     * @see #getDrawable(Context, int)
     * @see #getResources(Context)
     */
    public static Bitmap getBitmap(Context context, int resourceId) {
        // Decodes from the context's own resources, not the skinned ones.
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * Check if the resource id is NULL.
     * <p>
     * Can be used to check if boolean resource is null (e.g. default value of a resource).
     *
     * @param resources The resources to get resource value from
     * @param resourceId The resource to check
     *
     * @return true if resource is NULL, false otherwise
     *
     * @see #getResources(Context)
     * @see android.content.res.Resources#getValue(int, android.util.TypedValue, boolean)
     */
    public static boolean isNullResource(Resources resources, int resourceId) {
        try {
            TypedValue typedValue = new TypedValue();
            // Resolving references follows aliases down to their final value.
            resources.getValue(resourceId, typedValue, true);
            // A resource declared as @null resolves to a reference with data 0.
            return typedValue.type == TypedValue.TYPE_REFERENCE && typedValue.data == 0;
        } catch (Resources.NotFoundException e) {
            // A resource that does not exist is treated the same as @null.
            return true;
        }
    }

    /**
     * Get a string.
     * <p>
     * Use this method to get a string that will be used with runtime skinning.
     *
     * @param context The context
     * @param resourceId The string resource id
     *
     * @return The string value for the resource id or null if could not be retrieved
     *
     * @see android.content.res.Resources#getString(int)
     * @see android.content.Context#getString(int)
     * @see #getResources(Context)
     */
    public static String getString(Context context, int resourceId) {
        Resources resources = HomeApplication.getSkinnedResources();
        // Uses the skinned resources when they are set, otherwise the context's resources.
        return resources != null ? resources.getString(resourceId) : context.getString(resourceId);
    }

    /**
     * Get a drawable.
     * <p>
     * Use this method to get a drawable that will be used with runtime skinning.
     *
     * @param context The context.
     * @param resourceId The drawable resource id
     *
     * @return The drawable that is used for the given resource id or null if could not be
     *      retrieved
     *
     * @see android.content.res.Resources#getDrawable(int, android.content.res.Resources.Theme)
     * @see android.content.Context#getDrawable(int)
     * @see #getResources(Context)
     */
    public static Drawable getDrawable(Context context, int resourceId) {
        Resources resources = HomeApplication.getSkinnedResources();
        // A null theme loads the drawable without theme attributes.
        return resources != null ? resources.getDrawable(resourceId, null) :
                context.getDrawable(resourceId);
    }

    /**
     * Get skinned resources in case of runtime skinning, else normal resources.
     *
     * @param context The context used to fall back on if no skinned resources have been set.
     *
     * @return The skinned resources if set, else the resources from the context.
     *
     * @see android.content.Context#getResources()
     */
    public static Resources getResources(Context context) {
        Resources skinnedResources = HomeApplication.getSkinnedResources();
        return skinnedResources == null ? context.getResources() : skinnedResources;
    }
}
