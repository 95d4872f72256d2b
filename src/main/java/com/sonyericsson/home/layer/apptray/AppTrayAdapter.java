package com.sonyericsson.home.layer.apptray;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridRect;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.HintInfo;
import com.sonyericsson.paneview.PaneAdapter;
import com.sonyericsson.paneview.PaneLocation;
import com.sonyericsson.util.AccessibilityHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The adapter that handles all the application icons in the app tray. It uses an
 * {@link AppTrayModelManager} to get the {@link Info} items and {@link AdapterHelper} to create the
 * views.
 */
public class AppTrayAdapter extends BaseAdapter implements PaneAdapter {

    private AppTrayModelManager mAppTrayModelManager;
    private AdapterHelper mAdapterHelper;
    private Grid mGrid;
    private boolean mDoMirror;
    /**
     * Filled by getItemPaneLocation. Index [0] is the pane, [1] the cell index within the pane,
     * [2] the z-order.
     */
    private int[] mLocationArray = new int[3];
    /**
     * Reused on every getLocation call, so that method does not allocate and is not reentrant.
     */
    private GridRect mGridRect = new GridRect();
    private boolean mLandscape;
    private int mPaneOffset;
    private AccessibilityHelper mAccessibilityHelper;
    private LayoutInflater mLayoutInflater;
    /**
     * Items whose Talkback description gets the uninstall hint. Membership uses Info
     * equals/hashCode.
     */
    private final Set<Info> mUninstallableInfos = new HashSet<Info>();
    private AdaptorEnabledChecker mEnabledChecker;

    /**
     * Interface that is used to check if an entry
     * should have the enabled look. By default all items are enabled.
     */
    public interface AdaptorEnabledChecker {
        /**
         * Is entry at position enabled or not.
         * @param position The position.
         * @return True if should have the enabled look, false otherwise.
         */
        boolean isEnabled(int position);
    }

    /**
     * @param context          The Activity context.
     * @param appTrayModelMgr  The AppTrayModelManager object.
     * @param adapterHelper    The AdapterHelper object.
     * @param grid             The grid object for position calculation.
     * @param accessibilityHelper The helper that contains status of Talkback.
     */
    public AppTrayAdapter(Context context, AppTrayModelManager appTrayModelMgr,
            AdapterHelper adapterHelper, Grid grid, AccessibilityHelper accessibilityHelper) {
        mAppTrayModelManager = appTrayModelMgr;
        mAdapterHelper = adapterHelper;
        mGrid = grid;
        mAccessibilityHelper = accessibilityHelper;
        mLayoutInflater = LayoutInflater.from(context);
        // Only onChanged refreshes the adapter. onRemoved does nothing here.
        AppTrayModelManager.AppTrayModelObserver observer =
                new AppTrayModelManager.AppTrayModelObserver() {
            @Override
            public void onRemoved(Info removed) {
                // Not yet implemented
            }

            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        };
        mAppTrayModelManager.registerObserver(observer);
    }

    @Override
    public int getCount() {
        return mAppTrayModelManager.getNumberOfItems();
    }

