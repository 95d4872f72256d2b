/*
 * Runs the apps picker. It builds a grid sized from resources and fills a paged model with a
 * leading TYPE_NONE header entry followed by every application entry from WidgetsAndAppsManager,
 * then serves that model through an AppPickerAdapter. A tap on the header opens the shortcuts menu
 * on top. A tap on an app asks the callback to add it. A long press on an app starts a drag: it
 * renders a fresh cell view at the pressed cell and passes it to the TransferHandler.
 * initModelManager reads mGrid and initAdapter reads mModelManager, so the base class must call
 * initGrid, initModelManager and initAdapter in that order.
 */
package com.sonyericsson.home.layer.cui.app;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.home.R;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.CuiController;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.PickerAdapter;
import com.sonyericsson.home.layer.cui.PickerController;
import com.sonyericsson.home.layer.cui.PickerModelManager;
import com.sonyericsson.home.layer.cui.ShortcutInfo;
import com.sonyericsson.home.layer.cui.WidgetsAndAppsManager;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.util.PagedList;
import com.sonyericsson.util.RectPool;

import java.util.List;

/**
 * Extended Controller for App picker.
 *
 */
public class AppPickerController extends PickerController<ShortcutInfo> {
    /**
     * This initializer runs after the superclass constructor has finished, so it sees the mContext
     * that the superclass assigned.
     */
    protected WidgetsAndAppsManager mAppManager = new WidgetsAndAppsManager(mContext);
    protected AdapterHelper mAdapterHelper;

    /**
     * The pixel size of the dragged copy. It uses the same dimensions as a grid cell, so the copy
     * matches the cell it was lifted from.
     */
    protected final int mTransferCellWidth;

    protected final int mTransferCellHeight;

    /**
     * Constructor.
     * @param context the Context to use.
     * @param callback the CuiController to use.
     * @param transferHandler the TransferHandler to use.
     * @param adapterHelper the AdapterHelper to use.
     */
    public AppPickerController(final Context context, final CuiController callback,
            final TransferHandler transferHandler, final AdapterHelper adapterHelper) {
        super(context, callback, transferHandler);
        mAdapterHelper = adapterHelper;

        mTransferCellWidth = mResources.getDimensionPixelSize(R.dimen.cui_app_picker_cell_width);
        mTransferCellHeight = mResources.getDimensionPixelSize(R.dimen.cui_app_picker_cell_height);
    }

    @Override
    public void close() {
        // Once these references are cleared, a later initModelManager or initAdapter call would
        // dereference null, so the controller must not be reused after close.
        mAppManager = null;
        mAdapterHelper = null;
        super.close();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Clicks are ignored while the picker is hidden.
        if (isVisible()) {
            ShortcutInfo shortcut = mModelManager.getInfo(position);
            switch (shortcut.getType()) {
                case ShortcutInfo.TYPE_NONE:
                    // The header entry at position 0 opens the shortcuts picker on top instead of
                    // adding anything.
                    mController.addMenuAtTop(CuiMenu.Type.SHORTCUTS);
                    break;
                case ShortcutInfo.TYPE_APPLICATION:
                    if (mCallback != null) {
                        // The transfer start is recorded from the tapped cell before the activity
                        // is added.
                        mTransferHandler.setTransferStartPosition(view, parent);
                        mAdapterView.requestLayout();
                        mCallback.addActivity(shortcut);
                    }
                    break;
                default:
                    /* Can't happen */
                    break;
            }
        }
    }

    @Override
    protected void initGrid() {
        GridSize gridSize = new GridSize();
        gridSize.rows = mResources.getInteger(R.integer.cui_app_picker_grid_rows);
        gridSize.cols = mResources.getInteger(R.integer.cui_app_picker_grid_cols);
        int cellx = mResources.getDimensionPixelSize(R.dimen.cui_app_picker_cell_width);
        int celly = mResources.getDimensionPixelSize(R.dimen.cui_app_picker_cell_height);
        // For example, 3 rows and 4 columns of cells give a page of 12 cells.
        mGrid = new Grid(cellx, celly, gridSize);
    }

    @Override
    protected void initModelManager() {
        // The page size is rows times columns. With 3 by 4, each page holds 12 entries, and the
        // header takes the first slot of page one.
        PagedList<ShortcutInfo> apps = new PagedList<ShortcutInfo>(mGrid.getNumRows() * mGrid.getNumCols());
        String label = mContext.getString(R.string.home_cui_title_shortcuts);
        // The header has a null ResolveInfo, so the adapter must never take its ResolveInfo
        // branches for it.
        apps.addLast(new ShortcutInfo(null, label, ShortcutInfo.TYPE_NONE));

        List<ShortcutInfo> appsList = mAppManager.getShortcutInfos(ShortcutInfo.TYPE_APPLICATION);
        for (ShortcutInfo info : appsList) {
            apps.addLast(info);
        }
        mModelManager = new PickerModelManager<ShortcutInfo>();
        mModelManager.setGrid(mGrid);
        mModelManager.setModel(apps);
    }

    @Override
    protected PickerAdapter<ShortcutInfo> initAdapter() {
        return new AppPickerAdapter(mContext, mModelManager, mAdapterHelper);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        boolean handled = false;
        if (isVisible()) {
            if (!mTransferHandler.isInTransferMode()) {
                ShortcutInfo shortcut = mModelManager.getInfo(position);
                if (shortcut.getType() == ShortcutInfo.TYPE_NONE) {
                    // A long press on the header is consumed but starts no drag.
                    return true;
                }

                TextView label;
                // A null convertView forces a new view, so the on-screen cell stays in place while
                // this copy is dragged.
                View transferView = mAdapter.getView(position, null, null);
                // OR-ing EXACTLY with a pixel size builds an exact measure spec. The view is then
                // laid out at the pressed cell's top-left corner with the transfer size.
                transferView.measure(View.MeasureSpec.EXACTLY | mTransferCellWidth,
                        View.MeasureSpec.EXACTLY | mTransferCellHeight);
                transferView.layout(view.getLeft(), view.getTop(), view.getLeft() + mTransferCellWidth,
                        view.getTop() + mTransferCellHeight);

                // The dragged copy's label may wrap to two lines, and its background is removed.
                label = (TextView) transferView.findViewById(R.id.icon_label);
                label.setSingleLine(false);
                label.setMaxLines(2);
                transferView.setBackgroundDrawable(null);
                // The pooled rect is only scratch space: its value is copied into mOriginRect
                // before it goes back to the pool, so it must not be touched after recycleRect.
                Rect rect = RectPool.obtainRect();
                view.getGlobalVisibleRect(rect);
                mOriginRect.set(rect);
                RectPool.recycleRect(rect);

                mTransferHandler.transferView(mTransferSource, transferView, parent);
                if (mCallback != null) {
                    mCallback.onItemPickedUp();
                }
            }
            // This is true whenever the picker is visible, even during an ongoing transfer, so
            // such long presses are consumed too.
            handled = true;
        }
        return handled;
    }

    @Override
    public CuiMenu.Type getType() {
        return CuiMenu.Type.APPS;
    }

    @Override
    protected Drawable getPickerIcon() {
        return mResources.getDrawable(R.drawable.cust_bar_apps);
    }

    @Override
    protected String getPickerLabel() {
        return mResources.getString(R.string.home_cui_title_apps);
    }
}
