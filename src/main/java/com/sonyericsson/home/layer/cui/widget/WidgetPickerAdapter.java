/*
 * Supplies the picker list with one item view per widget or category, each showing a preview
 * image, a label and a span-size badge. Previews are decoded in two sizes from each widget's icon
 * resource. Half-cell previews sit in a byte-bounded LruCache, which a background thread starts
 * filling at construction. Full-cell previews come from an asynchronous loader. getView shows the
 * half-size image at once and, unless the list is flinging, swaps in the full-size one, either
 * from the loader's cache or through a listener that checks the view still shows the same
 * position. When a fling ends, the data set is refreshed so the skipped full-size loads run, and
 * close releases both caches.
 */
package com.sonyericsson.home.layer.cui.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.home.R;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.CategoryInfo;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.PickerAdapter;
import com.sonyericsson.home.layer.cui.PickerModelManager;
import com.sonyericsson.home.layer.cui.WidgetInfo;
import com.sonyericsson.util.CachedAsyncBitmapLoader;

import java.util.Locale;

/**
 * Adapter for presenting widgets in picker.
 */
public class WidgetPickerAdapter extends PickerAdapter<WidgetInfo> {
    /**
     * Limit for the half-size preview cache, counted in bytes because sizeOf reports each bitmap's
     * byte count.
     */
    private static final int LRU_CACHE_SIZE = 4194304; // 4MB

    final PackageManager mPackageManager;
    /**
     * Full-size preview dimensions, one cell of the model manager's grid.
     */
    final int mThumbnailWidth, mThumbnailHeight;
    final int mFastThumbnailWidth, mFastThumbnailHeight;
    /**
     * Half-size previews keyed by adapter position; a miss decodes synchronously inside create.
     */
    private LruCache<Integer, Bitmap> mFastThumbnails;
    /**
     * Full-size previews keyed by position, decoded off the calling thread and delivered to a
     * listener.
     */
    private CachedAsyncBitmapLoader<Integer> mBitmapLoader;
    /**
     * Span badges indexed [spanX - 1][spanY - 1]; a slot stays null where no matching drawable
     * resource exists.
     */
    private Drawable[][] mCellSizeDrawables;
    private int mMaxSpanX;
    private int mMaxSpanY;

    /**
     * Holds an item's child views on the item's VIEW_HOLDER tag, so a reused view skips the
     * findViewById lookups.
     */
    private static final class WidgetViewHolder {
        ImageView icon;
        TextView label;
        ImageView cellSize;
    }

    /**
     * Creates an instance of this class.
     * @param context used as a container for layoutInflater, resources, etc.
     * @param modelManager a reference to the model manager, that should be used to get data
     */
    public WidgetPickerAdapter(Context context, PickerModelManager<WidgetInfo> modelManager) {
        super(context, modelManager);
        mPackageManager = context.getPackageManager();
        Grid grid = mModelManager.getGrid();
        mThumbnailWidth = grid.getCellWidth();
        mThumbnailHeight = grid.getCellHeight();
        mFastThumbnailWidth = mThumbnailWidth / 2; //Should be 1/2 scale
        mFastThumbnailHeight = mThumbnailHeight / 2; //Should be 1/2 scale
        loadCellSizeDrawables();
        // Decodes the full-size preview for a position, resolving the position to its WidgetInfo
        // at load time.
        mBitmapLoader = new CachedAsyncBitmapLoader<Integer>() {
            @Override
            protected Bitmap loadBitmapExpensive(Integer position) {
                return getWidgetThumbnail(getItem(position), mThumbnailWidth,
                        mThumbnailHeight);
            }
        };
        // Runs after the package manager and thumbnail sizes are set, since the fill thread it
        // starts decodes with them straight away.
        initFastThumbnails();
    }

