package com.velnenor.home.settings;

import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.grid.GridSpan;
import com.velnenor.grid.GridSpanUtils;
import com.velnenor.home.util.HomeUtils;

/**
 * Grid size settings.
 * <p/>
 * Ratio for height properties are calculated by dividing actual dimension with Launcher
 * cell height.
 * Ratio for width properties are calculated by dividing actual dimension with Launcher
 * cell width.
 * <p/>
 * A short explanation of the variables follows below.
 *
 * mDesktopIconToCellHeightPortraitDefaultRatio is the height-ratio with which an icon scales in a cell.
 *    Also see mMaxIconToCellWidthPortraitRatio.
 *    Expressed as iconSize = cellHeight * mDesktopIconToCellHeightPortraitDefaultRatio * iconScaleFactor
 *    Where iconScaleFactor <= 1 and is calculated so that iconSize <= mMaxIconToCellWidthPortraitRatio * cellWidth
 *
 * mDesktopTextLineToCellHeightPortraitDefaultRatio ratio for height-of-text : height-of-cell.
 *    Note: will not apply to "multiline" but only to single-line text.
 *
 * mDesktopMultiTextLineToCellHeightDefaultRatio ratio for height-of-text : height-of-cell - for multiline text.
 *    Note: will not apply to "single-line" text.
 *
 * mTextLineMaxScaleFactor is the maximum factor for scaling the text.
 *
 */
public enum GridSizeSetting {

    /**
     * Arguments follow the constructor order. The last value is mIndex, and fromIndex returns the
     * first constant with a matching index. Float.MAX_VALUE as the text scale factor leaves text
     * scaling without an upper limit for that size.
     */
    SIZE_3x4(R.drawable.cust_bar_gridsize_3x4,
                            R.string.grid_size_3x4, 3, 4,
                                                          0.6f,                             0.6f,                   0.6f,                    0.14f,                  0.16f,                     0.12f,                               Float.MAX_VALUE,                    0.57f,                    0.6f,               0.134f,                     0.15f,
                                                          0.63f,                            0.630f,                 0.147f,                  1.3f,                   0.147f,                    0.147f,              0),

    SIZE_4x4(R.drawable.cust_bar_gridsize_4x4,
                            R.string.grid_size_4x4, 4, 4,
                                                          0.52f,                            0.62f,                  0.62f,                   0.121f,                 0.16f,                     0.121f,                              Float.MAX_VALUE,                    0.480f,                   0.62f,              0.11f,                      0.16f,
                                                          0.7f,                                0.63f,               0.1466f,                 1.3f,                   0.012f,                    0.053f,              1),

    SIZE_4x5(R.drawable.cust_bar_gridsize_4x5,
                            R.string.grid_size_4x5, 4, 5,
                                                          0.6f,                             0.65f,                  0.77f,                   0.14f,                  0.18f,                     0.14f,                               1.15f,                              0.550f,                   0.62f,              0.13f,                     0.155f,
                                                          0.7f,                               0.667f,              0.167f,                  1.18f,                  0.0015f,                0.046f,              2),

    SIZE_4x6(R.drawable.cust_bar_gridsize_4x6,
                            R.string.grid_size_4x6, 4, 6,
                                                          0.6f,                             0.62f,                  0.85f,                   0.14f,                  0.18f,                     0.138f,                              1.15f,                              0.53f,                    0.55f,              0.13f,                     0.147f,
                                                          0.7f,                               0.62183f,            0.1462f,                 1.0833f,                0.012f,                    0.023f,              3),

    SIZE_5x5(R.drawable.cust_bar_gridsize_5x5,
                            R.string.grid_size_5x5, 5, 5,
                                                          0.55f,                            0.62f,                  0.77f,                   0.14f,                  0.18f,                     0.138f,                              1.15f,                              0.53f,                    0.7f,               0.13f,                     0.147f,
                                                          0.77f,                              0.69163f,            0.17392f,                1.0833f,                0.0f,                      0.028f,              4),

    SIZE_5x6(R.drawable.cust_bar_gridsize_5x6,
                            R.string.grid_size_5x6, 5, 6,
                                                          0.6f,                             0.6f,                   0.85f,                   0.14f,                  0.18f,                     0.138f,                              1.15f,                              0.53f,                    0.7f,               0.13f,                     0.147f,
                                                          0.77f,                              0.635242f,           0.1462f,                 1.0833f,                0.0f,                      0.012f,              5),

    SIZE_6x6(R.drawable.cust_bar_gridsize_6x6,
                            R.string.grid_size_6x6, 6, 6,
                                                          0.566372f,                        0.6f,                   0.75f,                   0.132743f,              0.18f,                     0.132743f,                           1.15f,                              0.475836f,                0.6887f,            0.111524f,                 0.198675f,
                                                          0.76f,                              0.643216f,           0.150754f,               0.991776f,              0.0f,                      0.005f,              6);

