package com.sonyericsson.home.layer.cui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridRect;
import com.sonyericsson.paneview.PaneAdapter;
import com.sonyericsson.paneview.PaneLocation;

import java.util.Observable;
import java.util.Observer;

/**
 * Adapter for the picker AdapterViews. Every picker adapter must extend this class.
 */
public abstract class PickerAdapter<T> extends BaseAdapter implements PaneAdapter, Observer {

    public static final String TAG_VIEWINFO = "tag_viewinfo";

    protected final LayoutInflater mLayoutInflater;

    protected final Context mContext;

    protected boolean mDoMirror;

    protected boolean mIsAdapterViewFling;

    protected PickerModelManager<T> mModelManager;

    /**
     * Constructor.
     *
     * @param context The {@link Context} for the adapter.
     * @param modelManager The PickerModelManager for the adapter.
     */
    public PickerAdapter(Context context, PickerModelManager<T> modelManager) {
        mContext = context;
        mModelManager = modelManager;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return mModelManager.getNumberOfItems();
    }

    /**
     * @param position The position of the item whose data we want in the adapter's data set.
     * @return The data at the given position in the adapter's data set.
     */
    @Override
    public T getItem(int position) {
        return mModelManager.getInfo(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract long getItemId(int position);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasStableIds() {
        // Subclasses must return getItemId values that stay the same for an item across data
        // changes.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInteractive(int position) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumberOfPanes() {
        return mModelManager.getNumberOfPanes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(Observable observable, Object data) {
        // Any notification from the model manager refreshes everything; the observable and data
        // are not inspected.
        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getLocation(int position, PaneLocation outLocation) {
        // paneLocation[0] is the pane and paneLocation[1] the index within it. Items fill columns
        // top to bottom, so ncells is the row count. For example, with 3 rows, index 7 gives row 1
        // and column 2. Mirrored with 4 columns, the column becomes 4 - 2 - 1 = 1.
        Grid grid = mModelManager.getGrid();
        int ncells = grid.getNumRows();
        int[] paneLocation = new int [2];
        GridRect gridRect = new GridRect();
        mModelManager.getItemPaneLocation(position, paneLocation);
        gridRect.row = paneLocation[1] % ncells;
        if (!mDoMirror) {
            gridRect.col = paneLocation[1] / ncells;
        } else {
            gridRect.col = grid.getNumCols() - paneLocation[1] / ncells - 1;
        }
        gridRect.colSpan = 1;
        gridRect.rowSpan = 1;
        grid.calculateRect(gridRect, outLocation.drawRect);
        outLocation.pane = paneLocation[0];
    }

    /**
     * If mirror is true the order of elements within pane will be mirrored.
     *
     * @param doMirror true to mirror order of elements within pane, false otherwise.
     */
    public void setDoMirror(boolean doMirror) {
        // Positions from getLocation depend on the mirror flag, so views must be laid out again.
        mDoMirror = doMirror;
        notifyDataSetChanged();
    }

    /**
     * Notifies the Adapter whether the AdapterView is flinging or not.
     *
     * @param isFling True if the AdapterView is flinging, false otherwise.
     */
    public void notifyAdapterViewFlingState(boolean isFling) {
        // Only stores the flag. Subclasses may read it, and no refresh is triggered.
        mIsAdapterViewFling = isFling;
    }

    /**
     * Cancels any running actions and removes any local data and associations.
     */
    public void close() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPreferredTextLayerType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View findTextView(View view) {
        return null;
    }
}
