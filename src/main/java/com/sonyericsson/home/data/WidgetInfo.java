package com.sonyericsson.home.data;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;

/**
 * A data representation of a widget item.
 */
public class WidgetInfo extends Info {

    private final int mAppWidgetId;

    private final String mPackageName;

    private final String mName;


    /**
     * Creates a new widget item.
     */
    public WidgetInfo(int appWidgetId, String className, String packageName) {
        // Note the parameter order: class name comes before package name, which differs from the
        // field order.
        mAppWidgetId = appWidgetId;
        mPackageName = packageName;
        mName = className;
    }

    /**
     * Gets the app widget id of this item.
     *
     * @return The id of this item.
     */
    public int getId() {
        return mAppWidgetId;
    }

    @Override
    public Intent getIntent() {
        // A widget item has no launch intent.
        return null;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Gets the class name of this item
     *
     * @return The class name of this item
     */
    public String getName() {
        return mName;
    }


    @Override
    public boolean isInteractive() {
        return true;
    }

    /**
     * Factory for creating {@link WidgetInfo} objects.
     */
    public static class WidgetInfoFactory extends NodeFactory {

        /** Key for the data version. */
        private static final String KEY_VERSION = "version";
        /** Key for the id (Widget). */
        private static final String KEY_ID = "id";
        /** Key for the package name (Widget). */
        private static final String KEY_PACKAGE_NAME = "package_name";
        /** Key for the name of the widget */
        private static final String KEY_NAME = "name";

        /** Version of the parser data. */
        private static final int VERSION = 1;

        private Context mContext;

        /**
         * Create a new {@code WidgetInfoFactory}.
         *
         * @param context Context
         */
        public WidgetInfoFactory(Context context) {
            mContext = context;
        }

        @Override
        public Object fromNode(Node n) {
            // 0 is the fallback value passed to getInt for a node without an id.
            int id = n.getInt(KEY_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            String packageName = n.getString(KEY_PACKAGE_NAME);
            String name = n.getString(KEY_NAME);

            // Nodes written by toNode for a WidgetInfo with a null name carry no name key, so the
            // provider class is looked up again by widget id.
            if (name == null) {
                name = getNameFromAppWidgetManager(id);
            }

            return new WidgetInfo(id, name, packageName);
        }

        /**
         * Attempts to fetch the name of the provider from the AppWidgetManager.
         *
         * @param id The id of the widget to find the name of.
         * @return Name of the provider if found, empty string otherwise.
         */
        private String getNameFromAppWidgetManager(int id) {
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(mContext);

            AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager
                    .getAppWidgetInfo(id);

            if (appWidgetProviderInfo != null) {
                // Only the provider's class name is taken. The package name still comes from the
                // stored node.
                return appWidgetProviderInfo.provider.getClassName();
            } else {
                // The empty string is non-null, so SyncHelper's widget checks treat the item as
                // having a class name and build a component from it.
                return "";
            }
        }

        @Override
        public Node toNode(Object in) {
            WidgetInfo w = (WidgetInfo) in;
            Node n = new Node();
            n.put(KEY_VERSION, VERSION);
            n.put(KEY_ID, w.mAppWidgetId);
            n.put(KEY_PACKAGE_NAME, w.mPackageName);
            // A null name is omitted rather than stored. fromNode then falls back to the
            // AppWidgetManager lookup.
            if (w.mName != null) {
                n.put(KEY_NAME, w.mName);
            }
            return n;
        }
    }

}
