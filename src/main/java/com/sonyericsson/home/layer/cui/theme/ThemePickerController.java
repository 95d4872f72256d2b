package com.sonyericsson.home.layer.cui.theme;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ThemeInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.CuiController;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.PickerController;
import com.sonyericsson.home.layer.cui.ThemeAndWallpaperManager;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.theme.RuntimeThemeInfo;
import com.sonyericsson.util.PagedList;
import com.sonyericsson.util.RectPool;

import java.util.List;

/**
 * PickerController for Theme picker.
 */
public class ThemePickerController extends PickerController<ThemeInfo> {

    /**
     * Theme given at construction; initModelManager makes it current after the default, and null
     * leaves the default current.
     */
    private ThemeInfo mCurrentThemeInfo;
    private ThemeAndWallpaperManager mThemeManager;

    /**
     * Callback from the {@link ThemePickerController} for changing the theme.
     */
    public interface OnThemeChangeListener {
        /**
         * Notifies of theme change.
         *
         * @param theme the new theme
         */
        void onThemeChanged(ThemeInfo theme);
    }

    public ThemePickerController(Context context, CuiController controller,
            TransferHandler transferHandler, ThemeInfo themeInfo) {
        super(context, controller, transferHandler);
        mThemeManager = new ThemeAndWallpaperManager(context);
        mBlockAutoHide = true;
        mCurrentThemeInfo = themeInfo;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on a hidden picker are ignored; a click only stages the change on the controller
        // and does not apply it here.
        if (isVisible()) {
            ThemeInfo selectedTheme = mModelManager.getInfo(position);
            mController.stageThemeChange(selectedTheme);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false while hidden, leaving the event unconsumed; otherwise it returns true even
        // when a transfer is already running.
        if (!isVisible()) {
            return false;
        }

        // The dragged view is a detached copy built from the item layout rather than the grid cell
        // itself.
        if (!mTransferHandler.isInTransferMode()) {
            // Make a proper update view
            View rootView = LayoutInflater.from(mContext)
                    .inflate(R.layout.cui_theme_item, null);
            ImageView updateView = (ImageView) rootView.findViewById(R.id.theme_icon);
            ImageView storageView = (ImageView) view.findViewById(R.id.theme_icon);

            updateView.setImageDrawable(storageView.getDrawable());
            // The clicked cell's info goes on the copy, so whatever receives the transfer can read
            // which theme it carries.
            updateView.setTag(AdapterHelper.INFO_TAG,
                    AdapterHelper.getInfoFromView(view));
            updateView.setVisibility(View.VISIBLE);

            int left = view.getLeft();
            int top = view.getTop();
            int width = storageView.getWidth();
            int height = storageView.getHeight();
            // The copy is never attached, so it is measured and laid out by hand at the icon's
            // size. For example, a cell at left 120, top 40 with a 96 by 96 icon is laid out at
            // 120, 40, 216, 136.
            updateView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            updateView.layout(left, top, left + width, top + height);

            // The pooled rect is copied into mOriginRect before being returned to the pool, since
            // it may be handed out again.
            Rect rect = RectPool.obtainRect();
            storageView.getGlobalVisibleRect(rect);
            mOriginRect.set(rect);
            RectPool.recycleRect(rect);
            mTransferHandler.transferView(mTransferSource, updateView, parent);
        }
        return true;
    }

    /**
     * Sets a theme to current device.
     *
     * @param theme the theme to set
     */
    public void setTheme(ThemeInfo theme) {
        ThemePickerModelManager themePickerModelManager = (ThemePickerModelManager)mModelManager;
        // Nothing happens for the already current theme; otherwise the wallpaper part is applied,
        // the model marked changed, and observers notified.
        if (!themePickerModelManager.isCurrentTheme(theme)) {
            mThemeManager.setWallpaperPart(theme.getRuntimeThemeInfo());
            themePickerModelManager.setCurrentTheme(theme);
            mModelManager.notifyObservers();
        }
    }

    @Override
    protected void initGrid() {
        GridSize gridSize = new GridSize();
        gridSize.rows = mResources.getInteger(R.integer.cui_theme_grid_rows);
        gridSize.cols = mResources.getInteger(R.integer.cui_theme_grid_cols);
        int itemWidth = mResources.getDimensionPixelSize(R.dimen.cui_theme_item_width);
        int itemHeight = mResources.getDimensionPixelSize(R.dimen.cui_theme_item_height);
        mGrid = new Grid(itemWidth, itemHeight, gridSize);
    }

    @Override
    protected void initModelManager() {
        // The device's current theme becomes the default ThemeInfo, saved on the controller and in
        // the model manager.
        RuntimeThemeInfo defaultRuntimeThemeInfo = mThemeManager.loadCurrentTheme();
        ThemeInfo.Builder themeBuilder = new ThemeInfo.Builder();
        themeBuilder.setRuntimeThemeInfo(defaultRuntimeThemeInfo);
        themeBuilder.setPackageName(defaultRuntimeThemeInfo.getSkinPackage());
        themeBuilder.setColor(mThemeManager.getThemeColor(defaultRuntimeThemeInfo));

        mModelManager = new ThemePickerModelManager();
        mModelManager.setGrid(mGrid);
        mModelManager.setModel(getThemeInfos());

        ThemeInfo defaultThemeInfo = themeBuilder.build();
        mController.saveDefaultTheme(defaultThemeInfo);
        ((ThemePickerModelManager)mModelManager).setDefaultTheme(defaultThemeInfo);
        if (mCurrentThemeInfo != null) {
            ((ThemePickerModelManager)mModelManager).setCurrentTheme(mCurrentThemeInfo);
        }
    }

    /**
     * @return Infos of the available themes.
     */
    private PagedList<ThemeInfo> getThemeInfos() {
        // Page size is one screen of cells; for example, 3 rows and 2 columns give pages of 6
        // themes.
        PagedList<ThemeInfo> themeInfos =
                new PagedList<ThemeInfo>(mGrid.getNumRows() * mGrid.getNumCols());
        List<RuntimeThemeInfo> infos = mThemeManager.loadThemeInfo();
        for (RuntimeThemeInfo info : infos) {
            ThemeInfo.Builder themeBuilder = new ThemeInfo.Builder();
            themeBuilder.setRuntimeThemeInfo(info);
            themeBuilder.setPackageName(info.getSkinPackage());
            themeBuilder.setColor(mThemeManager.getThemeColor(info));
            themeInfos.addLast(themeBuilder.build());
        }
        return themeInfos;
    }

    @Override
    protected ThemePickerAdapter initAdapter() {
        return new ThemePickerAdapter(mContext, mModelManager);
    }

    @Override
    public void close() {
        // Release the theme manager
        mThemeManager = null;
        // The theme manager is dropped here, so setTheme and initModelManager must not run after
        // close.
        super.close();
    }

    /**
     * @return The color for current theme
     */
    public int getCurrentColor() {
        // This is the default theme's colour unless setTheme or the constructor's theme changed
        // the current theme.
        return ((ThemePickerModelManager)mModelManager).getCurrentColor();
    }

    @Override
    public CuiMenu.Type getType() {
        return CuiMenu.Type.THEMES;
    }

    @Override
    protected Drawable getPickerIcon() {
        return mResources.getDrawable(R.drawable.cust_bar_themes);
    }

    @Override
    protected String getPickerLabel() {
        return mResources.getString(R.string.home_cui_title_themes);
    }
}
