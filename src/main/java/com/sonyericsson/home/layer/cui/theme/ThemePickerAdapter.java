/*
 * Builds the grid cells of the theme picker, where each cell shows a theme's title, a
 * colour-tinted selection marker and a preview image. getView reuses or inflates a cell, caches
 * its child views in a ViewHolder tag, and stores the theme and its position as tags. It then asks
 * a bitmap loader, keyed by position, for the preview. The listener created per bind hides the
 * cell's image and marker while loading. When the bitmap arrives, it shows them only if the cell
 * still holds the same position. close releases the loader.
 */
package com.sonyericsson.home.layer.cui.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ThemeInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.PickerAdapter;
import com.sonyericsson.home.layer.cui.PickerModelManager;
import com.sonyericsson.theme.RuntimeThemeInfo;
import com.sonyericsson.util.CachedAsyncBitmapLoader;

/**
 * Theme picker adapter
 */
public class ThemePickerAdapter extends PickerAdapter<ThemeInfo> {

    /**
     * Cell size of the model manager's grid, read once at construction; previews are scaled to
     * exactly this size.
     */
    private final int mItemWidth;
    private final int mItemHeight;
    private final PackageManager mPackageManager;

    /**
     * Keyed by adapter position, so a key is turned back into a theme through getItem when the
     * preview is built.
     */
    private final CachedAsyncBitmapLoader<Integer> mBitmapLoader;

    /**
     * Creates the adapter and the loader for the theme previews.
     */
    public ThemePickerAdapter(Context context, PickerModelManager<ThemeInfo> modelManager) {
        super(context, modelManager);
        // The model manager must already have its grid set, since the cell size is read from it
        // here and kept in final fields.
        Grid grid = mModelManager.getGrid();
        mItemWidth = grid.getCellWidth();
        mItemHeight = grid.getCellHeight();

        mPackageManager = mContext.getPackageManager();

        mBitmapLoader = new CachedAsyncBitmapLoader<Integer>() {

            @Override
            protected Bitmap loadBitmapExpensive(Integer key) {
                // A fresh RuntimeThemeInfo is made from the theme's package name just to load its
                // preview; a theme without a preview yields a null bitmap.
                RuntimeThemeInfo runtimeThemeInfo = new RuntimeThemeInfo(mContext, getItem(key)
                        .getPackageName());
                Drawable thumbnail = runtimeThemeInfo.loadPreview(mPackageManager);

                return thumbnail != null ? CachedAsyncBitmapLoader.drawableToBitmap(thumbnail,
                        mItemWidth, mItemHeight) : null;
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each ThemeInfo's unique id, although hasStableIds reports false.
        return getItem(position).getUniqueId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated without a parent; only in landscape are layout params set, full width and a
            // fixed height from resources.
            view = mLayoutInflater.inflate(R.layout.cui_theme_item, null);
            Resources res = mContext.getResources();
            int height = res.getDimensionPixelSize(R.dimen.cui_theme_item_height);
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, height);
                view.setLayoutParams(params);
            }
        }

        // A recycled view keeps its holder, so the findViewById lookups run only once per inflated
        // view.
        ViewHolder viewHolder = (ViewHolder)view.getTag(AdapterHelper.VIEW_HOLDER);
        if (viewHolder == null) {
            ImageView thumbView = (ImageView)view.findViewById(R.id.theme_icon);
            TextView labelView = (TextView)view.findViewById(R.id.theme_label);
            ImageView selectedView = (ImageView)view.findViewById(R.id.theme_selected);
            viewHolder = new ViewHolder(thumbView, labelView, selectedView);
            view.setTag(AdapterHelper.VIEW_HOLDER, viewHolder);
        }

        ThemeInfo info = getItem(position);
        viewHolder.label.setText(info.getRuntimeThemeInfo().loadTitle(
                mPackageManager));
        // The marker is tinted on every bind, but its visibility is decided only in
        // onBitmapLoaded.
        viewHolder.selected.setColorFilter(info.getColor());

        // Both tags are read back by the load listener: ITEM_KEY lets it drop a late result, for
        // example a view bound to position 3 and then rebound to 7 ignores the bitmap for key 3.
        view.setTag(AdapterHelper.INFO_TAG, info);
        view.setTag(AdapterHelper.ITEM_KEY, position);
        // A new listener is made per bind and holds this view, so results are always applied to
        // the view that asked.
        mBitmapLoader.load(position, createBitmapListener(view));
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // All cells share one view type, so any convertView is reusable.
        return CuiMenu.ItemViewType.THEMES;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void close() {
        mBitmapLoader.close();
    }

    private CachedAsyncBitmapLoader.OnBitmapLoadListener<Integer> createBitmapListener(
            final View view) {
        return new CachedAsyncBitmapLoader.OnBitmapLoadListener<Integer>() {

            @Override
            public void onBitmapLoading() {
                // Clearing the old bitmap and hiding both images keeps a recycled cell from
                // showing the previous theme's preview or marker while loading.
                ViewHolder viewHolder = (ViewHolder)view.getTag(AdapterHelper.VIEW_HOLDER);
                viewHolder.icon.setImageBitmap(null);
                viewHolder.icon.setVisibility(View.INVISIBLE);
                viewHolder.selected.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onBitmapLoaded(Integer key, Bitmap value, boolean animate) {
                // Integer.equals compares against the boxed position tag; a mismatch means the
                // view was rebound and the result is ignored.
                if (key.equals(view.getTag(AdapterHelper.ITEM_KEY))) {
                    ThemePickerModelManager modelManager = (ThemePickerModelManager)mModelManager;
                    ThemeInfo info = (ThemeInfo)view.getTag(AdapterHelper.INFO_TAG);
                    ViewHolder viewHolder = (ViewHolder)view.getTag(AdapterHelper.VIEW_HOLDER);

                    // Always set the selected view visibility in case it has been cleared
                    if (modelManager.isCurrentTheme(info)) {
                        viewHolder.selected.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.selected.setVisibility(View.INVISIBLE);
                    }

                    ImageView imageView = viewHolder.icon;
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(value);
                    // Any fade still running from an earlier bind is stopped before the optional
                    // new fade-in starts.
                    imageView.clearAnimation();
                    if (animate) {
                        imageView.startAnimation(
                                AnimationUtils.loadAnimation(mContext, R.anim.cui_picker_item_fadein));
                    }
                }
            }
        };
    }

    @Override
    public int getPreferredLayerType(int position) {
        return View.LAYER_TYPE_NONE;
    }

    private static final class ViewHolder {
        final ImageView icon;
        final TextView label;
        final ImageView selected;

        ViewHolder(ImageView icon, TextView label, ImageView selected) {
            this.icon = icon;
            this.label = label;
            this.selected = selected;
        }
    }
}
