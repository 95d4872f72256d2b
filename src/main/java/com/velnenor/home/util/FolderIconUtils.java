package com.velnenor.home.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.bitmap.IconGenerator;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.folder.FolderUtil;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.resources.ResourceUtils;

import java.util.List;

/**
 * Util class for folder icons.
 */
public final class FolderIconUtils {

    /**
     * The instance used as singleton.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile FolderIconUtils sFolderIconUtils;

    /**
     * The IconGenerator instance making icons from bitmaps.
     */
    private final IconGenerator mIconGenerator;

    /**
     * Paint used for the stack back.
     */
    private final Paint mStackBackPaint;

    /**
     * Paint used for the stack middle.
     */
    private final Paint mStackMiddlePaint;

    /**
     * Paint used for the front stack item.
     */
    private final Paint mStackFrontPaint;

    /**
     * The folder icon icon pack used to generate icons.
     */
    public IconPack mIconPack;

    /**
     * The scaling of the folder icon. This is normally set in
     * {@link #updateIconData(int, boolean)}.
     */
    private float mDefaultScaling = 1.0f;

    /**
     * The lock guarding the background state variables.
     */
    public final Object mLock;

    /**
     * The icon size. This is also the size of the icon background.
     */
    private int mIconSize;

    /**
     * The applicaton/global context.
     */
    private final Context mContext;

    /**
     * The default folder background.
     */
    private Bitmap mFolderBackground;

    /**
     * The folder icon display data.
     */
    private FolderIconDisplayData mFolderIconDisplayData;

    /**
     * The folder icon display data.
     */
    private static final class FolderIconDisplayData {

        /**
         * The size of the background icon, used for detecting
         * when the icon size changes.
         */
        public final int backgroundIconSize;

        /**
         * The device density.
         */
        public final int displayDensityDpi;

        /**
         * The padding from the left and right edge to the leftmost and
         * rightmost miniature.
         */
        public final int miniaturePaddingSide;

        /**
         * The miniature padding from the top to the leftmost
         * and rightmost miniature.
         */
        public final int miniaturePaddingTop;

        /**
         * The miniature icon size;
         */
        public final int miniatureIconSize;

        /**
         * The padding between two adjacent miniatures.
         */
        public final int miniaturePaddingBetween;

        /**
         * The icon size for the stack icon that is the lowest in the stack (the background image).
         */
        public final RectF stackIconBackRect;

        /**
         * The icon size for the icon in the middle in the stack.
         */
        public final RectF stackIconMiddleRect;

        /**
         * The icon size for the icon that is the front in the stack.
         */
        public final RectF stackIconFrontRect;

        /**
         * The rect of a miniature in the grid layout.
         */
        public final RectF gridIconRect;

        /**
         * Create the FolderIconDisplayData.
         * @param resources The resources.
         * @param futureFolderBackground The future generated background.
         */
        public FolderIconDisplayData(Resources resources, Bitmap futureFolderBackground) {
            // Loading the background
            int widthFolderBackground = futureFolderBackground.getWidth();
            // A background that is not square is only logged. The smaller side is used as the size
            // from here on.
            int heightFolderBackground = futureFolderBackground.getHeight();

            if (widthFolderBackground != heightFolderBackground)
                Log.w("FolderIconUtils", "The folder bg icon is not square!");

            backgroundIconSize = Math.min(widthFolderBackground, heightFolderBackground);

            miniaturePaddingSide = resources.getDimensionPixelSize(R.dimen.folder_miniature_padding_side);
            miniaturePaddingTop = resources.getDimensionPixelSize(R.dimen.folder_miniature_padding_top);
            int miniaturePaddingVertical = resources.getDimensionPixelSize(R.dimen.folder_miniature_padding_between);
            // Example: background 100, side 10, between 8 gives (100 - 20 - 8) / 2 = 36 px
            // miniatures.
            miniatureIconSize = (backgroundIconSize - 2 * miniaturePaddingSide - miniaturePaddingVertical) / 2;
            // Recomputed so the remainder of the integer division goes into the gap. With 100 px:
            // 100 - 72 - 20 = 8. With 101 px the gap becomes 9.
            miniaturePaddingBetween = backgroundIconSize - 2 * miniatureIconSize - 2 * miniaturePaddingSide;
            displayDensityDpi = resources.getDisplayMetrics().densityDpi;

            // Initalizing the data necessary for folder miniature display
            gridIconRect = new RectF(0, 0, miniatureIconSize, miniatureIconSize);

            // Initializing the data necessary for folder miniature stack display
            final float miniatureBackIconSize = backgroundIconSize * 0.5f;
            // Stack items are 50%, 65% and 80% of the background, from back to front.
            final float miniatureMiddleIconSize = backgroundIconSize * 0.65f;
            final float miniatureFrontIconSize = backgroundIconSize * 0.8f;

            stackIconBackRect = new RectF(0, 0, miniatureBackIconSize, miniatureBackIconSize);
            // Each stack rect is centred horizontally and moved down by a share of the size: 7.5%,
            // 12.5% and 20%. Example at 100 px: the back rect is 50x50 at (25, 7.5).
            stackIconBackRect.offset((backgroundIconSize - miniatureBackIconSize) / 2,
                    backgroundIconSize * 0.075f);

            stackIconMiddleRect = new RectF(0, 0, miniatureMiddleIconSize, miniatureMiddleIconSize);
            stackIconMiddleRect.offset((backgroundIconSize - miniatureMiddleIconSize) / 2,
                    backgroundIconSize * 0.125f);

            stackIconFrontRect = new RectF(0, 0, miniatureFrontIconSize, miniatureFrontIconSize);
            stackIconFrontRect.offset((backgroundIconSize - miniatureFrontIconSize) / 2,
                    backgroundIconSize * 0.2f);
        }
    }

