/*
 * Drives the wallpaper picker: builds the list model from the activities that handle
 * ACTION_SET_WALLPAPER plus the static wallpapers, and reacts to clicks and long clicks on that
 * list. The model lists the Album picker first, then the live wallpaper picker, then the remaining
 * pickers, then the static wallpapers, and leaves out the package's own picker. Tapping a picker
 * entry launches its activity; tapping a static wallpaper writes its image to the system wallpaper
 * in a background SetWallpaperTask. A long click drags a copy of the thumbnail through the
 * transfer handler and records its path for setWallpaper. mLatestWallpaper and mSetWallpaperTask
 * are shared by both paths to skip repeats while a task runs.
 */
package com.sonyericsson.home.layer.cui.wallpaper;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.CuiController;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.PickerAdapter;
import com.sonyericsson.home.layer.cui.PickerController;
import com.sonyericsson.home.layer.cui.PickerModelManager;
import com.sonyericsson.home.layer.cui.StaticWallpaperInfo;
import com.sonyericsson.home.layer.cui.ThemeAndWallpaperManager;
import com.sonyericsson.home.layer.cui.WallpaperInfo;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.util.PagedList;
import com.sonyericsson.util.RectPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Controller for the wallpaper picker. Takes care of the selection of a wallpaper.
 * </p>
 */
public class WallpaperPickerController extends PickerController<WallpaperInfo> {

    /**
     * Minimum gap in milliseconds, measured with uptimeMillis, between accepted taps on static
     * wallpapers.
     */
    private static final int CLICK_WAIT_TIME = 500;
    private static final String XPERIA_WALLPAPER_PICKER_PACKAGE = "com.sonyericsson.wallpaperpicker";
    private static final String ALBUM_PICKER_PACKAGE = "com.sonyericsson.album";
    private static final String LIVEPICKER_PACKAGE = "com.android.wallpaper.livepicker";

    private ThemeAndWallpaperManager mWallpaperLoader;

    /**
     * Image path recorded by the last long click on a static wallpaper; setWallpaper reads it, so
     * a long click must have set it first.
     */
    private String mPickedUpWallpaper;
    /**
     * Path last handed to a SetWallpaperTask; requesting the same path again is skipped.
     */
    private String mLatestWallpaper;
    private long mLastClickTime;
    private SetWallpaperTask mSetWallpaperTask;

