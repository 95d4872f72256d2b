package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.runtimeskinning.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model for creating a custom user interface (CUI) main menu.
 */
public final class CuiGridMainMenuModel extends CuiGridModel {

    final boolean mEnableLargeMenu;
    final boolean mEnableThemes;

    /**
     * Constructor.
     *
     * @param context the user interface context.
     * @param p a package handler.
     */
    public CuiGridMainMenuModel(Context context, PackageHandler p) {
        // Grid 1 is the same value getType() returns, so the layout and the reported type stay
        // paired.
        super(context, CuiGridHandler.getGrid(1, context), p);
        mEnableLargeMenu = context.getResources().getBoolean(R.bool.cui_enable_large_main_menu);
        mEnableThemes = ThemeUtils.isThemesEnabled(context);
    }

    /**
     * Loads the CUI main menu model and adds the grid items to the grid. The background loading is
     * handled by the {@link Worker} class.
     */
    @Override
    public void load() {
        // Items are built in a task-local list and only added to mGridItems in onFinish, so the
        // model never holds a partly built menu.
        mWorker.post(new Worker.Task() {

            private final List<CuiGridItem> gridItems = new ArrayList<>();

            /**
             * Loads grid items to the loaded items list.
             */
            @Override
            public void onExecute() {
                // Load menu items based on layout size
                if (mEnableLargeMenu) {
                    // Large layout
                    addGridItem(R.drawable.cust_bar_large_widgets,
                            R.string.home_cui_menu_widgets_txt, 1);
                    // The order of these calls is the order in which the items appear.
                    addGridItem(R.drawable.cust_bar_large_wallpapers,
                            R.string.home_cui_menu_wallpapers_txt, 2);
                    // The large layout always has six entries. Without themes, the shortcuts entry
                    // (type 18) takes the themes slot instead of leaving a gap.
                    if (mEnableThemes) {
                        addGridItem(R.drawable.cust_bar_large_themes,
                                R.string.home_cui_menu_themes_txt, 3);
                    } else {
                        addGridItem(R.drawable.cust_bar_large_shortcuts,
                                R.string.home_cui_menu_shortcuts_txt, 18);
                    }
                    // Type 6 is the same value that CuiGridTransitionModel.getType() returns.
                    addGridItem(R.drawable.cust_bar_large_transitions,
                            R.string.home_cui_main_menu_transitions_txt,
                            6);
                    addGridItem(R.drawable.cust_bar_large_gridsize,
                            R.string.home_cui_main_menu_grid_txt, 5);
                    addGridItem(R.drawable.cust_bar_large_settings,
                            R.string.home_cui_main_menu_settings_txt, 4);
                } else {
                    // Normal layout
                    addGridItem(R.drawable.cust_bar_widgets,
                            R.string.home_cui_menu_widgets_txt, 1);
                    addGridItem(R.drawable.cust_bar_wallpapers,
                            R.string.home_cui_menu_wallpapers_txt, 2);
                    // The normal layout drops themes entirely, giving four or five entries, and
                    // has no grid-size entry.
                    if (mEnableThemes) {
                        addGridItem(R.drawable.cust_bar_themes,
                                R.string.home_cui_menu_themes_txt, 3);
                    }
                    addGridItem(R.drawable.cust_bar_transitions,
                            R.string.home_cui_main_menu_transitions_txt, 6);
                    addGridItem(R.drawable.cust_bar_settings,
                            R.string.home_cui_main_menu_settings_txt, 4);
                }

            }

            /**
             * Adds a new grid item with an icon labeled by the supplied string id.
             *
             * @param iconResourceId the resource help to get the menu item icon.
             * @param labelResourceId the resource help to get the menu item label.
             * @param gridType the type of the created grid item.
             */
            private void addGridItem(int iconResourceId, int labelResourceId, int gridType) {
                // This runs inside onExecute, so resource lookup and label rendering happen in the
                // worker task rather than when the item is shown.
                Resources r = mContext.getResources();
                Bitmap icon = ResourceUtils.getBitmap(mContext, iconResourceId);
                String label = r.getString(labelResourceId);
                Bitmap labelBitmap = createBitmapFromLabel(label, Typeface.BOLD);

                // The label is kept both as text and as a pre-rendered bold bitmap. The second
                // bitmap slot is left null.
                CuiGridItem gridItem = new CuiGridItem(gridType, new CuiGridLabelAndIconResource(
                        labelBitmap, label, icon, null), null, 1,
                        1);
                gridItems.add(gridItem);
            }

            /**
             * Adds grid items to the model.
             */
            @Override
            public void onFinish() {
                // Publish the items before marking the model loaded, so listeners see the full
                // list in onModelLoaded.
                mGridItems.addAll(gridItems);
                setLoaded();
            }
        });
    }

    /**
     * Indicates if the grid item index follows the row of the grid item or not.
     *
     * @return false.
     */
    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean allowOutOfBound) {
        // Always false for the main menu; the argument is ignored.
        return false;
    }

    /**
     * Returns the grid type that corresponds to the main menu.
     *
     * @return the main menu grid type.
     */
    @Override
    public int getType() {
        return 1;
    }
}
