/*
 * Reuses the apps picker for the shortcuts submenu. It keeps the same grid dimensions and adapter,
 * but the model holds only TYPE_SHORTCUT entries and no header. A tap asks the callback to add the
 * shortcut. A long press is consumed without starting a drag. The label joins the apps and
 * shortcuts titles.
 */
package com.sonyericsson.home.layer.cui.app;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.home.R;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.CuiController;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.PickerAdapter;
import com.sonyericsson.home.layer.cui.PickerModelManager;
import com.sonyericsson.home.layer.cui.ShortcutInfo;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.util.PagedList;

import java.util.List;

/**
 * Extended Controller for Shortcut picker.
 *
 */
public class ShortcutsPickerController extends AppPickerController {

    /**
     * Constructor.
     * @param context the Context to use.
     * @param callback the CuiController to use.
     * @param transferHandler the TransferHandler to use.
     * @param adapterHelper the AdapterHelper to use.
     */
    public ShortcutsPickerController(final Context context, final CuiController callback,
            final TransferHandler transferHandler, final AdapterHelper adapterHelper) {
        super(context, callback, transferHandler, adapterHelper);
    }

    @Override
    protected void initModelManager() {
        // The page size is rows times columns. There is no header here, so position 0 is the first
        // shortcut.
        PagedList<ShortcutInfo> shortcuts = new PagedList<ShortcutInfo>(mGrid.getNumRows() * mGrid.getNumCols());

        List<ShortcutInfo> shortcutsList = mAppManager.getShortcutInfos(ShortcutInfo.TYPE_SHORTCUT);
        for (ShortcutInfo shortcut : shortcutsList) {
            shortcuts.addLast(shortcut);
        }
        mModelManager = new PickerModelManager<ShortcutInfo>();
        mModelManager.setGrid(mGrid);
        mModelManager.setModel(shortcuts);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (isVisible()) {
            // Every model entry is a shortcut, so no type switch is needed. Without a callback,
            // the tap does nothing.
            ShortcutInfo shortcut = mModelManager.getInfo(position);
            if (mCallback != null) {
                mTransferHandler.setTransferStartPosition(view, parent);
                mAdapterView.requestLayout();
                mCallback.addShortcut(shortcut);
            }
        }
    }

    @Override
    protected PickerAdapter<ShortcutInfo> initAdapter() {
        // Every item here is TYPE_SHORTCUT, so the adapter always takes its ResolveInfo
        // icon-and-label branch.
        return new AppPickerAdapter(mContext, mModelManager, mAdapterHelper);
    }

    @Override
    protected void initGrid() {
        GridSize gridSize = new GridSize();
        gridSize.rows = mResources.getInteger(R.integer.cui_app_picker_grid_rows);
        gridSize.cols = mResources.getInteger(R.integer.cui_app_picker_grid_cols);
        int cellx = mResources.getDimensionPixelSize(R.dimen.cui_app_picker_cell_width);
        int celly = mResources.getDimensionPixelSize(R.dimen.cui_app_picker_cell_height);
        mGrid = new Grid(cellx, celly, gridSize);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        // A long press is consumed whenever the picker is visible, but no transfer is started.
        return isVisible();
    }

    @Override
    public CuiMenu.Type getType() {
        return CuiMenu.Type.SHORTCUTS;
    }

    @Override
    protected String getPickerLabel() {
        // The label is the two title strings joined by " > ".
        return mResources.getString(R.string.home_cui_title_apps) + " > "
                + mResources.getString(R.string.home_cui_title_shortcuts);
    }
}
