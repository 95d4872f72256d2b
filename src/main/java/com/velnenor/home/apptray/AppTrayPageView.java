package com.velnenor.home.apptray;

import android.content.res.Resources;
import android.graphics.Rect;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.DisplayData;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageView;

/**
 * AppTrayPageView extends a PageView with a backplate for view mode and editing mode.
 */
public final class AppTrayPageView extends PageView {

    private int mDefaultBackplateVerticalPadding;
    private int mEditBackplatePadding;
    private NinePatchImage mDefaultBackplate;
    private NinePatchImage mEditModeBackplate;

    /**
     * Constructor.
     *
     * @param scene
     *            The scene.
     * @param id
     *            The id of the view
     * @param backplateHorizontalSpace
     *            The horizontal space of the backplate content
     * @param cellHeight
     *            The height to create the backplates from.
     */
    public AppTrayPageView(Scene scene, int id, float backplateHorizontalSpace, float cellHeight) {
        super(scene, id);
        Resources res = scene.getContext().getResources();
        // Each backplate is created only if its drawable is not a null resource. Either one, both
        // or neither may exist.
        boolean defaultBackplateExists =
                !ResourceUtils.isNullResource(res, R.drawable.apptray_pane_bg_v3);
        boolean editModeBackplateExists =
                !ResourceUtils.isNullResource(res, R.drawable.apptray_pane_edit_mode_bg);

        if (defaultBackplateExists) {
            mDefaultBackplate = createBackplate(scene, R.drawable.apptray_pane_bg_v3,
                    "Apptray default backplate");
            if (mDefaultBackplate != null) {
                // Index 0 places the default backplate behind all other content.
                mContent.addChildAt(0, mDefaultBackplate);
            }
        }

        if (editModeBackplateExists) {
            mEditModeBackplate = createBackplate(scene, R.drawable.apptray_pane_edit_mode_bg,
                    "Apptray edit mode backplate");
            if (mEditModeBackplate != null) {
                if (mDefaultBackplate != null) {
                    // Placing it right after the default backplate draws it above that plate but
                    // below the rest of the content.
                    mContent.addChildAfter(mDefaultBackplate, mEditModeBackplate);
                } else {
                    mContent.addChildAt(0, mEditModeBackplate);
                }
                // The edit-mode backplate always starts hidden.
                mEditModeBackplate.setVisible(false);
            }
        }

        // Must run before sizing, because it loads the padding values that
        // updateBackplateSizesIfNeeded reads.
        updateConfiguration();
        updateBackplateSizesIfNeeded(backplateHorizontalSpace, cellHeight);
    }

    private static NinePatchImage createBackplate(Scene scene, int resourceId, String name) {
        NinePatchImage backplate = null;
        try {
            backplate = new NinePatchImage(scene, resourceId);
        } catch (IllegalArgumentException ex) {
            // A load failure is tracked as non-fatal and null is returned, so the page is built
            // without that backplate.
            TrackingUtil.trackNonFatalException(Thread.currentThread(), ex);
        }
        if (backplate != null) {
            backplate.setName(name);
        }
        return backplate;
    }

    /**
     * Updates values from resources, to be used after a configuration change.
     */
    public void updateConfiguration() {
        Resources res = getScene().getContext().getResources();
        mDefaultBackplateVerticalPadding =
                res.getDimensionPixelSize(R.dimen.apptray_default_backplate_vertical_padding);
        mEditBackplatePadding = res.getDimensionPixelSize(R.dimen.apptray_edit_backplate_padding);
        // The backplates are moved up by the top offset.
        int backplateTopOffset = res.getDimensionPixelSize(R.dimen.apptray_backplate_top_offset);
        if (mDefaultBackplate != null) {
            // A negative Y raises the plate above the page top by the offset.
            mDefaultBackplate.setY(-backplateTopOffset);
        }

        if (mEditModeBackplate != null) {
            mEditModeBackplate.setY(-backplateTopOffset);
        }
    }

    /**
     * Makes sure the backplates follow the current layout.
     *
     * @param horizontalSpace the horizontal space of the backplate content
     * @param cellHeight the grid cell height
     */
    public void updateBackplateSizesIfNeeded(float horizontalSpace, float cellHeight) {
        if (mDefaultBackplate != null) {
            Rect padding = new Rect();
            mDefaultBackplate.getNinePatchPadding(padding);
            // This is the space left over beside the content, not the plate width.
            float width = mScene.getWidth() - horizontalSpace - DisplayData.getHorizontalInset();
            // Only add padding if the padding doesn't consume all the available space.
            // When both left and right padding is smaller than 50% use the padding.
            if (padding.left < width / 2 && padding.right < width / 2) {
                // For example, scene 1080, content 900 and inset 0 leave 180. With paddings 40 and
                // 40, both below 90, the width is 980. Otherwise the plate takes the content width
                // plus all the leftover space.
                width = padding.left + padding.right + horizontalSpace;
            } else {
                width = horizontalSpace + width;
            }

            // The vertical padding is applied both above and below the cell.
            float height = mDefaultBackplateVerticalPadding * 2 + cellHeight;
            mDefaultBackplate.setSize(width, height);
        }

        if (mEditModeBackplate != null) {
            // The edit padding is applied on all four sides.
            float width = horizontalSpace + mEditBackplatePadding * 2;
            float height = cellHeight + mEditBackplatePadding * 2;
            mEditModeBackplate.setSize(width, height);
        }
    }
}
