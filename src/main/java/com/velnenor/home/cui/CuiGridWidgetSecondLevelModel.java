/*
 * Builds the second-level grid that lists the widgets of one CuiGridWidgetGroupItem. A Worker task
 * resolves each provider of the group either as an app widget or, for the main user, as an
 * advanced widget. It reads an optional order from the widget's metadata, sorts by that order and
 * creates grid cells. onFinish then appends the cells to mGridItems, queues bitmap loading for
 * each cell and calls setLoaded; onDestroy closes the loader.
 */
package com.velnenor.home.cui;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.widget.AdvWidgetSizeCalculator;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CuiGridWidgetSecondLevelModel extends CuiGridModel {
    public final CuiGridWidgetGroupItem mGroupItem;
    final PackageManager mPackageManager;
    final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;
    /**
     * Sorts ascending by mOrder with nulls last. For example, orders 10 and 50 give 10−50 = −40,
     * so the order-10 item comes first. Items with equal order keep their provider-list order,
     * because Collections.sort is stable.
     */
    final static Comparator<CuiGridWidgetLeafItem> sWidgetOrderComparator =
            new Comparator<CuiGridWidgetLeafItem>() {
        @Override
        public int compare(final CuiGridWidgetLeafItem lhs, final CuiGridWidgetLeafItem rhs) {
            if (lhs != null && rhs != null) {
                return lhs.mOrder - rhs.mOrder;
            } else {
                return lhs != null ? -1 : (rhs != null ? +1 : 0);
            }
        }
    };
    final WidgetSizeCalculator mWidgetSizeCalculator;
    final AdvWidgetSizeCalculator mAdvWidgetSizeCalculator;
    final UserHandle mMainUser;

    /**
     * Create the CuiGridWidgetSecondLevelModel.
     *
     * @param context The context.
     * @param groupItem The widget group this model represents.
     * @param packageHandler A main model component.
     * @param data The grid data.
     */
    public CuiGridWidgetSecondLevelModel(final Context context, final CuiGridWidgetGroupItem groupItem,
            final PackageHandler packageHandler, final GridData data) {
        // Uses the same grid as the first-level widget model.
        super(context, CuiGridHandler.getGrid(2, context), packageHandler);
        mGroupItem = groupItem;
        mPackageManager = context.getPackageManager();
        mWidgetSizeCalculator = new WidgetSizeCalculator(context, data);
        mAdvWidgetSizeCalculator = new AdvWidgetSizeCalculator(context, data);
        mMainUser = Process.myUserHandle();
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem item) {
                CuiGridResource resource = item.mResource;
                // Every cell here gets a preview, in a shorter box than on the first level: a
                // 200×300 cell asks for 188 by (int)(300×0.5)=150.
                Bitmap bitmap1 = CuiWidgetLoadHelper.getWidgetPreviewBitmap(
                        mContext, mPackageManager,
                        (int) (mGrid.mCellWidth * 0.94f), (int) (mGrid.mCellHeight * 0.5f),
                        (CuiGridWidgetBaseItem)item.mItem, mMainUser);
                Bitmap bitmap2 = createBitmapFromLabel(resource.getLabel(), 1);
                return new BitmapLoaderItem(bitmap1, bitmap2);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAsyncBitmapLoader.close();
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            private List<CuiGridItem> gridItems;

            @Override
            public void onExecute() {
                final CuiWidgetLoadHelper loadHelper =
                        new CuiWidgetLoadHelper(mContext, mContext.getPackageManager(),
                                mWidgetSizeCalculator, mAdvWidgetSizeCalculator);
                // Takes a snapshot of the group's provider list as an array before iterating.
                final UserComponentName[] componentNames = mGroupItem.mWidgetProviders
                        .toArray(new UserComponentName[mGroupItem.mWidgetProviders.size()]);

                ArrayList<CuiGridWidgetLeafItem> widgetItems =
                        new ArrayList<CuiGridWidgetLeafItem>(componentNames.length);
                // Start go through the component names array and create the corresponding
                // widget items
                for (UserComponentName userComponentName : componentNames) {
                    final ComponentName componentName = userComponentName.componentName;
                    final UserHandle user = userComponentName.user;
                    // First check if it is a regular widget
                    AppWidgetProviderInfo appWidgetProviderInfo =
                            loadHelper.loadAppWidgetProviderInfo(componentName, user);
                    CuiGridWidgetLeafItem item = null;
                    ActivityInfo activityInfo = null;
                    if (appWidgetProviderInfo != null) {
                        // For app widgets, the receiver info is what supplies the metadata for the
                        // order lookup.
                        activityInfo = loadHelper.loadAppWidgetReceiverInfo(componentName);
                        item = loadHelper.createAppWidgetLeafItem(appWidgetProviderInfo);
                    } else if (user.equals(loadHelper.mMainUser)) {
                        // Check for adv widget
                        activityInfo = loadHelper.loadAdvWidgetActivityInfo(componentName);
                        if (activityInfo != null) {
                            item = loadHelper.createAdvWidgetLeafItem(activityInfo);
                        }
                    }
                    // Providers that resolve to neither kind are dropped.
                    if (item != null) {
                        if (activityInfo != null && activityInfo.metaData != null) {
                            // Missing metadata or a missing key leaves mOrder at 50, so such
                            // widgets sort after lower orders and before higher ones.
                            item.mOrder = activityInfo.metaData.getInt(
                                    "com.sonyericsson.widget.category.order", 50);
                        }
                        widgetItems.add(item);
                    }
                }
                Collections.sort(widgetItems, sWidgetOrderComparator);

                gridItems = new ArrayList<CuiGridItem>(widgetItems.size());
                for (CuiGridWidgetLeafItem item : widgetItems) {
                    // Entries with a null label get no cell.
                    String label = item.mLabel;
                    if (label != null) {
                        final int spanX = item.mSpanX;
                        final int spanY = item.mSpanY;
                        // Unlike the first level, the resource gets a label bitmap right away; the
                        // async loader also builds its own label bitmap for the cell.
                        Bitmap bitmap1 = createBitmapFromLabel(label, 1);
                        CuiGridLabelAndIconResource resource =
                                new CuiGridLabelAndIconResource(bitmap1, label, null, null);
                        final CuiGridItem gridItem =
                                new CuiGridItem(8, resource,
                                        item, spanY, spanX);
                        gridItems.add(gridItem);
                    }
                }
            }

            @Override
            public void onFinish() {
                // Cells are published only here, after collection has finished in onExecute.
                mGridItems.addAll(gridItems);
                for (CuiGridItem item : mGridItems) {
                    mAsyncBitmapLoader.load(item, CuiGridWidgetSecondLevelModel.this);
                }
                // The model is marked loaded once the cells are in place and their bitmap requests
                // are queued.
                setLoaded();
            }
        });
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean isPortrait) {
        // The grid index follows the row position only in portrait.
        return isPortrait;
    }
}
