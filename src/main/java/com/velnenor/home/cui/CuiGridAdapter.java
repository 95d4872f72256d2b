package com.velnenor.home.cui;

import com.velnenor.flix.components.Scene;

import java.util.List;

/**
 * An adapter that prepares the model data for layouting in the cui grid view and grid item imageview.
 *
 * <p>To loosely associate the view with the model the adapter notifies the view when the model states are
 * changed inside its own model listener.
 */
public final class CuiGridAdapter extends CuiGridViewBaseAdapter {

    final Scene mScene;
    final CuiGridModel mModel;
    CuiGridItemView.CuiGridItemEventListener mCuiGridItemEventListener;

    public CuiGridAdapter(Scene scene, CuiGridModel model,
            CuiGridItemView.CuiGridItemEventListener eventListener) {
        mScene = scene;
        mModel = model;
        mCuiGridItemEventListener = eventListener;
        // Model events are forwarded to the view observable. Loading refreshes everything, a
        // change refreshes one position, and an append passes only the new items.
        mModel.addModelListener(new CuiGridModel.CuiGridModelListener() {
            @Override
            public void onModelLoaded() {
                mObservable.notifyChanged();
            }

            @Override
            public void onModelItemChanged(int position) {
                mObservable.viewChanged(position);
            }

            @Override
            public void onModelItemsAppended(List<? extends CuiGridItem> items) {
                mObservable.notifyItemsAppended(items);
            }
        });
    }

    public boolean shouldGridItemIndexFollowRowPosition(boolean shouldGridItemIndexFollowRowPosition) {
        return mModel.shouldGridItemIndexFollowRowPosition(shouldGridItemIndexFollowRowPosition);
    }

    public float getTotalWidth() {
        // Columns are items divided by rows, rounded up. For example, 10 items in 3 rows gives 3 +
        // 1 = 4 columns times the cell width. Zero rows throws ArithmeticException.
        return (float) (mModel.getGridItemCount() / mModel.getNumberOfRows() + (mModel.getGridItemCount() % mModel.getNumberOfRows() > 0 ? 1 : 0)) * mModel.getCellWidth();
    }

    public float getTotalHeight() {
        // Rows are items divided by columns, rounded up. For example, 10 items in 4 columns gives
        // 2 + 1 = 3 rows times the cell height. Zero columns throws ArithmeticException.
        return (float) (mModel.getGridItemCount() / mModel.getNumberOfColumns() + (mModel.getGridItemCount() % mModel.getNumberOfColumns() > 0 ? 1 : 0)) * mModel.getCellHeight();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The event listener is dropped on destroy, so the adapter stops referencing it.
        mCuiGridItemEventListener = null;
    }
}