    private void loadCellSizeDrawables() {
        Resources resources = mContext.getResources();
        mMaxSpanX = resources.getInteger(R.integer.desktop_grid_cols);
        mMaxSpanY = resources.getInteger(R.integer.desktop_grid_rows);
        mCellSizeDrawables = new Drawable[mMaxSpanX][mMaxSpanY];
        for (int spanX = 1; spanX <= mMaxSpanX; spanX++) {
            for (int spanY = 1; spanY <= mMaxSpanY; spanY++) {
                // Resource names put the row count first: spanX 2 and spanY 1 look up "s1x2".
                // getIdentifier returns 0 when no such drawable exists, which leaves that slot
                // null.
                String name = String.format(Locale.ROOT, "s%dx%d", spanY, spanX);
                int id = resources.getIdentifier(name, "drawable", mContext.getPackageName());
                if (id != 0) {
                    mCellSizeDrawables[spanX - 1][spanY - 1] = resources.getDrawable(id);
                }
            }
        }
    }

    /**
     * Returns the badge for a widget's span. It returns null for spans outside 1..max, for example
     * a 5-column widget when the desktop grid has 4 columns, and for sizes that have no drawable.
     */
    private Drawable getCellSizeDrawable(int spanX, int spanY) {
        if (spanX > 0 && spanX <= mMaxSpanX && spanY > 0 && spanY <= mMaxSpanY) {
            return mCellSizeDrawables[spanX - 1][spanY - 1];
        } else {
            return null;
        }
    }

