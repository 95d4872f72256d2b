package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;
import com.velnenor.grid.Grid;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.textview.TextViewUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Data model for a grid that will be shown in the CUI.
 */
public abstract class CuiGridModel implements AsyncBitmapLoader.BitmapLoadListener {

    /**
     * Listener that should be implemented to listen to changes in grid model.
     */
    public interface CuiGridModelListener {

        /**
         * Indicates that all the grid items has been loaded.
         */
        public void onModelLoaded();

        /**
         * Indicates that a grid item is changed in the model.
         *
         * @param index the index of the changed item.
         */
        public void onModelItemChanged(int index);

        /**
         * Indicates that one or more grid items has been appended to the grid.
         *
         * @param items the grid items that is appended.
         */
        public void onModelItemsAppended(List<? extends CuiGridItem> items);
    }

    /**
     * Shared by all models and created only once, from the first context that constructs a model.
     * Later contexts do not change it.
     */
    private volatile static Typeface sFont;

    private final int mTextColor;
    private final int mTextShadowColor;
    private final float mTextSize;

    protected final Context mContext;
    protected final List<CuiGridItem> mGridItems;
    protected final Grid mGrid;
    protected final AtomicBoolean mIsLoaded;
    protected final Worker mWorker;
    protected final PackageHandler mPackageHandler;
    protected final List<CuiGridModelListener> mGridModelListeners;

    private final OnPackageChangeListener mOnPackageChangeListener;

    /**
     * Constructor.
     *
     * @param context the context that owns this model.
     * @param grid the grid of this model.
     * @param p a package handler.
     */
    protected CuiGridModel(final Context context, final Grid grid, final PackageHandler p) {
        mGridItems = new ArrayList<>();
        mIsLoaded = new AtomicBoolean();
        // Each model owns its own worker, whose tasks are cancelled by reload and onDestroy.
        mWorker = new Worker("CuiGridModelWorker", 0);
        mGridModelListeners = new ArrayList<>();
        mContext = context;
        mGrid = grid;

        if (sFont == null) {
            sFont = Typeface.create(mContext.getResources().getString(R.string.icon_font_name), Typeface.NORMAL);
        }
        Resources res = context.getResources();
        mTextColor = ContextCompat.getColor(context, R.color.desktop_text_color);
        mTextShadowColor = ContextCompat.getColor(context, R.color.desktop_text_shadow_color);
        final int maxSize = res.getDimensionPixelSize(R.dimen.cui_menu_item_text_size);
        final int maxMaxSize = res.getDimensionPixelSize(R.dimen.cui_menu_item_max_text_size);
        // The text size is the smaller of the two dimensions; for example, 40 px and 32 px give 32
        // px.
        mTextSize = Math.min(maxSize, maxMaxSize);

        mPackageHandler = p;
        // Package add, remove, availability and suspension changes and shortcut deletion rebuild
        // the whole model. Changes to an existing package and newly added widgets are ignored.
        mOnPackageChangeListener = new OnPackageChangeListener() {
            @Override
            public void onPackageAdded(String pkg, UserHandle user) {
                reload();
            }

            @Override
            public void onPackageRemoved(String pkg, UserHandle user) {
                reload();
            }

            @Override
            public void onPackageChanged(String pkg, UserHandle user) {
            }

            @Override
            public void onPackagesUnavailable(String[] pkgs, UserHandle user) {
                reload();
            }

            @Override
            public void onPackagesAvailable(String[] pkgs, UserHandle user) {
                reload();
            }

            @Override
            public void onPackagesSuspended(String[] pkgs, UserHandle user) {
                reload();
            }

            @Override
            public void onPackagesUnsuspended(String[] pkgs, UserHandle user) {
                reload();
            }

            @Override
            public void onWidgetsAdded(String appWidgetProviderClassName, UserHandle user) {
            }

            @Override
            public void onShortcutsDeleted(ArrayList<ShortcutKey> shortcutKeys) {
                reload();
            }
        };
        // onDestroy unregisters this listener again. Every constructed model must be destroyed to
        // stop these reloads.
        mPackageHandler.addOnPackageChangeListener(mOnPackageChangeListener,
                new Handler(Looper.getMainLooper()));
    }

    /**
     * Cancels pending loads, empties the model and drops all listeners. After this, nothing
     * triggers a reload and no listener is notified.
     */
    public void onDestroy() {
        mWorker.cancelAll();
        mGridItems.clear();
        mIsLoaded.set(false);
        mGridModelListeners.clear();
        mPackageHandler.removeOnPackageChangeListener(mOnPackageChangeListener);
    }

    /**
     * Returns the number of rows.
     *
     * @return the number of rows.
     */
    public final int getNumberOfRows() {
        return mGrid.mRows;
    }

    /**
     * Returns the number of columns.
     *
     * @return the number of columns.
     */
    public final int getNumberOfColumns() {
        return mGrid.mCols;
    }

    /**
     * Returns the cell width in pixels.
     *
     * @return the cell width in pixels.
     */
    public final int getCellWidth() {
        return mGrid.mCellWidth;
    }

    /**
     * Returns the cell height in pixels.
     *
     * @return the cell height in pixels.
     */
    public final int getCellHeight() {
        return mGrid.mCellHeight;
    }

    /**
     * Returns the number of grid items.
     *
     * @return the number of grid items.
     */
    public final int getGridItemCount() {
        return mGridItems.size();
    }

