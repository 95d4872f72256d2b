package com.velnenor.home.data;

import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.ui.widget.AdvWidgetProviderInfo;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.HomeDebug;

import java.util.HashMap;
import java.util.UUID;

/**
 * An item representing a widget.
 */
public class AdvWidgetItem extends Item {

    /**
     * The packagename for this item.
     */
    public final String mPackageName;
    /**
     * The name of the activity
     */
    public final String mClassName;

    /**
     * The app widget.
     */
    public final UUID mAdvWidgetId;

    /**
     * The customization map for this item.
     */
    public final HashMap<String, String> mCustomizationMap;

    /*
     * The user who owns this activity. This is always the user owning the
     * process.
     */
    private final UserHandle mUser;

    /**
     * Creates a new AdvWidgetItem
     * @param packageName the package name
     * @param className the activity name
     * @param appWidgetId the id
     */
    public AdvWidgetItem(String packageName, String className, UUID appWidgetId) {
        // Delegates with no customization, which is stored as null.
        this(packageName, className, appWidgetId, null);
    }

    /**
     * Creates a new AdvWidgetItem
     * @param packageName the package name
     * @param className the activity name
     * @param appWidgetId the id
     * @param customizationMap the customization for this item.
     */
    public AdvWidgetItem(String packageName, String className, UUID appWidgetId,
            HashMap<String, String> customizationMap) {
        mAdvWidgetId = appWidgetId;
        mPackageName = packageName;
        mClassName = className;
        // The user is always the process user and cannot be passed in.
        mUser = Process.myUserHandle();
        // An empty map is stored as null, so "no customization" has one form. A non-empty map is
        // kept by reference, not copied.
        mCustomizationMap = (customizationMap == null || customizationMap.isEmpty()) ? null
                : customizationMap;
    }

    /**
     * The copy constructor, used to copy an item.
     * @param other the item to copy
     */
    private AdvWidgetItem(AdvWidgetItem other) {
        super(other);
        mPackageName = other.mPackageName;
        mClassName = other.mClassName;
        mAdvWidgetId = other.mAdvWidgetId;
        // The copy shares the same customization map instance with the original.
        mCustomizationMap = other.mCustomizationMap;
        mUser = other.mUser;
    }

    @Override
    public final Item create() {
        return new AdvWidgetItem(this);
    }

    @Override
    public final Intent getIntent() {
        // Widgets have no launch intent, so callers must handle null.
        return null;
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
    }

    /**
     * Only widget id, class and package are hashed, matching equals. User and customization map
     * are ignored by both.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAdvWidgetId == null) ? 0 : mAdvWidgetId.hashCode());
        result = prime * result + ((mClassName == null) ? 0 : mClassName.hashCode());
        result = prime * result + ((mPackageName != null) ? mPackageName.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        AdvWidgetItem other = (AdvWidgetItem) obj;

        // Each field is compared null-safely, and null equals null.
        if (mAdvWidgetId == null) {
            if (other.mAdvWidgetId != null) {
                return false;
            }
        } else if (!mAdvWidgetId.equals(other.mAdvWidgetId)) {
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
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName())
                .append(" [")
                .append(HomeDebug.getShortComponentString(mPackageName, mClassName))
                .append(", widgetId=")
                .append(mAdvWidgetId)
                .append(", ")
                .append(getPageViewLocationString())
                .append("]");

        return sb.toString();
    }

    @Override
    public final boolean isResizable() {
        // Resizability is read live from the registered widget. It is false when the manager is
        // not set, the id is not registered, or the widget has no provider info.
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (manager == null) {
            return false;
        }
        HomeAdvWidget widget = manager.mRegisteredWidgets.get(mAdvWidgetId);
        if (widget == null) {
            return false;
        }
        AdvWidgetProviderInfo advInfo = widget.mAdvWidgetProviderInfo;
        if (advInfo == null) {
            return false;
        }
        // A resize mode of 0 means the widget can not be resized.
        return advInfo.resizeMode != 0;
    }
}
