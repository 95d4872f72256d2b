/*
 * Builds the top level of the widget picker grid. A Worker task collects widget entries from the
 * PackageHandler's advanced-widget set and from installed app widget providers, sorts them by
 * label and turns them into CuiGridItem cells. With no UserPackage filter, widgets can be folded
 * into group items through a category map, and an extra fixed item may lead the list; with a
 * filter, only that package's widgets are listed, without grouping. onExecute fills task-private
 * lists, then onFinish appends them to mGridItems, queues bitmap loading for each cell and calls
 * setLoaded.
 */
package com.velnenor.home.cui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.widget.AdvWidgetSizeCalculator;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CuiGridWidgetFirstLevelModel extends CuiGridModel {
    final PackageManager mPackageManager;
    final UserManager mUserManager;
    final WidgetSizeCalculator mWidgetSizeCalculator;
    final AdvWidgetSizeCalculator mAdvWidgetSizeCalculator;
    final UserHandle mMainUser;
    /**
     * Null means unfiltered: the grid then groups widgets through the category map and may show
     * the extra item added in onFinish. Non-null restricts the list to one package and user.
     */
    public final UserPackage mPackageAndUserFilter;
    /**
     * Read once at construction; onFinish adds the extra menu item only when this is true and
     * there is no filter.
     */
    final boolean mEnableThemes;
    final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /**
     * Orders widget entries by label through mLabelComparator. That field is read only when
     * compare runs, after construction, so its later declaration does not matter.
     */
    final Comparator<CuiGridWidgetBaseItem> mWidgetComparator =
            new Comparator<CuiGridWidgetBaseItem>() {
                @Override
                public int compare(final CuiGridWidgetBaseItem lhs,
                                   final CuiGridWidgetBaseItem rhs) {
                    if (lhs == null || rhs == null) {
                        // Non-null sorts before null: only lhs present gives -1, only rhs present
                        // gives +1, and both null gives 0.
                        return lhs != null ? -1 : (rhs != null ? +1 : 0);
                    } else {
                        return mLabelComparator.compare(lhs.getLabel(), rhs.getLabel());
                    }
                }
            };

    final Comparator<String> mLabelComparator =
            new Comparator<String>() {
                // The Collator uses the default locale at creation, so labels sort by that
                // locale's rules rather than by raw char codes.
                private final Collator mCollator = Collator.getInstance();

                @Override
                public int compare(final String lhs, final String rhs) {
                    // Same null rule as the widget comparator: a null label sorts after every
                    // non-null label.
                    if (lhs == null || rhs == null) {
                        return lhs != null ? -1 : (rhs != null ? +1 : 0);
                    } else {
                        return mCollator.compare(lhs, rhs);
                    }
                }
            };

    /**
     * Create the CuiGridWidgetFirstLevelModel.
     *
     * @param context The context.
     * @param packageHandler A main model component.
     * @param gridData The grid data.
     * @param packageAndUserFilter The packages and users to filter.
     */
    public CuiGridWidgetFirstLevelModel(final Context context,
            final PackageHandler packageHandler, final GridData gridData,
            final UserPackage packageAndUserFilter) {
        super(context, CuiGridHandler.getGrid(2, context), packageHandler);
        mPackageManager = context.getPackageManager();
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        mWidgetSizeCalculator = new WidgetSizeCalculator(context, gridData);
        mAdvWidgetSizeCalculator = new AdvWidgetSizeCalculator(context, gridData);
        // The calling process's user, passed to preview loading as the main user.
        mMainUser = Process.myUserHandle();
        mPackageAndUserFilter = packageAndUserFilter;
        mEnableThemes = ThemeUtils.isThemesEnabled(context);
        // Each cell is given two bitmaps, a picture bitmap and a label bitmap, computed per item
        // by the loader.
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem item) {
                CuiGridResource resource = item.mResource;
                // Widget items get a preview scaled to the cell: a 200×300 cell asks for
                // (int)(200×0.94)=188 by (int)(300×0.6)=180. Other items reuse the resource's own
                // first bitmap.
                Bitmap bitmap1 = item.mItem instanceof WidgetItem
                        ? CuiWidgetLoadHelper.getWidgetPreviewBitmap(mContext, mPackageManager,
                        (int) (mGrid.mCellWidth * 0.94f), (int) (mGrid.mCellHeight * 0.6f),
                        (CuiGridWidgetBaseItem)item.mItem, mMainUser)
                        : resource.getBitmap1();
                Bitmap bitmap2 = createBitmapFromLabel(item.mResource.getLabel(), 1);
                return new BitmapLoaderItem(bitmap1, bitmap2);
            }
        };
    }

    /**
     * Create the CuiGridWidgetFirstLevelModel.
     *
     * @param context The context.
     * @param packageHandler A main model component.
     * @param gridData The grid data.
     */
    public CuiGridWidgetFirstLevelModel(final Context context,
            final PackageHandler packageHandler, final GridData gridData) {
        // Delegates with a null filter, giving the unfiltered, grouped view.
        this(context, packageHandler, gridData, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the loader created in the constructor, after the base teardown has run.
        mAsyncBitmapLoader.close();
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            // Created lazily on the unfiltered path only; while it stays null, no group items are
            // appended in onExecute.
            private Map<String, CuiGridWidgetGroupItem> widgetGroupMap;
            // Built in onExecute and moved into mGridItems only in onFinish, so mGridItems is not
            // touched during collection.
            private List<CuiGridItem> gridItems;
            @Override
            public void onExecute() {
                final CuiWidgetLoadHelper loadHelper = new CuiWidgetLoadHelper(mContext,
                        mPackageManager, mWidgetSizeCalculator, mAdvWidgetSizeCalculator);
                ArrayList<CuiGridWidgetBaseItem> widgetItems =
                        new ArrayList<CuiGridWidgetBaseItem>();
                // Advanced widgets are collected before app widgets. Because the later sort is
                // stable, this insertion order survives only among entries with equal labels.
                getAdvWidgets(loadHelper, widgetItems, mPackageAndUserFilter);
                getAppWidgets(loadHelper, widgetItems, mPackageAndUserFilter);
                // Group items collected in the category map are appended once both sources have
                // been scanned, so a group filled from either source appears as one entry.
                if (widgetGroupMap != null) {
                    widgetItems.addAll(new ArrayList<CuiGridWidgetBaseItem>(
                            widgetGroupMap.values()));
                }
                // One label sort mixes groups and single widgets into a single list, with null
                // entries last.
                Collections.sort(widgetItems, mWidgetComparator);
                addGridItems(widgetItems);
            }

            private void getAdvWidgets(final CuiWidgetLoadHelper loadHelper,
                    final ArrayList<CuiGridWidgetBaseItem> widgetItems,
                    final UserPackage userPackageToFilter) {
                // A read-only view over the handler's set, not a copy, used only for iteration.
                final Set<ComponentName> allAdvWidgets =
                        Collections.unmodifiableSet(mPackageHandler.mAllAdvWidgets);
                for (ComponentName componentName : allAdvWidgets) {
                    // With a filter, a widget is kept when its component belongs to the filtered
                    // package or the handler associates it with that package.
                    if (userPackageToFilter != null) {
                        if (componentName.getPackageName()
                                .equals(userPackageToFilter.packageName)
                                || mPackageHandler.isAdvWidgetAssociatedToPackage(
                                userPackageToFilter.packageName, componentName)) {
                            loadHelper.appendAdvWidget(widgetItems, componentName, null);
                        }
                    } else {
                        // Unfiltered: the helper receives the shared map, so the widget may be
                        // folded into a category group instead of being listed directly.
                        if (widgetGroupMap == null) {
                            widgetGroupMap = new HashMap<String, CuiGridWidgetGroupItem>();
                        }
                        loadHelper.appendAdvWidget(widgetItems, componentName, widgetGroupMap);
                    }
                }
            }

            private void getAppWidgets(final CuiWidgetLoadHelper loadHelper,
                    final ArrayList<CuiGridWidgetBaseItem> widgetItems,
                    final UserPackage userPackageToFilter) {
                // Filtered path: providers declared by the package for its user come first, then
                // widgets the handler associates with that package.
                if (userPackageToFilter != null) {
                    String packageName = userPackageToFilter.packageName;
                    UserHandle user = userPackageToFilter.user;

                    Context context = mContext;
                    PackageHandler packageHandler = mPackageHandler;

                    final List<AppWidgetProviderInfo> list = loadHelper.mHomeAppWidgetProviderLoader
                            .getAppWidgetProviderInfoListForPackage(packageName, user);

                    for (AppWidgetProviderInfo info : list) {
                        loadHelper.appendWidget(widgetItems, info);
                    }

                    // The fields are copied to locals above; this check guards the association
                    // scan.
                    if(context != null && packageHandler != null) {
                        final Set<UserComponentName> allWidgets
                                = Collections.unmodifiableSet(packageHandler.mAllWidgets);
                        List<AppWidgetProviderInfo> installedProviders = null;
                        // For each known widget associated with the filtered package, the user's
                        // installed provider list is fetched once, on the first match, and reused
                        // for later matches.
                        for (UserComponentName user_component_name : allWidgets) {
                            final String pkg = packageHandler.getAssociatedApp(user_component_name);
                            if (packageName.equals(pkg)) {
                                // hard case, have to go through all apps
                                if (installedProviders == null) {
                                    final AppWidgetManager widgetManager
                                            = AppWidgetManager.getInstance(context);
                                    installedProviders = widgetManager.getInstalledProvidersForProfile
                                            (user);
                                }

                                for (AppWidgetProviderInfo info : installedProviders) {
                                    final ComponentName infoProvider = info.provider;
                                    // Matches on package and class name. The first provider that
                                    // matches is appended and the search stops.
                                    if (user_component_name.getClassName()
                                            .equals(infoProvider.getClassName())
                                            && user_component_name.getPackageName()
                                            .equals(infoProvider.getPackageName())) {
                                        loadHelper.appendWidget(widgetItems, info);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Unfiltered path: app widgets of every profile returned by UserManager are
                    // appended through the same category map used for advanced widgets.
                    if (widgetGroupMap == null) {
                        widgetGroupMap = new HashMap<String, CuiGridWidgetGroupItem>();
                    }
                    final List<UserHandle> myUserList = mUserManager.getUserProfiles();
                    for (UserHandle user : myUserList) {
                        loadHelper.appendCategorizedAppWidgets(widgetItems, user, widgetGroupMap);
                    }
                }
            }

            // Converts the sorted entries to grid cells in the same order, dropping any entry
            // whose label is null.
            private void addGridItems(final ArrayList<CuiGridWidgetBaseItem> widgetItems) {
                gridItems = new ArrayList<CuiGridItem>(widgetItems.size());
                for (CuiGridWidgetBaseItem item : widgetItems) {
                    String label = item.getLabel();
                    if (label != null) {
                        int spanX = 1;
                        int spanY = 1;
                        int itemType;
                        // Leaf widgets become type 8 cells that span their own column and row
                        // counts; every other entry becomes a 1×1 type 7 cell.
                        if (item instanceof CuiGridWidgetLeafItem) {
                            itemType = 8;
                            spanX = ((CuiGridWidgetLeafItem)item).mSpanX;
                            spanY = ((CuiGridWidgetLeafItem)item).mSpanY;
                        } else {
                            itemType = 7;
                        }
                        // The resource is created without bitmaps; bitmaps for the cell are
                        // requested later through the async loader in onFinish.
                        CuiGridLabelAndIconResource resource =
                                new CuiGridLabelAndIconResource(null, label, null, null);
                        final CuiGridItem gridItem =
                                new CuiGridItem(itemType, resource, item, spanY, spanX);
                        gridItems.add(gridItem);
                    }
                }
            }

            @Override
            public void onFinish() {
                // The extra item is added only when unfiltered and themes are enabled. It goes in
                // before the collected widgets, so it leads the grid.
                if (mPackageAndUserFilter == null && mEnableThemes) {
                    CuiGridResource resource;
                    Bitmap bitmap1;
                    Resources resources = mContext.getResources();
                    String label = resources.getString(R.string.home_cui_menu_shortcuts_txt);
                    bitmap1 = createBitmapFromLabel(label, 2);
                    Bitmap bitmap2 = BitmapFactory.decodeResource(resources,
                            R.drawable.cui_menu_more);
                    resource = new CuiGridLabelAndIconResource(bitmap1, label,
                            bitmap2, null);
                    // A fixed 1×1 cell of type 9 with no widget entry attached.
                    CuiGridItem launchMoreItem = new CuiGridItem(
                            9, resource, null, 1, 1);
                    mGridItems.add(launchMoreItem);
                }
                // Widget cells follow any extra item and keep the label order from onExecute.
                mGridItems.addAll(gridItems);
                // Bitmap loading is queued for every cell now in mGridItems, including the extra
                // item, with this model passed to the loader.
                for (CuiGridItem item : mGridItems) {
                    mAsyncBitmapLoader.load(item, CuiGridWidgetFirstLevelModel.this);
                }
                // The model is marked loaded only after all cells are in place and their bitmap
                // requests are queued.
                setLoaded();
            }
        });
    }

    @Override
    public int getType() {
        // Same type value as the second-level widget model.
        return 2;
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean isPortrait) {
        // The grid index follows the row position only in portrait.
        return isPortrait;
    }
}
