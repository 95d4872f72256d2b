/*
 * Drives the widget picker menu: it builds the picker grid, fills the model with either every
 * available widget or the widgets of one category, and reacts to taps and long presses on items. A
 * tap on a category opens it as a nested picker, while a tap on a widget hands the widget to the
 * callback to be added. A long press builds a fresh item view and tags it with a new widget record
 * chosen by the widget's type. That view, sized to the widget's home-screen span, goes to the
 * transfer handler. Classic app widgets are first registered asynchronously with the widget
 * manager, so their transfer starts inside the registration callback.
 */
package com.sonyericsson.home.layer.cui.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.CategoryInfo;
import com.sonyericsson.home.layer.cui.CuiController;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.PickerAdapter;
import com.sonyericsson.home.layer.cui.PickerController;
import com.sonyericsson.home.layer.cui.WidgetInfo;
import com.sonyericsson.home.layer.cui.WidgetsAndAppsManager;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.widget.WidgetManager;
import com.sonyericsson.util.PagedList;
import com.sonyericsson.util.RectPool;

import java.util.List;
import java.util.UUID;

/**
 * The controller to control the behavior of widgets picker.
 */
public class WidgetPickerController extends PickerController<WidgetInfo> {

    /**
     * Compared against WidgetInfo.getType() in onItemLongClick; any other type leaves a long press
     * without a transfer.
     */
    private static final int PICKED_TYPE_VANILLA_WIDGET = 0x1;
    private static final int PICKED_TYPE_ADVWIDGET = 0x2;
    private static final int PICKED_TYPE_ADVWIDGET_LEGACY = 0x3;

    /**
     * Field initializers run after the superclass constructor returns, so the context stored there
     * is already available.
     */
    private WidgetsAndAppsManager mWidgetsAndAppsManager =
            new WidgetsAndAppsManager(mContext);
    /**
     * Home-screen cell size in pixels; the transfer view covers spanX by spanY of these cells.
     */
    private final int mMinCellWidth;
    private final int mMinCellHeight;
    /**
     * Null for the top-level picker of all widgets; otherwise the category this picker lists,
     * which also decides the menu type and the label.
     */
    private CategoryInfo mCategoryInfo;