    /** The drawable id of an image to use as preview for this grid size. */
    public final int mDrawableResId;
    /** The string name. */
    private final int mStringResId;
    /** The number of grid columns. */
    public final int mNumberOfColumns;
    /** The number of grid rows. */
    public final int mNumberOfRows;

    /** The ratio between desktop icon size and grid cell height when portrait. */
    private final float mDesktopIconToCellHeightPortraitDefaultRatio;
    /** The desktop icon size as a ratio of the main grid cell height when landscape, with text labels. */
    private final float mDesktopIconToCellHeightLandscapeSmallRatio;
    /** The desktop icon size as a ratio of the main grid cell height when landscape, without text labels. */
    private final float mDesktopIconToCellHeightLandscapeLargeRatio;

    /** The desktop text line size as a ratio of the main grid cell height when portrait. */
    public final float mDesktopTextLineToCellHeightPortraitDefaultRatio;
    /** The desktop text line size as a ratio of the main grid cell height when landscape. */
    public final float mDesktopTextLineToCellHeightLandscapeRatio;
    /** The desktop multiline text size as a ratio of the main grid cell height. */
    public final float mDesktopMultiTextLineToCellHeightDefaultRatio;
    /** the maximum factor for scaling the text. */
    public final float mTextLineMaxScaleFactor;

    /** The ratio between apptray icon size and grid cell height when portrait. */
    public final float mApptrayIconToCellHeightPortraitDefaultRatio;
    /** The ratio between apptray icon size and grid cell height when landscape. */
    public final float mApptrayIconToCellHeightLandscapeRatio;
    /** The apptray text line size as a ratio of the main grid cell height when portrait. */
    public final float mApptrayTextLineToCellHeightPortraitDefaultRatio;
    /** The apptray text line size as a ratio of the main grid cell height when landscape. */
    public final float mApptrayTextLineToCellHeightLandscapeRatio;
    /**
     * The max desktop icon size as a ratio of the main grid cell width when portrait.
     * This is to prevent icons being scaled to wide for a cell in some cases,
     * for example 5x6 grid size.
     */
    private final float mMaxIconToCellWidthPortraitRatio;

    /** The stage preview icon size as a ratio of the main grid cell height when portrait. */
    public final float mStageIconToCellHeightPortraitDefaultRatio;
    /** The stage text-line size as a ratio of the main grid cell height when portrait. */
    public final float mStageTextLineToCellHeightPortraitDefaultRatio;
    /** The stage cell height as a ratio of the main grid cell width when portrait (no text). */
    public final float mStageCellHeightToCellWidthPortraitDefaultRatio;
    /** The stage margin-modifier for icon&text when portrait small layout. */
    public final float mStageMarginPortraitSmallModifierRatio;
    /** The stage margin-modifier for icon&text when portrait large layout. */
    public final float mStageMarginPortraitLargeModifierRatio;

    /**
     * Lookup key for fromIndex. The constants use 0 to 6 in declaration order.
     */
    public final int mIndex;

    /**
     * All icon and text ratios are relative to cell height. The exceptions are
     * maxIconToCellWidthPortraitRatio, which is relative to cell width, and
     * stageCellHeightToWidthPortraitRatio, which gives the stage cell height as a fraction of cell
     * width.
     */
    GridSizeSetting(int drawableResId, int stringResId, int columns, int rows,
                    float desktopIconSizePortraitDefault, float desktopIconSizeLandscapeWithLabel,                                                                              float desktopIconSizeLandscapeClean,
                    float desktopTextLineSizePortraitDefault, float desktopTextLineSizeLandscape, float desktopMultiTextLineHeightDefault, float maxTextLineScaleFactor,
                    float apptrayIconSizePortraitDefault, float apptrayIconSizeLandscape,
                    float apptrayTextLineSizePortraitDefault, float apptrayTextLineSizeLandscape,
                    float maxIconToCellWidthPortraitRatio,
                    float stageIconSizePortraitDefault, float stageTextLineSizePortraitDefault,
                    float stageCellHeightToWidthPortraitRatio, float stageMarginModifierPortraitSmall, float stageMarginModifierPortraitLarge,
                    int index) {
        mDrawableResId = drawableResId;
        mStringResId = stringResId;
        mNumberOfColumns = columns;
        mNumberOfRows = rows;

        mDesktopIconToCellHeightPortraitDefaultRatio = desktopIconSizePortraitDefault;
        mDesktopIconToCellHeightLandscapeSmallRatio = desktopIconSizeLandscapeWithLabel;
        mDesktopIconToCellHeightLandscapeLargeRatio = desktopIconSizeLandscapeClean;

        mDesktopTextLineToCellHeightPortraitDefaultRatio = desktopTextLineSizePortraitDefault;
        mDesktopTextLineToCellHeightLandscapeRatio = desktopTextLineSizeLandscape;
        mDesktopMultiTextLineToCellHeightDefaultRatio = desktopMultiTextLineHeightDefault;
        mTextLineMaxScaleFactor = maxTextLineScaleFactor;


        mApptrayIconToCellHeightPortraitDefaultRatio = apptrayIconSizePortraitDefault;
        mApptrayIconToCellHeightLandscapeRatio = apptrayIconSizeLandscape;
        mApptrayTextLineToCellHeightPortraitDefaultRatio = apptrayTextLineSizePortraitDefault;
        mApptrayTextLineToCellHeightLandscapeRatio = apptrayTextLineSizeLandscape;

        mMaxIconToCellWidthPortraitRatio = maxIconToCellWidthPortraitRatio;

        mStageIconToCellHeightPortraitDefaultRatio = stageIconSizePortraitDefault;
        mStageTextLineToCellHeightPortraitDefaultRatio = stageTextLineSizePortraitDefault;
        mStageCellHeightToCellWidthPortraitDefaultRatio = stageCellHeightToWidthPortraitRatio;
        mStageMarginPortraitSmallModifierRatio = stageMarginModifierPortraitSmall;
        mStageMarginPortraitLargeModifierRatio = stageMarginModifierPortraitLarge;

        mIndex = index;
    }

