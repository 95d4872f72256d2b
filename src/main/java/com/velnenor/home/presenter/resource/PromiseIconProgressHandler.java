/*
 * Links package install sessions to promise resources. The constructor registers this object with
 * the package installer handler. For each session event, it builds app and widget promise items
 * for that session and asks the resource handler to refresh them. Content changes trigger a full
 * resource update, while progress and completion events only refresh the dynamic part. Session
 * start and replacement are ignored.
 */
package com.velnenor.home.presenter.resource;

import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.PackageInstallerHandler.InstallSession;
import com.velnenor.home.model.PackageInstallerHandler.PackageInstallerListener;
import com.velnenor.home.model.ResourceHandler;

public final class PromiseIconProgressHandler implements PackageInstallerListener {

    public final PackageInstallerHandler mPackageInstallerHandler;

    private final ResourceHandler mResourceHandler;

    public PromiseIconProgressHandler(ResourceHandler resourceHandler,
            PackageHandler packageHandler) {
        mPackageInstallerHandler = packageHandler.mPackageInstallerHandler;
        // Registering in the constructor means no separate start call is needed to receive session
        // events.
        mPackageInstallerHandler.addPackageInstallerListener(this);
        mResourceHandler = resourceHandler;
    }

    @Override
    public void onResourcesChanged(InstallSession session) {
        // The label or icon changed, so the app promise resource is always updated.
        PromiseItem promiseItem = new PromiseItem(session);
        mResourceHandler.updateResource(promiseItem);
        PromiseWidgetItem promiseWidgetItem = new PromiseWidgetItem(session);
        // The widget promise is updated only when it is already in the resource cache, so a
        // session without a cached widget resource does not create one here.
        if (mResourceHandler.mResourceCache.mResources.containsKey(promiseWidgetItem)) {
            mResourceHandler.updateResource(promiseWidgetItem);
        }
    }

    @Override
    public void onProgressChanged(InstallSession session) {
        updatePromiseResourceProgress(session);
    }

    @Override
    public void onInstallSessionReplaced(InstallSession staleSession, InstallSession newSession) {
    }

    @Override
    public void onInstallFinished(InstallSession session, boolean success, boolean aborted) {
        updatePromiseResourceProgress(session);
    }

    /**
     * Both promise kinds get a dynamic update. Unlike onResourcesChanged, no cache check is made
     * for the widget.
     */
    private void updatePromiseResourceProgress(InstallSession session) {
        PromiseItem promiseItem = new PromiseItem(session);
        mResourceHandler.updateDynamicResource(promiseItem);
        PromiseWidgetItem widgetItem = new PromiseWidgetItem(session);
        mResourceHandler.updateDynamicResource(widgetItem);
    }

    @Override
    public void onInstallStarted(InstallSession sessionInfo) {
    }

}