    @Override
    public Info getItem(int position) {
        return mAppTrayModelManager.getInfo(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike getView, this has no null check, so an invalid position fails here. hasStableIds
        // returns true, so this id must stay with the item when positions change.
        return mAppTrayModelManager.getInfo(position).getUniqueId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Info info = mAppTrayModelManager.getInfo(position);
        // A null Info means the position has no item, and a null view is returned.
        if (info == null) {
            // abort, null for invalid position.
            return null;
        } else if (info instanceof ActivityInfo) {
            if (convertView == null) {
                // The line count is set only on freshly inflated views. Recycled views keep the
                // setting they were inflated with, so setLandscapeMode only affects views inflated
                // afterwards.
                convertView = mLayoutInflater.inflate(R.layout.apptray_icon, null);
                initLineCount(convertView);
            }

            // create the content. If this is an Activity Info use application icon and name.
            view = mAdapterHelper.getActivityInfoView((ActivityInfo)info, convertView);
        } else if (info instanceof InfoGroup) {

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.apptray_folder_icon, null);
                initLineCount(convertView);
            }

            // Set folder specific content.
            view = mAdapterHelper.getInfoGroupView((InfoGroup)info, convertView);
        } else if (info instanceof HintInfo) {
            // The result is cast to ImageView, so getHintInfoView must return an ImageView.
            view = mAdapterHelper.getHintInfoView((HintInfo)info, convertView);
            ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_START);
        }
        // In Talkback, the uninstallable items' descriptions are updated to include information
        // about actions that can be performed on them
        if (view != null && mAccessibilityHelper.isEnabled()
                && mUninstallableInfos.contains(info)) {
            // The format string takes the existing description as its only argument. A view
            // without a description is left unchanged.
            CharSequence description = view.getContentDescription();
            if (description != null) {
                // Update content description
                description = String.format(view.getContext().getString(
                        R.string.home_accessibility_uninstallable_item_tapped),
                        description);
                view.setContentDescription(description);
            }
        }
        return view;
    }

    private void initLineCount(View parent) {
        TextView textView = (TextView)parent.findViewById(R.id.icon_label);
        // In landscape the label keeps the settings from the inflated layout.
        if (textView != null && !mLandscape) {
            // Set two lines in portrait only.
            textView.setSingleLine(false);
            textView.setMaxLines(2);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Info info = getItem(position);
        return mAdapterHelper.getInfoViewType(info);
    }

    @Override
    public int getViewTypeCount() {
        // Three kinds of view: activity, folder and hint. getInfoViewType must return values in
        // 0..2.
        return AdapterHelper.VIEW_TYPE_COUNT;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Without a checker, every item is enabled.
        return mEnabledChecker != null ? mEnabledChecker.isEnabled(position) : true;
    }

    @Override
    public boolean isInteractive(int position) {
        return false;
    }

    @Override
    public void getLocation(int position, PaneLocation outLocation) {
        mAppTrayModelManager.getItemPaneLocation(position, mLocationArray);

        // We do not support multi cell span, pane location is always one row,col.
        int locationHint = mLocationArray[1];
        if (!mDoMirror) {
            // Worked example with 4 columns and cell index 6: row 6/4 = 1, column 6%4 = 2.
            // Mirrored, the column is 4-2-1 = 1.
            mGridRect.col = locationHint % mGrid.getNumCols();
        } else {
            mGridRect.col = mGrid.getNumCols() - (locationHint % mGrid.getNumCols()) - 1;
        }
        mGridRect.row = locationHint / mGrid.getNumCols();
        mGridRect.colSpan = 1;
        mGridRect.rowSpan = 1;

        // Compute drawing rectangle & set pane/z-order.
        mGrid.calculateRect(mGridRect, outLocation.drawRect);
        // The offset shifts every item's pane. See offsetAllPanes.
        outLocation.pane = mLocationArray[0] + mPaneOffset;
        outLocation.zOrder = mLocationArray[2];
    }

    @Override
    public int getNumberOfPanes() {
        // Not adjusted by mPaneOffset.
        return mAppTrayModelManager.getNumberOfPanes();
    }

    /**
     * Applied to all calculations with {@link PaneLocation}.
     * <p>
     * As the affect panes need to change when scrolling, the {@link PaneAdapter#getLocation
     * (int, PaneLocation)} and {@link PaneAdapter#getNumberOfPanes()} will not match the paging
     * state of the pane view. The pane view needs the correct current pane to function. By offsetting
     * the app tray that will effectively change the affect panes, which workspace can sync into the
     * paging logic of the pane view.
     * </p>
     * <p>
     * The problem arises at the seams of the app tray <-> workspace pane indices. The app tray has N
     * panes, whereas the workspace has N+2 panes. At the extremities the offset needs to
     * artificially reduce the number of panes, but longer pixel dimension. This allows workspace to
     * always be on the current pane.
     * </p>
     * <p>
     * E.g. scrolling with only two panes:
     * Stable:      2 panes, current pane 0, pane length is W
     * Dragging L:  3 panes, current pane 1, pane length is W
     * Settling L:  2 panes, current pane 1, pane length is 2 * W
     * Stable:      2 panes, current pane 0, pane length is W
     * Dragging R:  3 panes, current pane 1, pane length is W
     * Settling R:  2 panes, current pane 1, pane length is 2 * W
     * Stable:      2 panes, current pane 0, pane length is W
     * </p>
     * <p>
     * Using proxy pane lengths mean that any changes to affectedPaneRange will not have an effect.
     * But scroll-to would dominate anyway.
     * </p>
     * @param offset The pane offset.
     */
    public void offsetAllPanes(int offset) {
        mPaneOffset = offset;
    }

    /**
     * Set whether the pane mapping should be mirrored or not.
     * @param doMirror True if mirroring should be done.
     */
    public void setDoMirror(boolean doMirror) {
        mDoMirror = doMirror;
    }

    /**
     * Sets the checker object whether an entry should be enabled or not.
     * @param enabledChecker Check object.
     */
    public void setEnabledChecker(AdaptorEnabledChecker enabledChecker) {
        mEnabledChecker = enabledChecker;
        // The enabled look is per item, so existing views are refreshed.
        notifyDataSetChanged();
    }

    /**
     * Sets the current orientation for the adapter.
     * @param landscape True if in landscape mode.
     */
    public void setLandscapeMode(boolean landscape) {
        // Triggers no refresh. getView and getPreferredTextLayerType read the new value on their
        // next call.
        mLandscape = landscape;
    }

    public void addUninstallableInfo(Info info) {
        // Takes effect the next time getView builds this item's view. No refresh is triggered
        // here.
        mUninstallableInfos.add(info);
    }

    public void clearUninstallableInfos() {
        mUninstallableInfos.clear();
    }

    @Override
    public int getPreferredLayerType(int position) {
        Info info = mAppTrayModelManager.getInfo(position);
        return mAdapterHelper.getPreferredLayerType(info);
    }

    @Override
    public int getPreferredTextLayerType() {
        // Labels in landscape ask for a software layer; in portrait they ask for none.
        return mLandscape ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE;
    }

    @Override
    public View findTextView(View view) {
        return view.findViewById(R.id.icon_label);
    }
}