    /**
     * @param resources for resolving strings.
     * @return the user visible name of the grid size.
     */
    public final String getString(Resources resources) {
        return resources.getString(mStringResId);
    }

    /**
     * @return the number of cells for the grid size.
     */
    public final int getNumberOfCells() {
        // For example, 4x5 gives 20 cells.
        return mNumberOfColumns * mNumberOfRows;
    }

    /**
     * Get the desktop icon size for this grid size in portrait orientation.
     *
     * @param cellWidth in pixels.
     * @param cellHeight in pixels.
     * @return the size of the icon.
     */
    public final int getDesktopIconSizeInPortrait(float cellWidth, float cellHeight) {
        // The height-based size is capped by the width limit. For 5x6 (ratio 0.6, width limit
        // 0.77) with a cell 100 wide and 150 tall, 0.6 * 150 = 90 exceeds 77. The factor is then
        // 77 / 90, and the result is round(90 * 77 / 90) = 77.
        return Math.round(mDesktopIconToCellHeightPortraitDefaultRatio * cellHeight * getDesktopMaxIconWidthFactorInPortrait(cellWidth, cellHeight));
    }

    /**
     * Get the desktop icon size for this grid size in landscape orientation. Depending text appears on desktop in landscape return different
     * icon size factors.
     *
     * @param cellHeight in pixels.
     * @param isTextVisible if text is visible.
     * @return the size of the icon.
     */
    public final int getDesktopIconSizeInLandscapeFromCellHeight(float cellHeight, boolean isTextVisible) {
        // Grids allowing landscape labels always get the labelled (smaller) ratio, whatever
        // isTextVisible says. For 4x5 with cellHeight 100, the size is 65 with text and 77
        // without.
        if (allowDesktopTextLabelsInLandscape() || isTextVisible) {
            return Math.round(mDesktopIconToCellHeightLandscapeSmallRatio * cellHeight);
        }
        return Math.round(mDesktopIconToCellHeightLandscapeLargeRatio * cellHeight);
    }

    /**
     * Returns a value that can be used as a scale-factor of icon-width when portrait. If it should not be scaled this returns one.
     *
     * @param cellWidth in pixels
     * @param cellHeight in pixels
     * @return scale-factor
     */
    public final float getDesktopMaxIconWidthFactorInPortrait(float cellWidth, float cellHeight) {
        // Avoid icon scaled beyond what is good for icon width in cell.
        if (mDesktopIconToCellHeightPortraitDefaultRatio * cellHeight > mMaxIconToCellWidthPortraitRatio * cellWidth) {
            // The factor is below 1 and makes ratio * cellHeight * factor equal maxRatio *
            // cellWidth. When cellHeight is 0, the check above is false for any non-negative
            // width, so this division is never reached with a zero divisor.
            return ((mMaxIconToCellWidthPortraitRatio * cellWidth) / (mDesktopIconToCellHeightPortraitDefaultRatio * cellHeight));
        }
        return 1;
    }

    /**
     * @return true if it is ok to show text labels in landscape orientation.
     */
    public final boolean allowDesktopTextLabelsInLandscape() {
        // Of the sizes here, only 3x4 and 4x4 have four rows or fewer.
        return mNumberOfRows <= 4;
    }