    /**
     * Returns a read-only view of the grid items.
     *
     * @return a view of the grid items.
     */
    public final List<CuiGridItem> getGridItems() {
        // Callers cannot modify the returned list, but it is a live view and empties on reload.
        return Collections.unmodifiableList(mGridItems);
    }

    /**
     * Returns the grid item at a given index.
     *
     * @param index the index of the grid item,
     * @return the grid item at the supplied index.
     */
    public final CuiGridItem getGridItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getGridItemCount() - 1,
        // including on a model that is not loaded yet.
        return mGridItems.get(index);
    }

    /**
     * Reloads the data in the data model and cancels all background tasks.
     */
    final void reload() {
        // Cancel first so a load queued earlier does not add to the fresh list. Then clear and
        // reset the flag before starting the new load.
        mWorker.cancelAll();
        mGridItems.clear();
        mIsLoaded.set(false);

        load();
    }

    /**
     * Adds a grid model listener.
     *
     * @param listener the listener that will be notified when new data is added to the model.
     */
    public final void addModelListener(CuiGridModelListener listener) {
        // A listener added after loading gets onModelLoaded at once, before it joins the list, so
        // it is not told twice about the same load.
        if (mIsLoaded.get()) {
            listener.onModelLoaded();
        }
        mGridModelListeners.add(listener);
    }

    /**
     * Returns whether the model has been loaded.
     *
     * @return true if the model is loaded.
     */
    public final boolean isLoaded() {
        return mIsLoaded.get();
    }

    /**
     * Loads the data, fills the data model and notifies the model listeners.
     */
    public abstract void load();

    /**
     * Indicates if the grid item index follows the row of the grid item or not.
     *
     * @param allowOutOfBound the flag to evaluate.
     * @return if the grid item index follows the row of the grid item or not.
     */
    public abstract boolean shouldGridItemIndexFollowRowPosition(boolean allowOutOfBound);

    /**
     * Returns the type of grid.
     *
     * @return the type of the grid.
     */
    public abstract int getType();

    /**
     * Returns the highlight id that should be used when highlighting
     * the item at a given index in the grid.
     *
     * @param index the index in the grid.
     * @return the highlight id that should be used when highlighting
     *     the item with the supplied index or Integer.MAX_VALUE if none is supplied.
     */
    public int getHighlightId(int index) {
        // Integer.MAX_VALUE means no highlight.
        return Integer.MAX_VALUE;
    }

    @Override
    public final void onBitmapLoaded(Object tag, BitmapLoaderItem bitmapLoaderItem) {
        int index;
        CuiGridItem newItem = (CuiGridItem) tag;
        // Bitmaps can arrive after a reload. An item no longer found in the list gives index -1,
        // and the result is logged and dropped.
        index = mGridItems.indexOf(newItem);
        if (index < 0 || bitmapLoaderItem == null || newItem == null) {
            Log.e("CuiGridModel", "Loading bitmaps " + bitmapLoaderItem + " for gridItem " + newItem +
                                  " with index " + index + " failed");
        } else {
            CuiGridResource res = newItem.mResource;
            Bitmap bitmap = bitmapLoaderItem.mIconBitmap;
            Bitmap labelBitmap = bitmapLoaderItem.mLabelBitmap;
            // Keeps the label text and the second bitmap, replaces only the icon and label
            // bitmaps, and then reports just this index.
            newItem.mResource = new CuiGridLabelAndIconResource(labelBitmap, res.getLabel(), bitmap,
                    res.getBitmap2());
            for (CuiGridModelListener listener : mGridModelListeners) {
                listener.onModelItemChanged(index);
            }
        }
    }

    /**
     * Indicates that the model is loaded and ready for use.
     */
    protected final void setLoaded() {
        // Set before notifying, so a listener calling isLoaded() inside onModelLoaded sees true.
        mIsLoaded.set(true);
        for (CuiGridModelListener listener : mGridModelListeners) {
            listener.onModelLoaded();
        }
    }

    /**
     * Notifies listeners that grid items have been appended.
     *
     * @param items the grid items that is appended.
     */
    protected final void notifyItemsAppended(List<? extends CuiGridItem> items) {
        for (CuiGridModelListener listener : mGridModelListeners) {
            listener.onModelItemsAppended(items);
        }
    }

    /**
     * Creates a bitmap given a text label, which will be used in grid views.
     *
     * @param label the text label.
     * @param fontStyle the font style to be used, Typeface.NORMAL or Typeface.BOLD.
     * @return the text bitmap.
     */
    protected final Bitmap createBitmapFromLabel(String label, int fontStyle) {
        final int textColor = mTextColor;
        final TextView textView = TextViewUtilities.createTextView(mContext, mTextSize, fontStyle);
        textView.setTypeface(sFont);
        textView.setText(label);
        textView.setTextColor(textColor);

        // No shadow is drawn when the shadow color is fully transparent; otherwise it uses radius
        // 2 and offset 1,1.
        if (mTextShadowColor != Color.TRANSPARENT) {
            textView.setShadowLayer(2, 1, 1, mTextShadowColor);
        }

        // The bitmap is 90% of the cell width, so a 200 px cell gives 180 px. ARGB_4444 uses half
        // the memory of ARGB_8888.
        return Utils.createBitmapFromView(textView,
                (int) (mGrid.mCellWidth * 0.9F), -1,
                Bitmap.Config.ARGB_4444);
    }
}