    /**
     * The fast thumbnails are cached into a LRU cache.
     * This will also run a thread to ensure all fast thumbnails get cached
     */
    private void initFastThumbnails() {
        mFastThumbnails = new LruCache<Integer, Bitmap>(LRU_CACHE_SIZE) {
            @Override
            protected Bitmap create(Integer position) {
                return getWidgetThumbnail(getItem(position), mFastThumbnailWidth,
                        mFastThumbnailHeight);
            }

            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                // Charging each entry its byte count turns the cache limit into a byte budget;
                // when create returns null nothing is stored, so a missing icon is never sized.
                return value.getByteCount();
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Calling get for every position makes create decode and cache each half-size
                // preview, walking from the last position to the first; once the byte budget is
                // exceeded, the least recently used entries are evicted.
                for (int i = getCount() - 1; i >= 0; i--) {
                    mFastThumbnails.get(i);
                }
            }
        }).start();
    }

    /**
     * Decodes the widget's icon resource from the widget's own package, sampled down toward the
     * requested size; returns null when that package cannot be found, leaving the item's image
     * empty.
     */
    Bitmap getWidgetThumbnail(WidgetInfo info, int widthToShow, int heightToShow) {
        Bitmap bitmap = null;
        try {
            bitmap = decodeSampledBitmapFromResource(
                    mPackageManager.getResourcesForApplication(info.getIconPackageName()),
                    info.getIconResourceId(), widthToShow, heightToShow);
        } catch (PackageManager.NameNotFoundException e) {
            //return null thumbnail
        }
        return bitmap;
    }

    @Override
    public int getItemViewType(int position) {
        return CuiMenu.ItemViewType.WIDGETS_AND_WIDGET_GROUP;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the item's hashCode, which need not be unique, so hasStableIds reports false.
        return getItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View widgetItem = convertView;
        if (widgetItem == null) {
            widgetItem = mLayoutInflater.inflate(R.layout.cui_widget_item, null);
        }

        // The holder is built once per inflated view and read back from the tag whenever the view
        // is reused.
        WidgetViewHolder holder = (WidgetViewHolder)widgetItem.getTag(AdapterHelper.VIEW_HOLDER);
        if (holder == null) {
            holder = new WidgetViewHolder();
            holder.icon = (ImageView)widgetItem.findViewById(R.id.icon_widget);
            holder.label = (TextView)widgetItem.findViewById(R.id.label_widget);
            holder.cellSize = (ImageView)widgetItem.findViewById(R.id.cellsize_widget);
            widgetItem.setTag(AdapterHelper.VIEW_HOLDER, holder);
        }

        WidgetInfo info = getItem(position);

        // Category rows show no span badge.
        if (info instanceof CategoryInfo) {
            holder.cellSize.setImageDrawable(null);
        } else {
            holder.cellSize.setImageDrawable(getCellSizeDrawable(info.getSpanX(), info.getSpanY()));
        }

        // The half-size preview goes in first; a cache miss decodes it here, on the calling
        // thread.
        holder.icon.setImageBitmap(mFastThumbnails.get(position));
        holder.label.setText(info.getLabel());

        //Handle lazy loading from here and update the image in the holder using the listener
        if (!mIsAdapterViewFling) {
            // Tags the view with its position, so that a load finishing after the view has been
            // reused for another position is ignored by the listener.
            widgetItem.setTag(AdapterHelper.ITEM_KEY, position);
            Bitmap hQBitmap = mBitmapLoader.get(position);
            if (hQBitmap != null) {
                holder.icon.setImageBitmap(hQBitmap);
            } else {
                // No full-size image is cached yet, so the listener swaps it in when the load
                // completes. While flinging, this whole step is skipped and the half-size image
                // stays until the fling ends.
                mBitmapLoader.load(position, createBitmapListener(widgetItem));
            }
        }

        AdapterHelper.setInfoTag(widgetItem, info);
        Resources resources = mContext.getResources();
        // Landscape rows get a fixed item height; in other orientations the inflated layout's own
        // height stands.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int itemHeight = resources.getDimensionPixelSize(R.dimen.cui_widget_item_height);
            widgetItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    itemHeight));
        }

        return widgetItem;
    }

    /**
     * Builds the load listener for one item view; it updates the icon only while the view's
     * ITEM_KEY still equals the loaded position.
     */
    private CachedAsyncBitmapLoader.OnBitmapLoadListener<Integer> createBitmapListener(final View view) {
        return new CachedAsyncBitmapLoader.OnBitmapLoadListener<Integer>() {
            @Override
            public void onBitmapLoaded(Integer key, Bitmap bitmap, boolean animate) {
                if (key.equals(view.getTag(AdapterHelper.ITEM_KEY))) {
                    WidgetViewHolder viewHolder =
                            (WidgetViewHolder)view.getTag(AdapterHelper.VIEW_HOLDER);
                    viewHolder.icon.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onBitmapLoading() {
                // Not needed
            }
        };
    }

    /**
     * Returns the ceiling ratio of the shorter side. For a 400x200 image with a 100x80 request,
     * height 200 exceeds 80 and width exceeds height, so inSampleSize = ceil(200 / 80.0) = 3. An
     * image within both limits keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Sample by the ratio of the smaller dimension
            if (width > height) {
                inSampleSize = (int) Math.ceil(height / (float) reqHeight);
            } else {
                inSampleSize = (int) Math.ceil(width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    private Bitmap decodeSampledBitmapFromResource(Resources resources, int resId,
            int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, which size inSampleSize; the second
        // pass below decodes the pixels at that reduced scale.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    @Override
    public void notifyAdapterViewFlingState(boolean isFling) {
        super.notifyAdapterViewFlingState(isFling);
        // Once a fling stops, rebinding the visible items lets getView start the full-size loads
        // it skipped while flinging.
        if (!isFling) {
            //Ensure that all views from cui_widget_item are loaded
            notifyDataSetChanged();
        }
    }

    @Override
    public int getPreferredLayerType(int position) {
        return 0;
    }

    @Override
    public void close() {
        // Drops the cached half-size bitmaps and shuts down the full-size loader.
        mFastThumbnails.evictAll();
        mBitmapLoader.close();
    }

    @Override
    public View findTextView(View itemView) {
        WidgetViewHolder holder =
                (WidgetViewHolder)itemView.getTag(AdapterHelper.VIEW_HOLDER);
        // Item views not built by getView carry no holder, so null is returned for them.
        if (holder != null) {
            return holder.label;
        }
        return null;
    }
}
