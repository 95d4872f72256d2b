package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.HomeDebug;

/**
 * This is basically a widget without information about size and
 * the actual item on a Home surface.
 *
 * Two items are equal if they point to the same component, have the same
 * widget id and the same user.
 */
public class WidgetItem extends Item {

    public final int mAppWidgetId;

    public final UserHandle mUser;

    public final String mPackageName;

    public final String mClassName;

    /**
     * Creates a widget item with no widget id for the current user.
     *
     * @param packageName The package name of the widget.
     * @param className The class name of the widget.
     */
    private WidgetItem(String packageName, String className) {
        // A widget id of 0 is used when no widget id has been given.
        this(0, packageName, className, Process.myUserHandle());
    }

    /**
     * Creates a widget item with no widget id for the current user.
     *
     * @param packageName The package name of the widget.
     * @param className The class name of the widget.
     * @param unused Not used.
     */
    public WidgetItem(String packageName, String className, byte unused) {
        // The byte argument only gives this public constructor a signature distinct from the
        // private two-String one.
        this(packageName, className);
    }

    /**
     * For a widget we have all this information in order to be efficient.
     *
     * @param appWidgetId The widget id.
     * @param componentName The component name of the widget.
     * @param user The user the widget should be installed as.
     */
    public WidgetItem(int appWidgetId, ComponentName componentName, UserHandle user) {
        // componentName must not be null.
        this(appWidgetId, componentName.getPackageName(), componentName.getClassName(), user);
    }

    /**
     * For a widget we have all this information in order to be efficient.
     *
     * @param widget The toplevel component name.
     */
    public WidgetItem(UserComponentName widget) {
        // The widget id is 0 and the user is taken from the given name.
        this(0, widget.getPackageName(), widget.getClassName(), widget.user);
    }

    /**
     * Creates a clone of the item.
     *
     * @param item The item to clone.
     */
    private WidgetItem(WidgetItem item) {
        super(item);
        mAppWidgetId = item.mAppWidgetId;
        mPackageName = item.mPackageName;
        mClassName = item.mClassName;
        // All fields are final and copied by reference, so the clone shares the same UserHandle
        // and strings.
        mUser = item.mUser;
    }

    /**
     * For a widget we have all this information in order to be efficient.
     *
     * @param appWidgetId The widget id.
     * @param packageName The package name of the widget.
     * @param className The class name of the widget.
     * @param user The user the widget should be installed as.
     */
    public WidgetItem(int appWidgetId, String packageName, String className, UserHandle user) {
        mAppWidgetId = appWidgetId;
        mPackageName = packageName;
        mClassName = className;
        mUser = user;
    }

    @Override
    public final Item create() {
        return new WidgetItem(this);
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }

    @Override
    public final Intent getIntent() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same four fields as equals: widget id, class, package and user.
        int result = prime + mAppWidgetId;
        result = prime * result + (mClassName == null ? 0 : mClassName.hashCode());
        result = prime * result + (mPackageName == null ? 0 : mPackageName.hashCode());
        result = prime * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        WidgetItem other = (WidgetItem) o;
        // The location is not part of this comparison. Two items at different positions are equal
        // if the id, component and user match.
        if (mAppWidgetId != other.mAppWidgetId) {
            return false;
        }
        if (mClassName == null) {
            if (other.mClassName != null) {
                return false;
            }
        } else if (!mClassName.equals(other.mClassName)) {
            return false;
        }
        if (mPackageName == null) {
            if (other.mPackageName != null) {
                return false;
            }
        } else if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        if (mUser != null) {
            return mUser.equals(other.mUser);
        } else {
            return other.mUser == null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" +
                HomeDebug.getShortComponentString(mPackageName, mClassName) +
                ", widgetId=" + mAppWidgetId + ", user=" + mUser +
                ", " + getPageViewLocationString() + "]";
    }

    @Override
    public final boolean isResizable() {
        // The widget manager is held in a static field and may not be set yet. In that case the
        // widget is treated as not resizable.
        HomeAppWidgetManager widgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (widgetManager != null) {
            // Any non-zero resize mode counts as resizable.
            return (widgetManager.getResizeMode(mAppWidgetId) != 0);
        }
        return false;
    }

}
