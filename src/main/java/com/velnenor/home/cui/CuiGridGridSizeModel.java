/*
 * Model for the grid-size picker, always reporting grid type 5 and built on the grid
 * CuiGridHandler returns for that type. load posts a background task that turns each
 * GridSizeSetting into a highlight item with an icon and a "columns x rows" label. It keeps only
 * those settings whose string appears in the possible_sorted_grid_sizes array. The items are first
 * collected in a task-local list and only added to mGridItems in onFinish, which then calls
 * setLoaded.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.settings.GridSizeSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The model for the grid size selection dialog.
 */
public final class CuiGridGridSizeModel extends CuiGridModel {

    /**
     * Constructor.
     * @param context  The Context to use.
     * @param packageHandler The package handler.
     */
    public CuiGridGridSizeModel(Context context, PackageHandler packageHandler) {
        super(context, CuiGridHandler.getGrid(5, context), packageHandler);
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public int getHighlightId(int position) {
        // Items that are not highlight items, or any item if the model holds no highlight data,
        // report Integer.MAX_VALUE as their id.
        int id = Integer.MAX_VALUE;
        CuiGridItem item = mGridItems.get(position);
        if (item instanceof CuiGridHighlightItem) {
            CuiGridHighlightItem highLightItem = (CuiGridHighlightItem) item;
            id = highLightItem.mHighlightId;
        }
        return id;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            private final List<CuiGridItem> gridItems = new ArrayList<>();

            @Override
            public void onExecute() {
                Resources res = mContext.getResources();
                String[] gridSizes = res.getStringArray(R.array.possible_sorted_grid_sizes);

                // Items come out in GridSizeSetting declaration order, not in the array's order.
                // The break means each setting yields at most one item even if its string appears
                // twice in the array.
                for (GridSizeSetting gridSizeSetting : GridSizeSetting.values()) {
                    for (String gridSize : gridSizes) {
                        if (gridSizeSetting.getString(res).equals(gridSize)) {

                            //Creates a CuiGridHighlightItem which will hold our icon and label info
                            int id = gridSizeSetting.mDrawableResId;
                            // Example: a setting with 4 columns and 5 rows produces "4x5". The
                            // label is formatted with the default locale.
                            String label = String.format(Locale.getDefault(),
                                "%dx%d",
                                gridSizeSetting.mNumberOfColumns,
                                gridSizeSetting.mNumberOfRows);
                            int highlightId = gridSizeSetting.mIndex;
                            Bitmap icon = ResourceUtils.getBitmap(mContext, id);
                            Bitmap labelBitmap = createBitmapFromLabel(label, 1);
                            CuiGridResource labelAndIconResource = new CuiGridLabelAndIconResource(
                                    labelBitmap, label, icon, null);
                            // Type 11 with span 1x1; the setting's index becomes the highlight id
                            // used by getHighlightId.
                            gridItems.add(new CuiGridHighlightItem(11,
                                    labelAndIconResource, highlightId));
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                // The shared list is changed only here, after the background work is done, and not
                // during onExecute.
                mGridItems.addAll(gridItems);
                setLoaded();
            }
        });
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean shouldFollow) {
        // Returns false whatever the argument is.
        return false;
    }

}