    /**
     * Create a new FolderIconUtils.
     * @param context The context.
     */
    private FolderIconUtils(Context context) {
        mLock = new Object();

        mFolderIconDisplayData = null;
        mFolderBackground = null;

        // The singleton keeps only the application context, so it never holds an activity.
        mContext = context.getApplicationContext();

        mStackBackPaint = new Paint();
        mStackBackPaint.setFilterBitmap(true);
        // SRC_ATOP tints only the pixels the icon itself covers. The back item gets a stronger
        // white tint than the middle item, and the front item is not tinted.
        mStackBackPaint.setColorFilter(new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.SRC_ATOP));

        mStackMiddlePaint = new Paint();
        mStackMiddlePaint.setFilterBitmap(true);
        mStackMiddlePaint.setColorFilter(new PorterDuffColorFilter(0x33FFFFFF, PorterDuff.Mode.SRC_ATOP));

        mStackFrontPaint = new Paint();
        mStackFrontPaint.setFilterBitmap(true);

        mIconGenerator = new IconGenerator();
    }

    /**
     * Retrieve the the instance. If not yet created one will be created with the supplied context.
     * @param context The context.
     * @return the FolderIconUtils instance that was created.
     */
    public static synchronized FolderIconUtils getInstance(Context context) {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (sFolderIconUtils == null) {
            sFolderIconUtils = new FolderIconUtils(context.getApplicationContext());
        }
        return sFolderIconUtils;
    }

    /**
     * Updates the instance to use the set icon size, while hot-swapping the folder background,
     * as well as updating the folder's display data.
     * @param iconSize the size of the icons.
     * @param forceUpdate forcefully update the folder background.
     */
    public void updateIconData(int iconSize, boolean forceUpdate) {
        synchronized (mLock) {
            mIconSize = iconSize;
            // The background is rebuilt when forced, when it is missing, or when its width differs
            // from iconSize + 2. Example: iconSize 96 keeps a 98 px wide background.
            if (forceUpdate || mFolderBackground == null || mIconSize + 2 != mFolderBackground.getWidth()) {
                // This folder background hot-swaps according to v2/v3 support
                boolean hasFolderBackgroundV2 = FolderUtil.hasFolderBackgroundV2(ResourceUtils.getResources(mContext));
                int targetResourceId = hasFolderBackgroundV2 ? R.drawable.home_folder_folder_v2
                        : R.drawable.home_folder_folder_v3;
                // The default scaling is dependent on which background we use as BG
                mDefaultScaling = hasFolderBackgroundV2 ? 1.0f : 0.75f;
                mFolderBackground = IconUtilities.createIconFromDrawable(mContext,
                        targetResourceId, IconUtilities.getAppIconDpi(mIconSize), mIconSize);
            }
            // Reset the display data if either background hotswapped or if icon size changed
            if (mFolderIconDisplayData == null || mFolderIconDisplayData.backgroundIconSize != mFolderBackground.getWidth()) {
                mFolderIconDisplayData = new FolderIconDisplayData(mContext.getResources(), mFolderBackground);
            }
        }
    }

    /**
     * @return A copy of the default folder background bitmap that is reset to.
     */
    public Bitmap getDefaultFolderBackgroundCopy() {
        synchronized (mLock) {
            // Returns a mutable ARGB_8888 copy, so callers can draw on it without changing the
            // shared background. updateIconData() must have run first.
            return mFolderBackground.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * Generate the folder icon with the supplied bitmaps. The bitmaps represent the items in the folder.
     * They will be arranged in either a grid or a stack depending on the selected icon pack/folder layout.
     * @param bitmaps The bitmaps to use in generating the folder icon.
     * @return the generated folder icon.
     */
    public Bitmap generateFolderIcon(List<Bitmap> bitmaps) {
        Bitmap bitmap = null;
        // A null list gives a null result, not an empty icon.
        if (bitmaps != null) {
            try {
                // Generation runs under the lock so icon size, background and display data all
                // come from the same updateIconData() call. The helpers lock again, which Java
                // allows on the same thread.
                synchronized (mLock) {
                    Bitmap entryIcon = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);

                    if (mIconPack == null || !mIconPack.mSupportsCustomFolderIcon) {
                        entryIcon = generateGridFolderIcon(entryIcon, bitmaps);
                        bitmap = mIconGenerator.generateIcon(entryIcon, getDefaultFolderBackgroundCopy(), null, null, mIconSize, mDefaultScaling, 1);
                    } else {
                        entryIcon = mIconPack.mFolderLayout == 1 ? generateStackFolderIcon(entryIcon, bitmaps)
                                : generateGridFolderIcon(entryIcon, bitmaps);
                        bitmap = entryIcon;
                        if (mIconPack.mSupportsCustomFolderIcon) {
                            bitmap = mIconPack.mIconGenerator.generateIcon(entryIcon, mIconPack.mFolderBackBitmap,
                                    mIconPack.mFolderMaskBitmap, mIconPack.mFolderUponBitmap, mIconSize,
                                    mIconPack.mFolderScale, 1);
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure, including errors such as OutOfMemoryError, falls back to a plain
                // copy of the default background.
                return getDefaultFolderBackgroundCopy();
            }
        }
        return bitmap;
    }

    /**
     * Generate a folder icon in a grid using the supplied icon bitmaps as items in the grid.
     * @param icon the bitmap to use for the folder icon that will be generated.
     * @param miniatureIcons contains the icons that make up the items of the folder icon. They will be laid out in a grid.
     * @return the generated GridFolderIcon in a bitmap form.
     */
    private Bitmap generateGridFolderIcon(Bitmap icon, List<Bitmap> miniatureIcons) {
        synchronized (mLock) {
            if (miniatureIcons != null && !miniatureIcons.isEmpty()) {
                // Draw the miniature icons
                int numberofIcons = miniatureIcons.size();
                Canvas canvas = new Canvas(icon);
                Bitmap currentMiniature;
                for (int i = 0; i < numberofIcons; i++) {
                    currentMiniature = miniatureIcons.get(i);
                    if (currentMiniature != null) {
                        // Even indices go in the left column and odd ones in the right. i / 2 == 0
                        // puts indices 0 and 1 in the top row. Indices 0 to 3 fill a 2x2 grid.
                        float x = i % 2 == 0 ? mFolderIconDisplayData.miniaturePaddingSide
                                : mFolderIconDisplayData.miniaturePaddingSide
                                + mFolderIconDisplayData.miniatureIconSize
                                + mFolderIconDisplayData.miniaturePaddingBetween;
                        float y = i / 2 == 0 ? mFolderIconDisplayData.miniaturePaddingTop
                                : mFolderIconDisplayData.miniaturePaddingTop
                                + mFolderIconDisplayData.miniatureIconSize
                                + mFolderIconDisplayData.miniaturePaddingBetween;
                        // gridIconRect is shared and moved in place for each miniature, so drawing
                        // must stay under the lock.
                        mFolderIconDisplayData.gridIconRect.offsetTo(x, y);
                        canvas.drawBitmap(currentMiniature, null, mFolderIconDisplayData.gridIconRect, mStackFrontPaint);
                    }
                }
            }
        }
        return icon;
    }

    /**
     * Generate a folder icon in a stack using the supplied icon bitmaps as items in the stack.
     * @param icon the bitmap to use for the folder icon that will be generated.
     * @param miniatureIcons contains the icons that make up the items of the folder icon. They will be layed out in a stack.
     * @return the generated StackFolderIcon in a bitmap form.
     */
    private Bitmap generateStackFolderIcon(Bitmap icon, List<Bitmap> miniatureIcons) {
        synchronized (mLock) {
            if (miniatureIcons != null && !miniatureIcons.isEmpty()) {
                int s = miniatureIcons.size();
                Canvas c = new Canvas(icon);
                Bitmap miniature;
                // Drawing goes from the highest index down, so item 0 is painted last and ends up
                // in front. Index 3 hits the default case and draws nothing, so at most three
                // items show.
                int i = Math.min(s - 1, 3);
                while (i >= 0) {
                    miniature = miniatureIcons.get(i);
                    switch (i) {
                        case 0:
                            c.drawBitmap(miniature, null, mFolderIconDisplayData.stackIconFrontRect, mStackFrontPaint);
                            break;
                        case 1:
                            c.drawBitmap(miniature, null, mFolderIconDisplayData.stackIconMiddleRect, mStackMiddlePaint);
                            break;
                        case 2:
                            c.drawBitmap(miniature, null, mFolderIconDisplayData.stackIconBackRect, mStackBackPaint);
                            break;
                        default:
                            break;
                    }
                    i--;
                }
            }
        }
        return icon;
    }
}