    /**
     * Creates a new instance.
     * @param context A Context instance that will be used to look for resources.
     * @param cuiController The controller that owns this controller.
     * @param transferHandler A TransferHandler instance.
     */
    public WallpaperPickerController(
            Context context,
            CuiController cuiController,
            TransferHandler transferHandler) {
        super(context, cuiController, transferHandler);
        mBlockAutoHide = true;
        mWallpaperLoader = new ThemeAndWallpaperManager(context);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while the picker is hidden.
        if (isVisible()) {
            WallpaperInfo item = mModelManager.getInfo(position);
            if (item.isWallpaperPicker()) {
                WallpaperCategoryItem retItem = (WallpaperCategoryItem) item;
                String packageName = retItem.getPackageName();
                // Picker entries with no package name are not launched.
                if (null != packageName) {
                    openThirdPartyWallpaperPicker(retItem);
                }
            } else {
                StaticWallpaperInfo wallpaperItem = (StaticWallpaperInfo) item;
                String imagePath = wallpaperItem.getImagePath();

                final long now = SystemClock.uptimeMillis();
                // A tap starts a task only if 500 ms have passed since the previous tap, the path
                // differs from the last one set, and no task is still running. Example: taps at
                // 1000, 1300 and 1700 ms start at most one task, because the later two see gaps of
                // 300 and 400 ms.
                if (now - mLastClickTime >= CLICK_WAIT_TIME
                        && !imagePath.equals(mLatestWallpaper)
                        && (mSetWallpaperTask == null
                        || mSetWallpaperTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    mLatestWallpaper = imagePath;
                    // The application context is passed so the background task does not keep the
                    // picker's context alive.
                    mSetWallpaperTask = (SetWallpaperTask) new SetWallpaperTask(
                            mContext.getApplicationContext())
                            .execute(imagePath);
                }
                // Updated on every static wallpaper tap, accepted or not, so a steady stream of
                // quick taps keeps being dropped.
                mLastClickTime = SystemClock.uptimeMillis();
            }
        }
    }

    private void openThirdPartyWallpaperPicker(WallpaperCategoryItem item) {
        Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
        try {
            pickWallpaper.setClassName(item.getPackageName(), item.getClassname());
            // NEW_TASK allows the start even if mContext is not an Activity; CLEAR_TOP reuses an
            // existing instance of the picker and clears activities above it.
            pickWallpaper.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(pickWallpaper);
        } catch (ActivityNotFoundException e) {
            Log.e("Home_PickerController", "ActivityNotFoundException " + e.getMessage());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        WallpaperInfo item = mModelManager.getInfo(position);

        // only static wallpaper items can be dragged
        if (item.isWallpaperPicker()) {
            // Returning false leaves the long press unconsumed, so picker entries cannot be
            // dragged.
            return false;
        } else {
            // try to get the info from the wallpaper item
            Info info = AdapterHelper.getInfoFromView(view);

            // The info comes from the tag the adapter set; if it is not a static wallpaper, the
            // previously recorded path is kept.
            if (info instanceof StaticWallpaperInfo) {
                mPickedUpWallpaper = ((StaticWallpaperInfo) info).getImagePath();
            }

            // inflate a dummy wallpaper item
            final LayoutInflater factory = LayoutInflater.from(mContext);
            // A fresh view from the same layout serves as the drag image, so the list cell itself
            // stays in place.
            final View correctFixture =
                    factory.inflate(R.layout.cui_wallpaper_item, null);
            ImageView dragView =
                    (ImageView) correctFixture.findViewById(R.id.wallpaper_icon);
            ImageView itemView =
                    (ImageView) view.findViewById(R.id.wallpaper_icon);

            // set drawable and tag
            dragView.setImageDrawable(itemView.getDrawable());
            dragView.setTag(AdapterHelper.INFO_TAG, info);
            dragView.setVisibility(View.VISIBLE);

            // measure and layout
            int screenX = view.getLeft();
            int screenY = view.getTop();
            // The drag view is measured to exactly the thumbnail's size and laid out at the cell's
            // position within the parent.
            final int baseDragWidth = itemView.getWidth();
            final int baseDragHeight = itemView.getHeight();

            int widthSpec = View.MeasureSpec.makeMeasureSpec(baseDragWidth,
                    View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(baseDragHeight,
                    View.MeasureSpec.EXACTLY);

            dragView.measure(widthSpec, heightSpec);
            dragView.layout(screenX, screenY, screenX
                    + baseDragWidth, screenY
                    + baseDragHeight);

            // get global rect of the source item
            Rect globalRect = RectPool.obtainRect();
            itemView.getGlobalVisibleRect(globalRect);
            mOriginRect.set(globalRect);
            RectPool.recycleRect(globalRect);

            mTransferHandler.transferView(mTransferSource, dragView, parent);
            return true;
        }
    }

    @Override
    public void initGrid() {
        GridSize gridSize = new GridSize();
        // Rows and columns come from resources; their product later sets the page size of the
        // model list.
        gridSize.rows = mResources.getInteger(R.integer.cui_wallpapers_picker_rows);
        gridSize.cols = mResources.getInteger(R.integer.cui_wallpapers_picker_cols);
        int itemWidth = mResources.getDimensionPixelSize(R.dimen.cui_wallpaper_item_width);
        int itemHeight = mResources.getDimensionPixelSize(R.dimen.cui_wallpaper_item_height);
        mGrid = new Grid(itemWidth, itemHeight, gridSize);
    }

    @Override
    public void initModelManager() {
        mModelManager =  new PickerModelManager<WallpaperInfo>();
        // Page size is rows times columns of mGrid, so initGrid must run before this method.
        PagedList<WallpaperInfo> items = new PagedList<WallpaperInfo>(
                mGrid.getNumRows() * mGrid.getNumCols());
        Map<String, WallpaperCategoryItem> wallpaperCategroryMap =
                new HashMap<String, WallpaperCategoryItem>();

        WallpaperCategoryItem wallpaperCategoryItem;
        PackageManager packageManager = mContext.getPackageManager();
        Intent filter = new Intent(Intent.ACTION_SET_WALLPAPER);
        // Every activity that handles the set-wallpaper action becomes a candidate picker entry.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(filter, 0);

        String packageName;
        // gather information about all available wallpaper pickers
        for (ResolveInfo resolveInfo : resolveInfoList) {
            packageName = resolveInfo.activityInfo.packageName;

            // filter out the wallpaper picker we provide
            if (!XPERIA_WALLPAPER_PICKER_PACKAGE.equalsIgnoreCase(packageName)) {
                Drawable icon =
                        resolveInfo.activityInfo.applicationInfo
                                .loadIcon(packageManager);
                String label =
                        resolveInfo.loadLabel(packageManager).toString();
                String className = resolveInfo.activityInfo.name;
                wallpaperCategoryItem =
                        new WallpaperCategoryItem(label, icon, packageName, className);

                // Album entries go into the list during the loop, ahead of everything collected in
                // the map.
                if (ALBUM_PICKER_PACKAGE.endsWith(packageName)) {
                    // add Album directly to wallpaper picker list
                    items.addLast(wallpaperCategoryItem);
                } else {
                    // add other alternatives to wallpaperCategroryMap
                    wallpaperCategroryMap.put(packageName, wallpaperCategoryItem);
                }
            }
        }

        // The live wallpaper picker is taken out of the map so it follows the Album entry and is
        // not added a second time below.
        wallpaperCategoryItem = wallpaperCategroryMap.get(LIVEPICKER_PACKAGE);
        if (wallpaperCategoryItem != null) {
            // add Live Wallpapers to wallpaper picker list
            items.addLast(wallpaperCategoryItem);
            wallpaperCategroryMap.remove(LIVEPICKER_PACKAGE);
        }

        // Remaining pickers are added in HashMap iteration order, which is not fixed.
        if (wallpaperCategroryMap.size() > 0) {
            // add rest of the wallpaper providers to the wallpaper picker list
            Iterator<Map.Entry<String, WallpaperCategoryItem>> iter =
                    wallpaperCategroryMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, WallpaperCategoryItem> entry = iter.next();
                items.addLast(entry.getValue());
            }
        }

        // load and add static wallpapers to wallpaper picker list
        List<StaticWallpaperInfo> wallpapers = mWallpaperLoader.loadStaticWallpapers();
        for (StaticWallpaperInfo staticWallpaperItem : wallpapers) {
            items.addLast(staticWallpaperItem);
        }
        mModelManager.setModel(items);
        // The adapter constructor reads the grid from the model manager, so this must be set
        // before initAdapter runs.
        mModelManager.setGrid(mGrid);
    }

    @Override
    protected PickerAdapter<WallpaperInfo> initAdapter() {
        return new WallpaperPickerAdapter(mContext, mModelManager);
    }

    @Override
    public void close() {
        // Drops references only; a task already running is not cancelled and completes on its own.
        mWallpaperLoader = null;
        mSetWallpaperTask = null;
        super.close();
    }

    @Override
    public CuiMenu.Type getType() {
        return CuiMenu.Type.WALLPAPERS;
    }

    /**
     * Sets the referred wallpaper.
     *
     * @param wallpaperItem selected item
     */
    public void setWallpaper(StaticWallpaperInfo wallpaperItem) {
        // The skip test compares the path recorded by the last long click, while the task writes
        // the given item's path; these match when the dropped item is the one that was
        // long-pressed.
        final String imagePath = wallpaperItem.getImagePath();
        // skip if the picked up wallpaper is already set or a task is still running
        if (!mPickedUpWallpaper.equals(mLatestWallpaper) &&
                (mSetWallpaperTask == null
                || mSetWallpaperTask.getStatus() == AsyncTask.Status.FINISHED)) {
            mLatestWallpaper = mPickedUpWallpaper;
            mSetWallpaperTask = (SetWallpaperTask)
                    new SetWallpaperTask(mContext.getApplicationContext())
                            .execute(imagePath);
        }
    }

    /**
     * Static so the task keeps no reference to the controller.
     */
    private static class SetWallpaperTask extends AsyncTask<String, Void, Void> {

        Context mContext;

        public SetWallpaperTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only the first path is used; any further parameters are ignored.
            String imagePath = params[0];
            WallpaperManager wallpaperManager =
                    (WallpaperManager) mContext.getSystemService(Context.WALLPAPER_SERVICE);
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(imagePath);
                // Runs on the background thread; a file that cannot be opened or written is only
                // logged.
                wallpaperManager.setStream(inputStream);
            } catch (IOException e1) {
                Log.e("Home_PickerController", "IOException " + e1.getMessage());
            } finally {
                // The stream is closed whether or not setStream succeeded, and a close failure is
                // only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e("Home_PickerController", "IOException " + e.getMessage());
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected Drawable getPickerIcon() {
        return mResources.getDrawable(R.drawable.cust_bar_wallpapers);
    }

    @Override
    protected String getPickerLabel() {
        return mResources.getString(R.string.home_cui_title_wallpapers);
    }
}
