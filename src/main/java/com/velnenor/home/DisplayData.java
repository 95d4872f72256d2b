package com.velnenor.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowInsets;

import com.sonyericsson.home.R;
import com.velnenor.home.util.CompatUtils;

/**
 * DisplayData stores display information, such as offsets, status bar height and screen size,
 * required by Home.
 */
public final class DisplayData {
    /**
     * Class holding all the raw data that can be set by calling
     * {@link #update(Display, WindowInsets, int, int, int, int)}.
     */
    private static final class DisplayValues {
        /**
         * Real display size including system bars, as filled in by Display.getRealSize.
         */
        public Point displaySize;
        public int topInset;
        public int bottomInset;
        public int leftInset;
        public int rightInset;
        public int xOffset;
        public int yOffset;

        private DisplayValues() {
            displaySize = new Point();
        }

        /**
         * Every field takes part in the comparison, so update reports a change when any single
         * size, inset or offset differs.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            DisplayValues that = (DisplayValues) o;

            if (topInset != that.topInset) {
                return false;
            }
            if (bottomInset != that.bottomInset) {
                return false;
            }
            if (leftInset != that.leftInset) {
                return false;
            }
            if (rightInset != that.rightInset) {
                return false;
            }
            if (xOffset != that.xOffset) {
                return false;
            }
            if (yOffset != that.yOffset) {
                return false;
            }
            return displaySize.equals(that.displaySize);

        }

        @Override
        public int hashCode() {
            int result = displaySize.hashCode();
            result = 31 * result + topInset;
            result = 31 * result + bottomInset;
            result = 31 * result + leftInset;
            result = 31 * result + rightInset;
            result = 31 * result + xOffset;
            result = 31 * result + yOffset;
            return result;
        }

        @Override
        public String toString() {
            return "DisplayValues{" +
                    "displaySize=" + displaySize +
                    ", topInset=" + topInset +
                    ", bottomInset=" + bottomInset +
                    ", leftInset=" + leftInset +
                    ", rightInset=" + rightInset +
                    ", xOffset=" + xOffset +
                    ", yOffset=" + yOffset +
                    "}";
        }
    }

    /**
     * Set only before Marshmallow. On later versions the top inset comes from the window insets
     * instead.
     */
    private static int sCompatStatusBarHeight;

    /**
     * update writes into sTmpValues and swaps the two objects only when something changed. The
     * getters always read sValues, so no object is allocated per call.
     */
    private static DisplayValues sValues = new DisplayValues();
    private static DisplayValues sTmpValues = new DisplayValues();

    /**
     * @return the display size including bars
     */
    public static Point getDisplaySizeIncludingBars() {
        return sValues.displaySize;
    }

    /**
     * @return the top inset
     */
    public static int getTopInset() {
        return sValues.topInset;
    }

    /**
     * @return the bottom inset
     */
    public static int getBottomInset() {
        return sValues.bottomInset;
    }

    /**
     * @return total horizontal inset used by system insets (nav bar)
     */
    public static int getHorizontalInset() {
        return sValues.leftInset + sValues.rightInset;
    }

    /**
     * @return left inset used by system insets (nav bar)
     */
    public static int getLeftInset() {
        return sValues.leftInset;
    }

    /**
     * @return right inset used by system insets (nav bar)
     */
    public static int getRightInset() {
        return sValues.rightInset;
    }

    /**
     * @return the offset in x between screen center and window center
     */
    public static int getXoffset() {
        return sValues.xOffset;
    }

    /**
     * @return the offset in y between screen center and window center
     */
    public static int getYoffset() {
        return sValues.yOffset;
    }

    /**
     * @return true if navigation bar is in vertical mode (used in landscape mode on phones)
     */
    public static boolean isNavigationBarVertical() {
        // True whenever any side inset exists. For example, left 0 and right 126 sum to 126, which
        // is reported as vertical.
        return getHorizontalInset() != 0;
    }

    /**
     * Updates the compat status bar height based on the provided context. Before marshmallow the
     * status bar height needs to be updated whenever the configuration changes. This
     * status bar height is used to calculate the top inset when there are no insets available via
     * the system.
     *
     * @param context the context used to get the status bar height
     */
    public static void updateCompatStatusBarHeight(Context context) {
        if (!CompatUtils.hasMarshmallowOrHigher()) {
            Resources res = context.getResources();
            // getIdentifier returns 0 when the framework has no such dimen. The app's own default
            // offset is then used.
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            sCompatStatusBarHeight = res.getDimensionPixelSize(
                    resourceId != 0 ? resourceId : R.dimen.home_default_status_bar_offset);
        }
    }

