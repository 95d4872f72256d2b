package com.velnenor.home.desktop;

import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.storage.GridData;

/**
 * Contains logic to calculate title font size and icon size.
 */
public final class DesktopIconLabelViewValueCalculator {

    /**
     * Returns an icon size corresponding to a given grid size.
     *
     * @param grid The grid to calculate from.
     * @param gridSizeSetting  Settings for desktop grid size.
     * @param iconSizeDiff Default icon size used when no grid data is available.
     * @param isAppsIconViewAndGridSmall If the apps icon view uses small grid style
     * @param isLandscape If the display is currently in landscape
     * @return The icon size to use for the specified grid size.
     */
    public static int getIconSize(GridData grid, GridSizeSetting gridSizeSetting,
            int iconSizeDiff, boolean isAppsIconViewAndGridSmall, boolean isLandscape) {
        // Falls back to the given size unless both grid and setting are present. The +2 below is
        // added in every case, including this fallback, so a default of 48 comes back as 50.
        int size = iconSizeDiff;
        if (grid != null && gridSizeSetting != null) {
            if (isLandscape) {
                size = gridSizeSetting.getDesktopIconSizeInLandscapeFromCellHeight(
                        grid.cellHeightLand, isAppsIconViewAndGridSmall);
            } else {
                // Portrait uses both cell dimensions; landscape uses only the landscape cell
                // height.
                int cw = grid.cellWidthPort;
                int ch = grid.cellHeightPort;
                size = gridSizeSetting.getDesktopIconSizeInPortrait(cw, ch);
            }
        }
        //add additional size
        size += 2;
        return size;
    }

    /**
     * Returns an icon label's text size for a specific resolution and grid size.
     *
     * @param grid The grid to calculate from.
     * @param gridSizeSetting The grid size setting.
     * @param maxTextSize Default maximum text size used when no grid data is available.
     * @param isAppsIconViewAndGridSmall If the apps icon view uses small grid style
     * @param res The resources for this application.
     * @param isLandscape If the display is currently in landscape
     * @return The text size for the icon label in pixels.
     */
    public static int getTextSize(GridData grid, GridSizeSetting gridSizeSetting, int maxTextSize,
            boolean isAppsIconViewAndGridSmall, Resources res, boolean isLandscape) {
        if (grid != null && gridSizeSetting != null) {
            // With grid data the passed value is replaced outright, not used as an upper bound.
            // The apps-view flag is passed on as the multiLine argument of getTextSizeFromGrid.
            maxTextSize = getTextSizeFromGrid(grid, gridSizeSetting,
                    isAppsIconViewAndGridSmall, res, isLandscape);
        }
        return maxTextSize;
    }

    /**
     * Returns the maximum text size for an icon label for a specific resolution and grid size.
     *
     * @param grid The grid to calculate from.
     * @param gridSizeSetting The grid size setting.
     * @param multiLine true for multi-line text, false for single-line text
     * @param res The resources for this application.
     * @param isLandscape If the display is currently in landscape
     * @return The text size for the icon label in pixels.
     */
    public static int getMaxTextSize(GridData grid, GridSizeSetting gridSizeSetting,
            boolean multiLine, Resources res, boolean isLandscape) {
        int textSize;
        if (grid != null && gridSizeSetting != null) {
            textSize = getTextSizeFromGrid(grid, gridSizeSetting, multiLine, res, isLandscape);
        } else if (multiLine) {
            // Only this fallback path reads dimension resources, so res must be non-null here even
            // when grid is null.
            textSize = res.getDimensionPixelSize(
                    R.dimen.desktop_multi_line_icon_label_max_text_size);
        } else {
            textSize = res.getDimensionPixelSize(R.dimen.desktop_icon_label_max_text_size);
        }
        return textSize;
    }

    /**
     * Returns an icon label's text size for a specific resolution and grid size.
     * Note: This method performs no precondition validation for the passed parameters.
     * The caller has to ensure that all parameters are not null before invoking this method.
     *
     * @param grid The grid to calculate from. Must not be <code>null</code>.
     * @param gridSizeSetting The grid size setting. Must not be <code>null</code>.
     * @param multiLine <code>true</code> for multi-line text; <code>false</code> for single-line text.
     * @param res The resources for this application. Must not be <code>null</code>.
     * @param isLandscape <code>true</code> in case we're in landscape mode; <code>false</code>
     *                    in case we're in portrait.
     * @return The text size for the icon label in pixels.
     */
    private static int getTextSizeFromGrid(final GridData grid, final GridSizeSetting gridSizeSetting,
            final boolean multiLine, final Resources res, final boolean isLandscape) {
        int textSize;
        if (!isLandscape) {

            final int cw = grid.cellWidthPort;
            final int ch = grid.cellHeightPort;
            final float scaleFactor = GridSizeSetting.getTextSizeScaleFactor(res);
            float textLineToCellHeightRatio;
            // MAX_VALUE means Math.min picks scaleFactor, so the text scale setting applies
            // uncapped unless a cap is set below.
            float textSizePortraitScale = Float.MAX_VALUE;

            if (multiLine) {
                float iw = gridSizeSetting.getDesktopMaxIconWidthFactorInPortrait(cw, ch);
                textLineToCellHeightRatio = iw * gridSizeSetting.mDesktopMultiTextLineToCellHeightDefaultRatio;
                textSizePortraitScale = gridSizeSetting.mTextLineMaxScaleFactor;
            } else {
                float iw = gridSizeSetting.getDesktopMaxIconWidthFactorInPortrait(cw, ch);
                // Threshold test: ratio 0.1, ch 200, scaleFactor 1.0 and cw 80 give 0.1*200*1.0/80
                // = 0.25 > 0.23, so the cap is applied.
                textLineToCellHeightRatio = iw
                        * gridSizeSetting.mDesktopTextLineToCellHeightPortraitDefaultRatio;
                // check if the text size is big enough to enable break through text size settings
                if (textLineToCellHeightRatio * ch * scaleFactor / (float) cw > 0.23) {
                    textSizePortraitScale = gridSizeSetting.mTextLineMaxScaleFactor;
                }
            }

            // Example: ratio 0.1, ch 200, scaleFactor 1.3 and cap 1.15 give round(0.1*200*1.15) =
            // 23 px.
            textSize = Math.round(textLineToCellHeightRatio * ch
                    * Math.min(scaleFactor, textSizePortraitScale));
        } else {
            // Landscape ignores multiLine and never caps the scale factor.
            textSize = Math.round(gridSizeSetting.mDesktopTextLineToCellHeightLandscapeRatio
                    * grid.cellHeightLand * GridSizeSetting.getTextSizeScaleFactor(res));
        }
        return textSize;
    }
}
