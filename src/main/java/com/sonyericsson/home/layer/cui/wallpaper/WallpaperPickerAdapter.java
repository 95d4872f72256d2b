/*
 * Binds wallpaper picker entries to list cells in two forms: category entries show a text title,
 * and static wallpapers show a thumbnail decoded off the UI thread by a cached async bitmap loader
 * sized to one grid cell. getView reuses a recycled view and its holder, tags the view with the
 * thumbnail key and asks the loader to fill the image. The listener built for each view checks
 * that key before showing a result, so a recycled cell never shows a bitmap meant for an earlier
 * item. getItemViewType keeps the two layouts apart so recycled views match the item, and close
 * hands shutdown on to the loader.
 */
package com.sonyericsson.home.layer.cui.wallpaper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.home.R;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.PickerAdapter;
import com.sonyericsson.home.layer.cui.PickerModelManager;
import com.sonyericsson.home.layer.cui.StaticWallpaperInfo;
import com.sonyericsson.home.layer.cui.WallpaperInfo;
import com.sonyericsson.util.CachedAsyncBitmapLoader;

/**
 * Adapter used by the wallpaper picker.
 */
public class WallpaperPickerAdapter extends PickerAdapter<WallpaperInfo> {
    /**
     * Cell size read from the model manager's grid, so the grid must already be set on it when
     * this adapter is built; thumbnails are decoded sampled down to this size.
     */
    private final int mItemWidth;
    private final int mItemHeight;

    private final CachedAsyncBitmapLoader<String> mBitmapLoader;

    /**
     * Creates a new adapter.
     * @param context Context to look for resources.
     * @param modelManager A PickerModelManager instance.
     */
    public WallpaperPickerAdapter(Context context, PickerModelManager<WallpaperInfo> modelManager) {
        super(context, modelManager);
        Grid grid = mModelManager.getGrid();
        mItemWidth = grid.getCellWidth();
        mItemHeight = grid.getCellHeight();

        // The loader calls this on a cache miss; the key is the thumbnail file path, which also
        // serves as the cache key.
        mBitmapLoader = new CachedAsyncBitmapLoader<String>() {
            @Override
            protected Bitmap loadBitmapExpensive(String key) {
                return CachedAsyncBitmapLoader.decodeSampledBitmapFromFile(
                        key, mItemWidth, mItemHeight);
            }
        };

    }

    @Override
    public long getItemId(int position) {
        // Ids are bare positions and change when the list changes, which is why hasStableIds
        // returns false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final WallpaperInfo info = getItem(position);

        // getItemViewType makes the same split, so a convertView here always comes from the
        // matching layout and the casts below hold.
        if (info.isWallpaperPicker()) {
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.cui_wallpaper_category_item, null);
            }
            // Category cells keep their holder in the plain tag, while wallpaper cells use the
            // keyed VIEW_HOLDER slot because they also carry item key and info tags.
            PickerViewHolder viewHolder = (PickerViewHolder) view.getTag();

            if (viewHolder == null) {
                TextView title = (TextView) view.findViewById(R.id.wallpaper_title);
                viewHolder = new PickerViewHolder(title);
                view.setTag(viewHolder);
            }

            WallpaperCategoryItem item = (WallpaperCategoryItem) info;
            viewHolder.title.setText(item.getName());
        } else {
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.cui_wallpaper_item, null);
            }
            StaticWallpaperViewHolder viewHolder =
                    (StaticWallpaperViewHolder) view.getTag(AdapterHelper.VIEW_HOLDER);

            if (viewHolder == null) {
                ImageView icon = (ImageView) view.findViewById(R.id.wallpaper_icon);
                viewHolder = new StaticWallpaperViewHolder(icon);
                view.setTag(AdapterHelper.VIEW_HOLDER, viewHolder);
            }

            StaticWallpaperInfo item = (StaticWallpaperInfo) info;
            String key = item.getThumbPath();

            // The key must be tagged before the load starts: when this view is later rebound to
            // another wallpaper, a late callback for the old key fails the check in onBitmapLoaded
            // and is dropped.
            view.setTag(AdapterHelper.ITEM_KEY, key);
            mBitmapLoader.load(key, createBitmapListener(view));

            AdapterHelper.setInfoTag(view, item);
        }

        // In landscape the cell height is forced to the item-height dimension at full width; in
        // portrait the layout's own parameters are left in place.
        Resources res = mContext.getResources();
        if (res.getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            int height = res.getDimensionPixelSize(R.dimen.cui_wallpaper_item_height);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, height));
        }


        return view;
    }

    @Override
    public int getItemViewType(int position) {
        WallpaperInfo item = getItem(position);
        return item.isWallpaperPicker() ? CuiMenu.ItemViewType.WALLPAPER_CATEGORIES
                : CuiMenu.ItemViewType.WALLPAPERS;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType can return.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void close() {
        mBitmapLoader.close();
    }

    private CachedAsyncBitmapLoader.OnBitmapLoadListener<String> createBitmapListener(final View view) {
        return new CachedAsyncBitmapLoader.OnBitmapLoadListener<String>() {

            @Override
            public void onBitmapLoading() {
                // Runs without a key check: the old thumbnail is cleared and hidden at once, so a
                // recycled cell shows nothing until its own bitmap arrives.
                StaticWallpaperViewHolder viewHolder =
                        (StaticWallpaperViewHolder) view.getTag(AdapterHelper.VIEW_HOLDER);
                viewHolder.icon.setImageBitmap(null);
                viewHolder.icon.setVisibility(View.GONE);
            }

            @Override
            public void onBitmapLoaded(String key, Bitmap bitmap, boolean animate) {
                // Ignores results for a key this view no longer shows.
                if (key.equals(view.getTag(AdapterHelper.ITEM_KEY))) {
                    StaticWallpaperViewHolder viewHolder =
                            (StaticWallpaperViewHolder) view.getTag(AdapterHelper.VIEW_HOLDER);
                    ImageView icon = viewHolder.icon;
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageBitmap(bitmap);
                    // Stops a fade still running from an earlier bind before a new one may start;
                    // the loader decides through animate whether to fade in.
                    icon.clearAnimation();
                    if (animate) {
                        Animation animation = AnimationUtils.loadAnimation(mContext,
                                R.anim.cui_picker_item_fadein);
                        icon.startAnimation(animation);
                    }
                }
            }
        };
    }

    @Override
    public int getPreferredLayerType(int position) {
        return View.LAYER_TYPE_NONE;
    }

    private static final class PickerViewHolder {
        final TextView title;

        PickerViewHolder(TextView title) {
            this.title = title;
        }
    }

    private static final class StaticWallpaperViewHolder {
        final ImageView icon;

        StaticWallpaperViewHolder(ImageView icon) {
            this.icon = icon;
        }
    }
}
