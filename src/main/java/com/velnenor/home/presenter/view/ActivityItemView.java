package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Item view for activity items.
 */
public final class ActivityItemView extends IconLabelView {

    /**
     * Creates an ActivityItemView.
     * @param _scene The Scene to which this view is attached.
     * @param item The Item belonging to this view.
     * @param withLabel if true, the view is constructed with a label.
     * @param listener PageItemViewListener listener
     */
    public ActivityItemView(
            Scene _scene, Item item, boolean withLabel, PageItemViewListener listener) {
        super(_scene, item, withLabel, listener);
    }

    /**
     * Returns true only when the launch call did not throw. Any exception from launching or
     * broadcasting is routed to the activity-not-found handling, and the method then returns
     * false.
     */
    @Override
    public boolean doHandleClick(Context context) {
        try {
            // The same screen bounds feed both the launch animation and the start call, so the
            // animation starts from this icon.
            Rect itemBounds = getScreenBounds();
            Bundle activityOpts = HomeAnimationUtils.makeLaunchAnimation(getScene(), itemBounds);
            ActivityItem activityItem = (ActivityItem) mItem;
            HomeApplication.getPackageHandler(context)
                    .startMainActivity(activityItem, itemBounds, activityOpts);
            // This is reached only after startMainActivity returns, so a failed launch never
            // leaves the icon pressed.
            setStayPressed(true);
            String packageName = activityItem.mPackageName;
            PackageHandler packageHandler =
                    ((HomeApplication) context.getApplicationContext()).mPackageHandler;
            // Tell the wifi offload service that an app using the internet was launched
            if (packageHandler.mIsWifiOffloadEnabled
                    && packageHandler.isInternetPermissionGranted(packageName)) {
                Intent intent = new Intent("com.velnenor.vzwwifioffload.action.APP_LAUNCHED");
                intent.setPackage("com.velnenor.vzwwifioffload");
                intent.putExtra("name", packageName);
                // Foreground priority for the receiver. A newer broadcast replaces one still
                // pending, so rapid relaunches collapse into one. The receiver still gets it even
                // if its package is in the stopped state.
                intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND
                        | Intent.FLAG_RECEIVER_REPLACE_PENDING
                        | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(intent);
            }
            return true;
        } catch (Exception e) {
            PageViewPresenter.handleActivityNotFound(context, mItem.getPackageName(), mLabel);
        }
        return false;
    }
}