    /**
     * Updates system insets from the provided data. Depending on SDK version, only
     * some values are used. If offsets synchronized to wallpaper (when allowing wallpapers
     * to scroll) on desktop is desirable, a smaller workspace width/height may be
     * passed, which will add horizontal and/or vertical workspace offset relative the
     * main app window.
     *
     * @param display the display associated with the window.
     * @param insets current system insets.
     * @param workspaceWidth the width occupied by the desktop is case the navigation bar
     *            is vertical.
     * @param workspaceHeight the height occupied by the desktop in case the navigation bar
     *            is horizontal.
     * @param workspaceXoffset the xOffset of the main window.
     * @param workspaceYoffset the yOffset of the main window.
     * @return true if at least one dimension was changed.
     */
    public static boolean update(Display display, WindowInsets insets, int workspaceXoffset,
            int workspaceYoffset, int workspaceWidth, int workspaceHeight) {
        display.getRealSize(sTmpValues.displaySize);
        if (CompatUtils.hasMarshmallowOrHigher()) {
            sTmpValues.topInset = insets.getStableInsetTop();
            sTmpValues.bottomInset = insets.getStableInsetBottom();
            sTmpValues.leftInset = insets.getStableInsetLeft();
            sTmpValues.rightInset = insets.getStableInsetRight();
            // On N and N_MR1 the stable insets are reduced by the part of the display that lies
            // outside the workspace.
            boolean bogusInsets = Build.VERSION.SDK_INT == Build.VERSION_CODES.N
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
            if (bogusInsets) {
                // On Android N and N_MR1, reduce the inset on the navigation bar side by the
                // part of the display that lies outside the workspace.
                int bottomNavigationBarOverflow =
                        sTmpValues.displaySize.y - workspaceHeight;
                int rightNavigationBarOverflow =
                        sTmpValues.displaySize.x - workspaceWidth;
                boolean hasOverflow =
                        rightNavigationBarOverflow > 0 || bottomNavigationBarOverflow > 0;
                if (hasOverflow) {
                    int rotation = display.getRotation();
                    // Portrait when the height is at least the width, or when the rotation is 0,
                    // whatever the size.
                    boolean portrait = sTmpValues.displaySize.y >= sTmpValues.displaySize.x
                            || rotation == Surface.ROTATION_0;
                    // Guess the navigation bar position from the display size and rotation
                    final int navPosition;
                    if (portrait) {
                        navPosition = Surface.ROTATION_0;
                    } else if (CompatUtils.hasNougatMR1OrHigher()
                            && rotation == Surface.ROTATION_270) {
                        navPosition = Surface.ROTATION_90;
                    } else {
                        navPosition = Surface.ROTATION_270;
                    }
                    switch (navPosition) {
                        case Surface.ROTATION_90:
                            sTmpValues.leftInset -= rightNavigationBarOverflow;
                            break;
                        case Surface.ROTATION_270:
                            sTmpValues.rightInset -= rightNavigationBarOverflow;
                            break;
                        default:
                            sTmpValues.bottomInset -= bottomNavigationBarOverflow;
                    }
                }
            } else if (CompatUtils.hasOreoOrHigher()) {
                // Subtract the workspace offsets and the space outside the workspace from the
                // insets, so that they are relative to the workspace.
                sTmpValues.topInset = Math.max(0, sTmpValues.topInset - workspaceYoffset);
                sTmpValues.bottomInset = Math.max(0, sTmpValues.bottomInset
                        - (sTmpValues.displaySize.y - (workspaceYoffset + workspaceHeight)));
                sTmpValues.leftInset = Math.max(0, sTmpValues.leftInset - workspaceXoffset);
                sTmpValues.rightInset = Math.max(0, sTmpValues.rightInset
                        - (sTmpValues.displaySize.x - (workspaceXoffset + workspaceWidth)));
            }
        } else {
            // Before Marshmallow the top inset is the cached status bar height, because the system
            // window top inset is not used. The other sides come from the system window insets.
            sTmpValues.topInset = sCompatStatusBarHeight;
            sTmpValues.bottomInset = insets.getSystemWindowInsetBottom();
            sTmpValues.leftInset = insets.getSystemWindowInsetLeft();
            sTmpValues.rightInset = insets.getSystemWindowInsetRight();
        }

        // Offset between the display center and the workspace center
        sTmpValues.xOffset = (sTmpValues.displaySize.x - workspaceWidth) / 2
                - workspaceXoffset;
        sTmpValues.yOffset = (sTmpValues.displaySize.y - workspaceHeight) / 2
                - workspaceYoffset;

        // When nothing changed, sValues is left as it was. The scratch values are overwritten on
        // the next call.
        if (sTmpValues.equals(sValues)) {
            return false;
        }
        // After the swap, readers see the new values, and the old object becomes the scratch
        // object for the next update.
        DisplayValues values = sValues;
        sValues = sTmpValues;
        sTmpValues = values;
        return true;
    }
}
