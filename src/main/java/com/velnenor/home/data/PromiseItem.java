package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;

import com.velnenor.home.model.PackageInstallerHandler;

/**
 * This is an item that will be replaced with another item once the installation
 * of the package is complete. This item is used when a package is installed on user device.
 */
public class PromiseItem extends PromiseBase {

    /**
     * Creates a new PromiseItem.
     *
     * @param packageName the package name
     * @param className the activity name
     * @param sessionId the session
     */
    public PromiseItem(String packageName, String className, int sessionId) {
        super(packageName, className, sessionId);
    }

    /**
     * Creates a new PromiseItem without activity.
     *
     * @param packageName the package name
     * @param sessionId the session id
     */
    private PromiseItem(String packageName, int sessionId) {
        super(packageName, sessionId);
    }

    /**
     * Creates a new PromiseItem without activity.
     *
     * @param session The installation session.
     */
    public PromiseItem(PackageInstallerHandler.InstallSession session) {
        super(session);
    }

    /**
     * The copy constructor, used to copy an item.
     * @param other the item to copy
     */
    private PromiseItem(PromiseItem other) {
        super(other);
    }

    /**
     * Creates a copy of a placeholder item.
     *
     * @param other The placeholder.
     */
    public PromiseItem(PromisePlaceHolderItem other) {
        // Only package, class and session are taken. The new item gets a new unique id, with no
        // location or page view name from the placeholder.
        this(other.mPackageName, other.mClassName, other.mSessionId);
    }

    @Override
    public final Item create() {
        return new PromiseItem(this);
    }

    @Override
    public final Item createReplacement(int id) {
        // The id argument becomes the session id of the new item, which has no activity. Location
        // is copied; the page view name is not.
        Item newItem = new PromiseItem(mPackageName, id);
        newItem.setLocation(mLocation);
        return newItem;
    }

    @Override
    public final Intent getIntent() {
        // A null or empty class name is replaced by a fixed name, so the intent always has a
        // component class.
        String className = mClassName == null || mClassName.isEmpty()
                ? "UNKNOWN" : mClassName;
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(mPackageName, className));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        return intent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName())
                .append(" [")
                .append(mPackageName)
                .append(", ")
                .append(getPageViewLocationString())
                .append("]");

        return sb.toString();
    }
}
