/*
 * Adapts the desktop model to a pane view: each position maps to a DesktopItem whose Info picks
 * the view that is built, the view type it is recycled under, and where and at what stacking order
 * it is drawn. Counts, items and ids come straight from the DesktopModelManager. The current Grid
 * turns each item's cell location into a pixel rectangle, and setGrid swaps it and asks for a
 * refresh. Icons, folders, widgets and hints are built through the AdapterHelper, while resize
 * frames supply their own view and layout rectangle.
 */
package com.sonyericsson.home.layer.desktop;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ResizeFrameInfo;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.HintInfo;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.home.widget.AdvWidgetManager;
import com.sonyericsson.home.widget.WidgetManager;
import com.sonyericsson.paneview.PaneAdapter;
import com.sonyericsson.paneview.PaneLocation;

/**
 * Adapter implementation for the Android desktop items.
 */
public class DesktopAdapter extends BaseAdapter implements PaneAdapter {

    /**
     * Android requires every getItemViewType result to lie between zero and this count minus one;
     * 3 and 4 are claimed here for hints and resize frames, so the helper's types for other infos
     * must fit below 3.
     */
    private static final int VIEW_TYPE_COUNT = 5;
    private static final int DESKTOP_HINT_ITEM_VIEW_TYPE = 3;
    private static final int DESKTOP_RESIZE_FRAME_ITEM_VIEW_TYPE = 4;

    private final LayoutInflater mLayoutInflater;

    private AdapterHelper mAdapterHelper;

    /**
     * Item drawn above ordinary items in getLocation; it starts at 0, so until it is set the item
     * at position 0 is raised.
     */
    private int mLatestAddedPosition;

    private Grid mGrid;

    private DesktopModelManager mDesktopModelManager;

    private WidgetManager mWidgetManager;

    private AdvWidgetManager mAdvWidgetManager;

    private boolean mPreview;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param desktopModelManager The desktop model manager.
     * @param resourceLoader The resource loader.
     * @param adapterHelper The adapter helper.
     * @param widgetManager The widget manager.
     * @param advancedWidgetManager The advanced widget manager.
     * @param grid The grid.
     */
    public DesktopAdapter(Context context, DesktopModelManager desktopModelManager,
            ResourceLoader resourceLoader, AdapterHelper adapterHelper, WidgetManager widgetManager,
            AdvWidgetManager advancedWidgetManager, Grid grid) {
        mDesktopModelManager = desktopModelManager;
        mWidgetManager = widgetManager;
        mAdvWidgetManager = advancedWidgetManager;
        mAdapterHelper = adapterHelper;
        mGrid = grid;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Sets the latest added position.
     *
     * @param position The new position.
     */
    public void setLatestAddedPosition(int position) {
        mLatestAddedPosition = position;
    }

    @Override
    public int getCount() {
        return mDesktopModelManager.size();
    }

    @Override
    public DesktopItem getItem(int position) {
        return mDesktopModelManager.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because hasStableIds returns true, this id must follow the item when positions shift,
        // which is why it comes from the info's unique id rather than the position.
        return mDesktopModelManager.get(position).getInfo().getUniqueId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Info info = getItem(position).getInfo();
        View infoView = null;
        View target = convertView;
        // An item without info gets a null view and no layout is inflated.
        if (info == null) {
            return infoView;
        }
        if (info instanceof ActivityInfo) {
            // A recycled convertView is reused; otherwise a fresh desktop icon layout is inflated
            // without a parent and the helper fills it in.
            if (target == null) {
                target = mLayoutInflater.inflate(R.layout.desktop_icon, null);
            }
            infoView = mAdapterHelper.getActivityInfoView((ActivityInfo) info, target);
        } else if (info instanceof ShortcutInfo) {
            if (target == null) {
                target = mLayoutInflater.inflate(R.layout.desktop_icon, null);
            }
            infoView = mAdapterHelper.getShortcutInfoView((ShortcutInfo) info, target);
        } else if (info instanceof InfoGroup) {
            if (target == null) {
                target = mLayoutInflater.inflate(R.layout.desktop_folder_icon, null);
            }
            infoView = mAdapterHelper.getInfoGroupView((InfoGroup) info, target);
        } else if (info instanceof WidgetInfo) {
            // Widgets ignore convertView; the helper obtains their view through the widget
            // manager.
            infoView = mAdapterHelper.getWidgetInfoView(mWidgetManager, (WidgetInfo) info);
        } else if (info instanceof AdvWidgetInfo) {
            infoView = mAdapterHelper.getAdvWidgetInfoView(mAdvWidgetManager,
                    (AdvWidgetInfo) info);
        } else if (info instanceof HintInfo) {
            // Hints get convertView as given, which may be null.
            infoView = mAdapterHelper.getHintInfoView((HintInfo) info, convertView);
        } else if (info instanceof ResizeFrameInfo) {
            infoView = ((ResizeFrameInfo) info).getView();
        }
        return infoView;
    }

    @Override
    public int getItemViewType(int position) {
        // Hints and resize frames are settled before the helper is asked, so they always get types
        // 3 and 4.
        Info info = getItem(position).getInfo();
        if (info instanceof HintInfo) {
            return DESKTOP_HINT_ITEM_VIEW_TYPE;
        } else if (info instanceof ResizeFrameInfo) {
            return DESKTOP_RESIZE_FRAME_ITEM_VIEW_TYPE;
        }
        return mAdapterHelper.getInfoViewType(info);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void getLocation(int position, PaneLocation outLocation) {
        DesktopRect location = getItem(position).getLocation();
        // The grid rectangle is written first; a resize frame then overwrites it with its own
        // layout rectangle, while the pane still comes from the grid location.
        mGrid.calculateRect(location, outLocation.drawRect);
        outLocation.pane = location.pane;
        Info info = getItem(position).getInfo();
        // Stacking order is resize frame 3, hint 2, latest added item 1, everything else 0. A hint
        // at mLatestAddedPosition gets 2, because the hint branch is tested first.
        if (info instanceof ResizeFrameInfo) {
            Rect frame = ((ResizeFrameInfo) info).getLayoutRect();
            outLocation.drawRect.set(frame);
            outLocation.zOrder = 3;
        } else if (info instanceof HintInfo) {
            outLocation.zOrder = 2;
        } else if (position == mLatestAddedPosition) {
            outLocation.zOrder = 1;
        } else {
            outLocation.zOrder = 0;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).getInfo().isEnabled();
    }

    @Override
    public boolean isInteractive(int position) {
        return getItem(position).getInfo().isInteractive();
    }

    @Override
    public int getNumberOfPanes() {
        return mDesktopModelManager.getNbrOfPanes();
    }

    /**
     * Sets the grid and notifies the change.
     *
     * @param grid The new grid.
     */
    public void setGrid(Grid grid) {
        mGrid = grid;
        // Triggers a refresh so every location is recomputed with the new grid.
        notifyDataSetChanged();
    }

    @Override
    public int getPreferredLayerType(int position) {
        Info info = mDesktopModelManager.get(position).getInfo();
        return mAdapterHelper.getPreferredLayerType(info);
    }

    /**
     * Sets the preview mode state.
     *
     * @param preview If it is the preview mode forced.
     */
    public void setPreviewMode(boolean preview) {
        mPreview = preview;
    }

    @Override
    public int getPreferredTextLayerType() {
        // Same layer type for text on every item, whatever its position.
        return 1;
    }

    @Override
    public View findTextView(View viewRoot) {
        // Returns the label view with id icon_label, or null when the root holds no such view.
        return viewRoot.findViewById(R.id.icon_label);
    }

}
