package com.velnenor.home.data;

import com.velnenor.home.model.PackageInstallerHandler;

/**
 * An item that has a promise to be replaced with a real object in the future.
 */
public class PromiseWidgetItem extends PromiseBase {

    /**
     * Creates a new instance with the given package, class and session id.
     */
    public PromiseWidgetItem(String packageName, String className, int sessionId) {
        super(packageName, className, sessionId);
    }

    /**
     * Creates a new instance with only a package name and session id.
     */
    private PromiseWidgetItem(String packageName, int sessionId) {
        super(packageName, sessionId);
    }

    /**
     * Constructs the promise item from a session.
     */
    public PromiseWidgetItem(PackageInstallerHandler.InstallSession session) {
        super(session);
    }

    /**
     * Creates a clone of this item.
     */
    private PromiseWidgetItem(PromiseWidgetItem item) {
        super(item);
    }

    @Override
    public final Item create() {
        return new PromiseWidgetItem(this);
    }

    /**
     * Creates a replacement for this, with the same package name and location.
     *
     * @param sessionId The session id to use for the replacement item.
     * @return A new promised item that is the replacement for this item.
     */
    @Override
    public final Item createReplacement(int sessionId) {
        // The replacement is built from the package name and the new session id only, so the class
        // name is not carried over. The location is copied so the replacement takes the same spot.
        PromiseWidgetItem promisedItem = new PromiseWidgetItem(mPackageName, sessionId);
        promisedItem.setLocation(mLocation);
        return promisedItem;
    }

}