    /**
     * Create instance of this class.
     *
     * @param context used as a container for layoutInflater, resources, etc.
     * @param cuiController used to add designated children to cui, etc.
     * @param transferHandler used to transfer between views.
     * @param widgetManager for binding the widget while dropping it to home.
     * @param category is not null if it is from category, otherwise it is null.
     */
    public WidgetPickerController(Context context, CuiController cuiController,
            TransferHandler transferHandler, WidgetManager widgetManager, CategoryInfo category) {
        super(context, cuiController, transferHandler);
        // The inherited mWidgetManager registers classic app widgets on a long press.
        mWidgetManager = widgetManager;
        mCategoryInfo = category;
        mMinCellWidth = mResources.getDimensionPixelSize(R.dimen.min_cell_width);
        mMinCellHeight = mResources.getDimensionPixelSize(R.dimen.min_cell_height);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on a hidden picker are ignored.
        if (!isVisible()) {
            return;
        }

        WidgetInfo widgetInfo = mModelManager.getInfo(position);
        // Without a callback nothing can be added, so only categories react; a tap on a widget
        // with a null callback does nothing.
        if (mCallback == null || ((WidgetPickerModelManager)mModelManager).isCategoried(widgetInfo)) {
            // Open the category menu when a category is clicked
            if (widgetInfo instanceof CategoryInfo) {
                mController.addMenuAtTop(CuiMenu.Type.WIDGETS_GROUP, (CategoryInfo)widgetInfo);
            }
        } else {
            // Records the tapped view as the transfer start before the callback adds the widget.
            mTransferHandler.setTransferStartPosition(view, parent);
            mAdapterView.requestLayout();
            mCallback.addWidget(widgetInfo);
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
        if (!isVisible()) {
            return false;
        }

        // While a transfer is already running, the press is still consumed (true is returned) but
        // starts nothing.
        if (!mTransferHandler.isInTransferMode()) {
            WidgetInfo wData = mAdapter.getItem(position);
            // Returning false leaves a long press on a category unhandled.
            if (wData instanceof CategoryInfo) {
                // Nothing to do if you long click CategoryInfo
                return false;
            }

            final int spanX, spanY, pickedType;
            spanX = wData.getSpanX();
            spanY = wData.getSpanY();

            pickedType = wData.getType();
            final ComponentName componentName = wData.getAppWidgetInfo().provider;
            final String packageName = componentName.getPackageName();
            final String className = componentName.getClassName();

            // The pooled Rect is only a scratch buffer for the item's on-screen bounds; it goes
            // back to the pool once copied into mOriginRect.
            Rect rect = RectPool.obtainRect();
            view.getGlobalVisibleRect(rect);
            mOriginRect.set(rect);
            RectPool.recycleRect(rect);

            // A null convertView makes getView inflate a new item view, so the on-screen item is
            // left untouched while the copy is transferred.
            final View transferView = mAdapter.getView(position, null, null);

            switch (pickedType) {
                case PICKED_TYPE_VANILLA_WIDGET:
                    // Classic app widgets take their span from the provider info rather than from
                    // wData's span fields.
                    final int[] span = WidgetInfo.getVanillaSpanXY(mContext, wData.getAppWidgetInfo());

                    WidgetManager.AppWidgetRegisteredCallback appWidgetRegisteredCallback = new WidgetManager.AppWidgetRegisteredCallback() {
                         @Override
                         public void onAppWidgetRegistered(ComponentName cmp, int id) {
                             // When registration fails, the view keeps the picker Info tag set by
                             // getView and is still transferred.
                             if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                 Info info = new com.sonyericsson.home.data.WidgetInfo(id, className, packageName);
                                 AdapterHelper.setInfoTag(transferView, info);
                             }
                             transferView(parent, view, span[0], span[1], transferView);
                         }
                    };

                    mWidgetManager.registerAppWidgetAsync(className,
                            packageName, appWidgetRegisteredCallback);
                    break;
                case PICKED_TYPE_ADVWIDGET:
                    // Each pick gets a fresh random UUID, so picking the same widget twice yields
                    // two distinct records.
                    Info info = new AdvWidgetInfo(packageName, className, UUID.randomUUID());
                    AdapterHelper.setInfoTag(transferView, info);
                    transferView(parent, view, spanX, spanY, transferView);
                    break;
                case PICKED_TYPE_ADVWIDGET_LEGACY:
                    // Legacy advanced widgets are recorded without the class name.
                    info = new AdvWidgetInfo(packageName, UUID.randomUUID());
                    AdapterHelper.setInfoTag(transferView, info);
                    transferView(parent, view, spanX, spanY, transferView);
                    break;
                // An unknown type starts no transfer, yet the press still counts as handled.
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Strips the item copy down to its icon, sizes it to the widget's home-screen span, centres it
     * over the picked item and hands it to the transfer handler.
     */
    private void transferView(View sourceView, View view, int spanX, int spanY, View transferView) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ImageView imageView = (ImageView)transferView.findViewById(R.id.icon_widget);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setLayoutParams(lp);
        transferView.findViewById(R.id.label_widget).setVisibility(View.GONE);
        transferView.findViewById(R.id.cellsize_widget).setVisibility(View.GONE);
        transferView.setBackgroundDrawable(null);

        // OR-ing EXACTLY with the size forms an exact MeasureSpec; for example, a 2x1 widget with
        // 80x100 px cells measures 160x100.
        transferView.measure(
                View.MeasureSpec.EXACTLY | mMinCellWidth * spanX,
                View.MeasureSpec.EXACTLY | mMinCellHeight * spanY
                );

        // Laid out at the picked item's left and top first; centring follows.
        transferView.layout(
                view.getLeft(),
                view.getTop(),
                view.getLeft() + mMinCellWidth * spanX,
                view.getTop() + mMinCellHeight * spanY);

        // Centres the copy over the item: a 200 px wide item and a 160 px copy give offsetX = (200
        // - 160) / 2 = 20. A copy larger than the item gets a negative offset.
        int offsetX = (view.getWidth() - transferView.getWidth()) / 2;
        int offsetY = (view.getHeight() - transferView.getHeight()) / 2;

        // mOriginRect moves by the same offsets, so it stays shifted in step with the copy.
        mOriginRect.offset(offsetX, offsetY);
        transferView.offsetLeftAndRight(offsetX);
        transferView.offsetTopAndBottom(offsetY);

        mTransferHandler.transferView(mTransferSource, transferView, sourceView);
        if (mCallback != null) {
            mCallback.onItemPickedUp();
        }
    }

    /**
     * Initializes the grid to be show.
     */
    @Override
    protected void initGrid() {
        GridSize gridSize = new GridSize();
        // The rows times columns product also sets the page size of the PagedList models built
        // below.
        gridSize.rows = mResources.getInteger(R.integer.cui_widget_picker_grid_rows);
        gridSize.cols = mResources.getInteger(R.integer.cui_widget_picker_grid_cols);

        int itemWidth = mResources.getDimensionPixelSize(R.dimen.cui_widget_item_width);
        int itemHeight = mResources.getDimensionPixelSize(R.dimen.cui_widget_item_height);
        mGrid = new Grid(itemWidth, itemHeight, gridSize);
    }

    /**
     * Initializes the model manager.
     */
    @Override
    protected void initModelManager() {
        // The model's page size reads mGrid, so initGrid must already have run before this.
        mModelManager = new WidgetPickerModelManager();
        PagedList<WidgetInfo> model;
        if (mCategoryInfo == null) {
            model = getAllWidgets();
        } else {
            model = getWidgetsByCategory(mCategoryInfo);
        }
        mModelManager.setModel(model);
        mModelManager.setGrid(mGrid);
    }

    private PagedList<WidgetInfo> getWidgetsByCategory(CategoryInfo categoryInfo) {
        List<WidgetInfo> widgetInfoList =
            mWidgetsAndAppsManager.getWidgetsByCategory(categoryInfo);
        PagedList<WidgetInfo> widgetInfos =
            new PagedList<WidgetInfo>(mGrid.getNumRows() * mGrid.getNumCols());

        for (WidgetInfo info : widgetInfoList) {
            widgetInfos.addLast(info);
        }
        return widgetInfos;
    }

    private PagedList<WidgetInfo> getAllWidgets() {
        // The home cell size is set on WidgetInfo before the widget list is fetched; the category
        // path does not set it.
        WidgetInfo.setHomeCellSize(mMinCellWidth, mMinCellHeight);
        PagedList<WidgetInfo> widgetInfos =
                new PagedList<WidgetInfo>(mGrid.getNumRows() * mGrid.getNumCols());

        List<WidgetInfo> widgetList = mWidgetsAndAppsManager.getWidgetsInfo();

        for (int i = 0; i < widgetList.size(); i++) {
            widgetInfos.addLast(widgetList.get(i));
        }

        return widgetInfos;
    }

    @Override
    protected PickerAdapter<WidgetInfo> initAdapter() {
        return new WidgetPickerAdapter(mContext, mModelManager);
    }

    @Override
    public void close() {
        // Drops the references this controller holds before the base class closes.
        mWidgetsAndAppsManager = null;
        mWidgetManager = null;
        mCategoryInfo = null;
        super.close();
    }

    @Override
    public CuiMenu.Type getType() {
        // A category picker reports WIDGETS_GROUP, the same menu type that onItemClick opens for a
        // category.
        return mCategoryInfo == null ? CuiMenu.Type.WIDGETS : CuiMenu.Type.WIDGETS_GROUP;
    }

    @Override
    protected Drawable getPickerIcon() {
        return mResources.getDrawable(R.drawable.cust_bar_widgets);
    }

    @Override
    protected String getPickerLabel() {
        String label;
        if (mCategoryInfo != null) {
            // A category picker shows a breadcrumb: the widgets title, then " > ", then the
            // category label.
            label = mResources.getString(R.string.home_cui_title_widgets) + " > " +
                    mCategoryInfo.getLabel();
        } else {
            label = mResources.getString(R.string.home_cui_title_widgets);
        }
        return label;
    }
}
