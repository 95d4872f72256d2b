package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model for creating a custom user interface (CUI) page transition menu.
 */
public final class CuiGridTransitionModel extends CuiGridModel {


    /**
     * Constructor.
     *
     * @param context the user interface context.
     * @param p a package handler.
     */
    public CuiGridTransitionModel(final Context context, final PackageHandler p) {
        // Grid 6 is the same value getType() returns.
        super(context, CuiGridHandler.getGrid(6, context), p);
    }

    /**
     * Returns the highlight id that should be used when highlighting the item with a
     * certain index in the grid.
     *
     * @param index the index of the item in the grid.
     * @return the highlight id that corresponds to the grid item with the supplied index.
     */
    @Override
    public int getHighlightId(int index) {
        // Throws for an index out of range. Items that are not highlight items give
        // Integer.MAX_VALUE.
        CuiGridItem item = mGridItems.get(index);
        return (item instanceof CuiGridHighlightItem) ?
                ((CuiGridHighlightItem) item).mHighlightId
                : Integer.MAX_VALUE;
    }

    /**
     * Loads the page transition menu model and adds the grid items to the grid. The background
     * loading is handled by the {@link Worker} class.
     */
    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            final List<CuiGridItem> gridItems = new ArrayList<>();

            /**
             * Loads grid items to the loaded items list.
             */
            @Override
            public void onExecute() {
                Resources r = mContext.getResources();

                // One item per PageTransition value, in enum declaration order.
                for (UserSettings.PageTransition transition : UserSettings.PageTransition.values()) {

                    final Bitmap bitmap = ResourceUtils.getBitmap(mContext, transition.mIconResId);
                    final String name = r.getString(transition.mTitleResId);
                    // The highlight id is the enum ordinal, so reordering the PageTransition
                    // values changes the ids.
                    final int id = transition.ordinal();
                    Bitmap labelBitmap = createBitmapFromLabel(name, Typeface.BOLD);
                    CuiGridLabelAndIconResource res = new CuiGridLabelAndIconResource(labelBitmap, name, bitmap, null);
                    final CuiGridItem gridItem = new CuiGridHighlightItem(
                            12, res,
                            id);
                    gridItems.add(gridItem);
                }
            }

            /**
             * Adds grid items to the model.
             */
            @Override
            public void onFinish() {
                // Published first and then marked loaded, as in the other models.
                mGridItems.addAll(gridItems);
                setLoaded();
            }
        });
    }

    /**
     * Indicates if the grid item index follows the row of the grid item or not.
     *
     * @return false, the CUI page transition menu item row position does not correspond to item index.
     */
    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean allowOutOfBound) {
        return false;
    }

    /**
     * Returns the grid type that corresponds to the page transition grid.
     *
     * @return the page transition grid type.
     */
    @Override
    public int getType() {
        return 6;
    }

}
