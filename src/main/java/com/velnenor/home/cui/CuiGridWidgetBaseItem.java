package com.velnenor.home.cui;

import android.os.UserHandle;

import com.velnenor.home.data.WidgetItem;

/**
 * A base class for CUI widget items.
 */
public abstract class CuiGridWidgetBaseItem extends WidgetItem {

    /**
     * To be implemented by child classes, for getting the label for the widget
     * item.
     * @return The widget label.
     */
    abstract public String getLabel();

    /**
     * To be implemented by child classes, to return whatever icon resource id
     * is associated to the widget.
     * @return The icon resource id
     */
    abstract public int getIconResourceId();

    /**
     * To be implemented by child classes, to return whatever package name the
     * resource is stored in
     * @return The package name of this resource
     */
    abstract public String getIconPackageName();

    /**
     * Constructor.
     * @param packageName the package name of the widget.
     * @param className the class name of the widget.
     */
    public CuiGridWidgetBaseItem(final String packageName, final String className) {
        // Defaults the owner to the user of the current process.
        this(packageName, className, android.os.Process.myUserHandle());
    }

    /**
     * Constructor.
     * @param packageName the package name of the widget.
     * @param className the class name of the widget.
     * @param userHandle the user handle of the owner
     */
    public CuiGridWidgetBaseItem(final String packageName, final String className,
            final UserHandle userHandle) {
        // Every CUI widget item passes 0 as the first WidgetItem argument; only package, class and
        // user vary.
        super(0, packageName, className, userHandle);
    }
}
