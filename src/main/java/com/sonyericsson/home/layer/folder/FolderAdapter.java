/*
 * Feeds the folder view with the items of whichever folder the model manager currently holds,
 * reading them through the InfoGroupManager, building each view with the AdapterHelper and asking
 * the FolderLocator where each position sits. The adapter registers itself as a group listener
 * when built and refreshes only when an event names the current folder's UUID. An optional enabled
 * checker decides which items look disabled and which badge they carry; with none set, every item
 * counts as enabled. All items live in a single pane.
 */
package com.sonyericsson.home.layer.folder;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.paneview.PaneAdapter;
import com.sonyericsson.paneview.PaneLocation;
import com.sonyericsson.util.LogUtil;

import java.util.UUID;

/**
 * The PaneAdapter implementation which provides data for the {@link FolderView}.
 */
public class FolderAdapter extends BaseAdapter implements PaneAdapter,
        InfoGroupManager.InfoGroupListener {

    private AdapterHelper mAdapterHelper;

    private InfoGroupManager mInfoGroupManager;

    private FolderModelManager mModelManager;

    private FolderLocator mLocator;

    private AdaptorEnabledChecker mEnabledChecker;

    /**
     * Interface that checks whether or not apps in folder is enabled.
     */
    public interface AdaptorEnabledChecker {

        /**
         * Get if the app is enabled
         *
         * @param position The position of the app
         * @return true, is it's the enabled
         */
        public boolean isEnabled(int position);

        /**
         * Get a bitmap to be used to indicate whether an app is enabled.
         *
         * @param position The position of the app
         * @return a bitmap to indicate if app is enabled, null if not
         */
        public Bitmap getEnabledBadgeIcon(int position);
    }

    /**
     * Creates a new adapter.
     *
     * @param adapterHelper The AdapterHelper.
     * @param infoGroupManager The InfoGroupManager
     * @param modelManager The model manager, representing the folder model
     * @param locator The FolderLocator
     */
    public FolderAdapter(AdapterHelper adapterHelper, InfoGroupManager infoGroupManager,
            FolderModelManager modelManager, FolderLocator locator) {
        mAdapterHelper = adapterHelper;
        mInfoGroupManager = infoGroupManager;
        // Events arrive for every group, so each handler below filters them by the current
        // folder's UUID.
        mInfoGroupManager.registerInfoGroupListener(this);
        mModelManager = modelManager;
        mLocator = locator;
    }

    @Override
    public int getCount() {
        InfoGroup folder = mModelManager.getFolder();
        // With no folder loaded the count stays 0, so the view shows nothing and never asks for
        // items.
        int count = 0;
        if (folder != null) {
            count = mInfoGroupManager.getInfoCount(folder);
        }
        return count;
    }

    @Override
    public Info getItem(int position) {
        InfoGroup folder = mModelManager.getFolder();
        // Positions are expected to come from the range set by getCount, so a folder is present
        // here.
        return mInfoGroupManager.getInfo(folder, position);
    }

    @Override
    public long getItemId(int position) {
        Info info = getItem(position);
        // The info's unique id is the item id, which is what lets hasStableIds return true.
        return info.getUniqueId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Info info = getItem(position);
        View result = null;
        if (info != null) {
            if (info instanceof ActivityInfo) {
                // The disabled flag is the negation of isEnabled, so with no checker set activity
                // views are drawn enabled.
                result = mAdapterHelper.getActivityInfoView((ActivityInfo)info, convertView, false,
                        !isEnabled(position));
                ImageView stateBadgeView = (ImageView)result.findViewById(R.id.state_badge_icon);
                // With no checker the bitmap is null, which clears any badge left on a recycled
                // convertView.
                Bitmap bitmap = mEnabledChecker != null ? mEnabledChecker
                        .getEnabledBadgeIcon(position) : null;
                stateBadgeView.setImageBitmap(bitmap);
            } else if (info instanceof ShortcutInfo) {
                result = mAdapterHelper.getShortcutInfoView((ShortcutInfo)info, convertView);
            } else {
                // Any other Info type is reported and the method returns null for that position.
                LogUtil.reportError("FolderAdapter", "Info not allowed in folder");
            }
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapterHelper.getInfoViewType(getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return AdapterHelper.VIEW_TYPE_COUNT;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Without a checker every position is enabled.
        return mEnabledChecker != null ? mEnabledChecker.isEnabled(position) : true;
    }

    @Override
    public boolean isInteractive(int position) {
        // No folder item is interactive, whatever its type.
        return false;
    }

    @Override
    public int getPreferredTextLayerType() {
        return View.LAYER_TYPE_SOFTWARE;
    }

    @Override
    public int getPreferredLayerType(int position) {
        return mAdapterHelper.getPreferredLayerType(getItem(position));
    }

    @Override
    public void getLocation(int position, PaneLocation outPlacement) {
        mLocator.getLocation(position, outPlacement);
    }

    @Override
    public int getNumberOfPanes() {
        // Everything sits in one pane; the locator places each position inside it.
        return 1;
    }

    @Override
    public void onContentChanged(UUID infoGroupUuid) {
        InfoGroup folder = mModelManager.getFolder();
        // The content event matters only for the folder shown; changes to other groups are
        // ignored.
        if (folder != null && folder.getUuid().equals(infoGroupUuid)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onGroupRemoved(UUID infoGroupUuid) {
        InfoGroup folder = mModelManager.getFolder();
        // Removal of the shown folder triggers a refresh so the view can re-read the count through
        // the model manager.
        if (folder != null && folder.getUuid().equals(infoGroupUuid)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onIconChanged(UUID infoGroupUuid) {
        // Not used
    }

    @Override
    public void onLabelChanged(UUID infoGroupUuid) {
        // Not used
    }

    /**
     * Sets a {@link AdaptorEnabledChecker}.
     *
     * @param enabledChecker the checker.
     */
    public void setEnabledChecker(AdaptorEnabledChecker enabledChecker) {
        mEnabledChecker = enabledChecker;
        // A new checker changes enabled states and badges, so the views are rebuilt at once.
        notifyDataSetChanged();
    }

    @Override
    public void onSharabilityChanged(UUID infoGroupUuid) {
        InfoGroup folder = mModelManager.getFolder();
        // Sharability changes of the shown folder also trigger a refresh, since enabled state and
        // badges may depend on it.
        if (folder != null && folder.getUuid().equals(infoGroupUuid)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View findTextView(View view) {
        // The label is found by its view id inside the item view built by the AdapterHelper.
        return view.findViewById(R.id.icon_label);
    }
}
