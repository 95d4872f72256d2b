package com.velnenor.home.cui;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;

/**
 * Factory class that creates the CUI grid views.
 */
public final class CuiGridViewFactory {

    /**
     * Creates a grid view with the specified settings.
     *
     * @param scene the scene that should be rendered.
     * @param keyboardFocusManager the manager that will handle keyboard events.
     * @param applyButtonListener the listener that will handle the taps on the grid view
     *                            apply button, if buttons are supplied for the grid view.
     * @param showBorder true if the grid view border should be shown, false otherwise.
     * @param BgShown if the grid's background snapshot should be shown or not.
     * @param showTitle true if the grid view title should be shown, false otherwise.
     * @param title the GridViewTitle instance that will be reused in this view.
     * @param rootViewId the R.id for the view to change the background of.
     * @param applyEnabled if the apply button should be enabled by default or not.
     * @param showApplyButton true if apply button should be shown, false otherwise.
     * @param selectEnabled if the select button should be enabled or not.
     * @param showPinchingCheckbox check if we should show checkbox to enable or disable GridSize Pinching
     * @param showGrid if the grid lines should be shown in the grid or not.
     * @param gridType the type of grid.
     * @param bgOpacity the opacity factor of the background to be shown.
     * @return the CUI grid view that has been created.
     */
    public static CuiGridView createCuiGridView(final Scene scene,
            final KeyboardFocusManager keyboardFocusManager,
            final CuiGridButton.CuiGridButtonListener applyButtonListener,
            final boolean showBorder, final boolean BgShown,
            final boolean showTitle, final Component title,
            final int rootViewId, final boolean applyEnabled,
            final boolean showApplyButton, final boolean selectEnabled,
            final boolean showPinchingCheckbox, final boolean showGrid, final int gridType, final float bgOpacity) {
        // Type 4 gets apply, select and cancel buttons, and types 5 and 6 get only apply. Any
        // other type gets a plain view that ignores the button and root-view arguments.
        switch (gridType) {
            case 4: {
                final CuiGridButton applyButton = new CuiGridButton(scene, gridType, applyButtonListener,
                        applyEnabled, R.string.home_cui_grid_size_apply_button_txt, 0.8F);
                applyButton.setId(R.id.cui_view_apply_button);
                final CuiGridButton selectButton = new CuiGridButton(scene, gridType, applyButtonListener,
                        selectEnabled, R.string.home_cui_wallpaper_select_button_txt, 0.4F);
                selectButton.setId(R.id.cui_view_select_button);
                // Select and cancel are laid out first so their widths are known for the alignment
                // below.
                selectButton.layoutButton();
                final CuiGridButton cancelButton = new CuiGridButton(scene, gridType, applyButtonListener,
                        true, R.string.home_cui_wallpaper_cancel_button_txt, 0.4F);
                cancelButton.setId(R.id.cui_view_cancel_button);
                cancelButton.layoutButton();

                // The narrower of select and cancel is adjusted. With equal widths, select counts
                // as the narrower one and the difference is 0.
                final boolean wider = selectButton.getWidth() > cancelButton.getWidth();
                CuiGridButton top, bottom;
                top = wider ? selectButton : cancelButton;
                bottom = wider ? cancelButton : selectButton;

                // Half the width difference is added to the narrower button's mVerticalMargin
                // before it is laid out again; for example, widths 120 and 80 add 20.
                final float diff = (top.getWidth() - bottom.getWidth()) / 2.0F;
                bottom.mVerticalMargin += diff;
                bottom.layoutButton();

                return new CuiGridWallpaperView(scene, keyboardFocusManager,
                        showBorder, BgShown,
                        showTitle, showGrid, title,
                        applyButton, showApplyButton,
                        selectButton, cancelButton, showPinchingCheckbox,
                        rootViewId, bgOpacity, gridType);
            }

            case 5:
            case 6: {
                final CuiGridButton applyButton = new CuiGridButton(scene, gridType, applyButtonListener,
                        applyEnabled, R.string.home_cui_grid_size_apply_button_txt, 0.8F);
                applyButton.setId(R.id.cui_view_apply_button);
                return new CuiGridApplyView(scene, keyboardFocusManager,
                        showBorder, BgShown,
                        showTitle, showGrid, title,
                        applyButton, showApplyButton, rootViewId,
                        bgOpacity, gridType);
            }

            default:
                return new CuiGridView(scene, keyboardFocusManager,
                        showBorder,
                        BgShown, showTitle, showGrid,
                        title, bgOpacity, gridType);
        }
    }
}