    /**
     * Returns a ratio between "sp" and "dp". We want to increase text-height by font-scaling selected from
     * settings view and NOT by display-scaling.
     *
     * @param resources to use
     * @return ratio between "sp" and "dp"
     */
    public static float getTextSizeScaleFactor(Resources resources) {
        // This is the font scale alone, since scaledDensity is density times the user font scale.
        // At default font size it is 1.0, and at font scale 1.15 it is 1.15.
        return resources.getDisplayMetrics().scaledDensity / resources.getDisplayMetrics().density;
    }

    /**
     * Returns a value that can be used as a scale-factor for apptray-icon when portrait. If it should not be scaled this returns one.
     *
     * @param cellWidth in pixels
     * @param cellHeight in pixels
     * @return scale-factor
     */
    public final float getApptrayMaxIconWidthFactorInPortrait(float cellWidth, float cellHeight) {
        // Avoid icon scaled beyond what is good for icon width.
        if (mApptrayIconToCellHeightPortraitDefaultRatio * cellHeight > mMaxIconToCellWidthPortraitRatio * cellWidth) {
            // Same cap as the desktop factor, sharing mMaxIconToCellWidthPortraitRatio but using
            // the apptray height ratio.
            return ((mMaxIconToCellWidthPortraitRatio * cellWidth) / (mApptrayIconToCellHeightPortraitDefaultRatio * cellHeight));
        }
        return 1;
    }

    /**
     * Gets the grid size from the string representation of the grid size, as returned by
     * {@link #getString(Resources)}.
     *
     * @param gridSizeAsString the string representation of the grid size
     * @param resources for resolving the string
     * @return the grid size setting that match the string
     * @throws IllegalArgumentException if the string doesn't match a grid size setting
     */
    public static GridSizeSetting fromString(String gridSizeAsString, Resources resources) {
        // Compares against resolved, possibly localised names, so the input must come from the
        // same Resources. A null or unknown string matches nothing and throws.
        for (GridSizeSetting gridSizeSetting : GridSizeSetting.values()) {
            if (gridSizeSetting.getString(resources).equals(gridSizeAsString)) {
                return gridSizeSetting;
            }
        }
        throw new IllegalArgumentException("Failed to convert string to GridSizeSetting");
    }

    /**
     * @param index for grid size setting to get.
     * @return grid size.
     */
    public static GridSizeSetting fromIndex(int index) {
        // Throws for any index outside the declared ones.
        for (GridSizeSetting gridSizeSetting : GridSizeSetting.values()) {
            if (gridSizeSetting.mIndex == index) {
                return gridSizeSetting;
            }
        }
        throw new IllegalArgumentException("Failed to convert index to GridSizeSetting");
    }

    /**
     * @param columns the number of columns for the grid size to find.
     * @param rows the number of rows for the grid size to find.
     * @return A grid size or throw exception.
     */
    public static GridSizeSetting fromColsAndRows(int columns, int rows) {
        // Throws when no constant has this exact column and row pair. supportsColsAndRows gives
        // the same check without the exception.
        for (GridSizeSetting gridSizeSetting : GridSizeSetting.values()) {
            if ((gridSizeSetting.mNumberOfColumns == columns)
                    && (gridSizeSetting.mNumberOfRows == rows)) {
                return gridSizeSetting;
            }
        }
        throw new IllegalArgumentException("Failed to convert integers to GridSizeSetting");
    }

    /**
     * @param span containing columns and rows.
     * @return A grid size or throw exception.
     */
    public static GridSizeSetting fromSpan(GridSpan span) {
        // span is dereferenced directly and must not be null.
        return fromColsAndRows(span.columns, span.rows);
    }

    /**
     * @param resources for access to bars configuration.
     * @return the customized desktop grid size, or null if grid size changes are not allowed or
     *         the customized size is not one of the possible grid sizes.
     */
    public static GridSizeSetting fromDesktopCustomization(Resources resources) {
        // Returns null when size changes are disabled or the customised size is not in
        // possible_sorted_grid_sizes. The membership check runs first, but fromString still throws
        // if a listed name resolves to no constant.
        if (resources.getBoolean(R.bool.allow_grid_size_change)) {
            String size = GridSpanUtils.getCustomizedGridSize(resources);
            if (HomeUtils.arrayContains(resources.getStringArray(R.array.possible_sorted_grid_sizes), size)) {
                return fromString(size, resources);
            }
        }
        return null;
    }

    /**
     * Matches column and row combination to see if a grid size setting supports this combination.
     *
     * @param columns mColumns to match
     * @param rows mRows to match
     * @return true if a grid size setting supports the mColumns and mRows
     */
    public static boolean supportsColsAndRows(int columns, int rows) {
        // Non-throwing counterpart of fromColsAndRows.
        for (GridSizeSetting gridSizeSetting : GridSizeSetting.values()) {
            if (gridSizeSetting.mNumberOfColumns == columns && gridSizeSetting.mNumberOfRows == rows) {
                return true;
            }
        }
        return false;
    }
}
