package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.sonyericsson.home.R;

/**
 * Utility methods related to folder functionality.
 */
public final class FolderUtil {

    /**
     * Method to check if all version 1 resources exists.
     *
     * @param res The resources.
     * @return True if all resources have been found.
     */
    public static boolean hasAllFolderResourcesVersion1(Resources res) {

        // Evaluation stops at the first empty drawable, and the result is true only if none of the
        // seven is empty.
        return !isEmptyDrawable(res, R.drawable.home_folder_popup_body)
                && !isEmptyDrawable(res, R.drawable.home_folder_popup_header_left)
                && !isEmptyDrawable(res, R.drawable.home_folder_popup_header_left_pressed)
                && !isEmptyDrawable(res, R.drawable.home_folder_popup_header_right)
                && !isEmptyDrawable(res, R.drawable.home_folder_popup_header_right_pressed)
                && !isEmptyDrawable(res, R.drawable.home_folder_popup_body_top_fade)
                && !isEmptyDrawable(res, R.drawable.home_folder_popup_body_bottom_fade);
    }

    /**
     * Check if the drawable is a "transparent" color.
     * @param res resources
     * @param resId drawable resources id.
     * @return true if drawable is transparent.
     */
    private static boolean isEmptyDrawable(Resources res, int resId) {
        // Throws Resources.NotFoundException if the id has no resource in the current resources.
        Drawable drawable = res.getDrawable(resId);
        // Only a ColorDrawable with alpha 0 counts as empty. Any other drawable type counts as
        // present, even if it draws nothing.
        return (drawable instanceof ColorDrawable) && (drawable.getAlpha() == 0);
    }

    /**
     * Check if the home_folder_folder_v2 drawable is not a "transparent" color.
     * This will indicate if the theme uses folder background (2.0).
     *
     * @param res The resources.
     * @return True if the resources has a folder drawable.
     */
    public static boolean hasFolderBackgroundV2(Resources res) {
        // True unless the drawable is a fully transparent ColorDrawable.
        return !isEmptyDrawable(res, R.drawable.home_folder_folder_v2);
    }

}
