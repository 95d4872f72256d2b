/*
 * Builds the launcher's pick lists: shortcut or application entries from activity intent queries,
 * and a widget list that merges advanced widgets, installed AppWidget providers and widget
 * categories. getWidgetsInfo drives the widget path. setupAdvWidget and the installed-provider
 * loop both feed one category map through categorizeWidget, and the categories in that map are
 * appended before the label sort. getWidgetsByCategory later expands one category by rebuilding
 * each stored provider component through loadWidget and loadActivityAndProvider, then sorts them
 * by their metadata order. Every lookup except loadActivityAndProvider's uses the package manager
 * captured by the constructor.
 */
package com.sonyericsson.home.layer.cui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This manager loads and offer both Widgets and Applications.
 */
public class WidgetsAndAppsManager {
    /**
     * Sorts category members by ascending order value and places null entries after all non-null
     * ones; two nulls compare equal. Example: orders 5 and 2 give 5 - 2 = 3, so the order-2 widget
     * comes first.
     */
    private static final Comparator<WidgetInfo> sWidgetOrderComparator = new Comparator<WidgetInfo>() {

        @Override
        public int compare(WidgetInfo lhs, WidgetInfo rhs) {
            int result = 0;
            if (lhs == null && rhs != null) {
                result = 1;
            } else if (lhs != null && rhs == null) {
                result = -1;
            } else if (lhs != null && rhs != null) {
                result = lhs.getOrder() - rhs.getOrder();
            }
            return result;
        }
    };
    /**
     * Orders the combined widget and category list by label through sLabelComparator, and also
     * pushes null WidgetInfo entries to the end.
     */
    private static final Comparator<WidgetInfo> sWidgetComparator = new Comparator<WidgetInfo>() {

        @Override
        public int compare(WidgetInfo lhs, WidgetInfo rhs) {
            int result = 0;
            if (lhs == null && rhs != null) {
                result = 1;
            } else if (lhs != null && rhs == null) {
                result = -1;
            } else if (lhs != null && rhs != null) {
                result = sLabelComparator.compare(lhs.getLabel(), rhs.getLabel());
            }
            return result;
        }
    };
    /**
     * Package-visible so other classes can sort labels the same way. Null labels sort last, and
     * non-null labels use String.compareTo, which is case-sensitive, so "Zoo" sorts before
     * "apple".
     */
    static final Comparator<String> sLabelComparator = new Comparator<String>() {

        @Override
        public int compare(String lhs, String rhs) {
            int result = 0;
            if (lhs == null && rhs != null) {
                result = 1;
            } else if (lhs != null && rhs == null) {
                result = -1;
            } else if (lhs != null && rhs != null) {
                result = lhs.compareTo(rhs);
            }
            return result;
        }
    };
    private static final String TAG = "Home_WidgetsManager";
    /**
     * Metadata key prefixes read from widget receiver or activity metadata bundles; the category
     * keys drive categorizeWidget and the ordering in loadWidget.
     */
    protected static final String META_DATA_WIDGET_PREFIX = "com.sonyericsson.widget.";
    protected static final String META_DATA_CATEGORY_PREFIX = "com.sonyericsson.widget.category.";
    protected static final String META_DATA_CATEGORY_ID = META_DATA_CATEGORY_PREFIX
            + "id";
    protected static final String META_DATA_CATEGORY_LABEL = META_DATA_CATEGORY_PREFIX
            + "label";
    protected static final String META_DATA_CATEGORY_PREVIEW = META_DATA_CATEGORY_PREFIX
            + "preview";
    protected static final String META_DATA_CATEGORY_ORDER = META_DATA_CATEGORY_PREFIX
            + "order";
    protected static final String META_DATA_ADVWIDGET_PREFIX = "com.sonyericsson.advwidget.";
    /**
     * Advanced-widget keys: framework version selects the v3 path, config class names the
     * reflective availability check, and the two default span keys feed getWidgetSpan.
     */
    protected static final String META_DATA_ADVWIDGET_FRAMEWORKVERSION = META_DATA_ADVWIDGET_PREFIX
            + "frameworkversion";
    protected static final String META_DATA_ADVWIDGET_CONFIGCLASS = META_DATA_ADVWIDGET_PREFIX
            + "configclass";
    protected static final String META_DATA_ADVWIDGET_DEFAULTSPANX = META_DATA_ADVWIDGET_PREFIX
            + "defaultspanx";
    protected static final String META_DATA_ADVWIDGET_DEFAULTSPANY = META_DATA_ADVWIDGET_PREFIX
            + "defaultspany";
    /**
     * Name of the public method that isAvailable looks up by reflection on a config class; it must
     * accept a Context and a ComponentName and return a boolean.
     */
    protected static final String ADVWIDGET_CONFIG_METHOD_ISAVAILIBLE = "isAvailable";

    protected static final String SOMC_VANILLA_PACKAGE_PREFIX = "com.velnenor.";
    /**
     * Resolves to "com.velnenor.advancedwidget.", and the SEMC variant below to
     * "com.sonyericsson.advancedwidget.". Packages under these prefixes are handled as advanced
     * widgets. The shorter vanilla prefixes only decide whether a regular widget is checked for
     * category metadata.
     */
    protected static final String SOMC_ADV_WIDGET_PACKAGE_PREFIX = WidgetsAndAppsManager.SOMC_VANILLA_PACKAGE_PREFIX
            + "advancedwidget.";
    protected static final String SEMC_VANILLA_PACKAGE_PREFIX = "com.sonyericsson.";
    protected static final String SEMC_ADV_WIDGET_PACKAGE_PREFIX = WidgetsAndAppsManager.SEMC_VANILLA_PACKAGE_PREFIX
            + "advancedwidget.";

    /**
     * The context.
     */
    private Context mContext;
    /**
     * The package manager of the context.
     */
    private PackageManager mPackageManager;
    /**
     * Initializes the manager. The package manager is also saved.
     *
     * @param context Calling context
     */
    public WidgetsAndAppsManager(final Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    /**
     * Loads a list with shortcuts, either launchable activities or shortcut
     * activities.
     *
     * @param shortcutType The shortcutType, 2 for launchable applications,
     *        anything else for shortcut activities
     * @return The list with {@link ShortcutInfo}
     */
    public List<ShortcutInfo> getShortcutInfos(final int shortcutType) {
        List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
        /* select activities, all or only launchable? Launchable seems fine! */
        Intent filterIntent;
        // TYPE_APPLICATION queries MAIN activities in the LAUNCHER category; any other type value
        // queries activities that handle ACTION_CREATE_SHORTCUT.
        if (ShortcutInfo.TYPE_APPLICATION == shortcutType) {
            filterIntent = new Intent(Intent.ACTION_MAIN);
            filterIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            filterIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        }
        // Flags of 0 mean the result is filtered only by the intent match.
        List<ResolveInfo> resolveInfos = mPackageManager.queryIntentActivities(
                filterIntent, 0);
        /* order */
        Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(
                mPackageManager));
        // Sorting by display name happens before labels are copied, so the returned list keeps
        // that order.
        for (ResolveInfo resolveInfo : resolveInfos) {
            CharSequence labelChars = resolveInfo.loadLabel(mPackageManager);
            String label;
            // A null label falls back to the activity's class name, so every ShortcutInfo gets a
            // non-null label.
            if (labelChars != null) {
                label = labelChars.toString();
            } else {
                label = resolveInfo.activityInfo.name;
            }
            shortcuts.add(new ShortcutInfo(resolveInfo, label, shortcutType));
        }
        return shortcuts;
    }

    /**
     * Loads the list of usable and installed widgets.
     *
     * @return List containing all user facing appWidgets and
     *         {@link CategoryInfo}s.
     */
    public List<WidgetInfo> getWidgetsInfo() {
        // widgetDataList collects plain and advanced widgets first and categories last.
        // categoryMap is keyed by the lower-cased category id and is shared by both scans, so a
        // category declared by an advanced widget and by a regular provider becomes one entry.
        ArrayList<WidgetInfo> widgetDataList = new ArrayList<WidgetInfo>();
        Map<String, CategoryInfo> categoryMap = new HashMap<String, CategoryInfo>();

        ApplicationInfo home = mContext.getApplicationInfo();
        int uid = home.uid;
        // Only packages that share the home application's uid are scanned for advanced widgets;
        // getPackagesForUid can return null, which skips this scan.
        String[] homeUidPackages = mPackageManager.getPackagesForUid(uid);
        if (homeUidPackages != null) {
            for (String packageName : homeUidPackages) {
                // Packages matching neither advanced-widget prefix are ignored here and can appear
                // only through the installed-provider loop below.
                if (packageName.startsWith(SEMC_ADV_WIDGET_PACKAGE_PREFIX)
                        || packageName.startsWith(SOMC_ADV_WIDGET_PACKAGE_PREFIX)) {
                    setupAdvWidget(widgetDataList, categoryMap, packageName);
                }
            }
        }

        /*
         * query widgets, add vanilla widgets and categorize with "android.
         * appwidget.provider"
         */
        AppWidgetManager hostView = AppWidgetManager.getInstance(mContext);
        List<AppWidgetProviderInfo> widgetInfos = hostView
                .getInstalledProviders();
        for (AppWidgetProviderInfo widget : widgetInfos) {
            boolean added = false;
            ComponentName componentName = widget.provider;
            // Only providers under the two shorter prefixes are checked for category metadata; all
            // other providers go straight in as plain widgets. The advanced prefixes start with
            // these, so such packages are checked as well.
            if (componentName.getPackageName().startsWith(SEMC_VANILLA_PACKAGE_PREFIX)
                    || componentName.getPackageName().startsWith(SOMC_VANILLA_PACKAGE_PREFIX)) {
                try {
                    ActivityInfo info = mPackageManager.getReceiverInfo(
                            componentName,
                            PackageManager.GET_META_DATA);
                    // categorizeWidget returns true when the receiver declares a category id, and
                    // the provider is then shown only inside its category, not as a separate
                    // entry.
                    added = categorizeWidget(info, categoryMap);
                } catch (NameNotFoundException e) {
                    // A failed receiver lookup is logged and leaves added false, so the provider
                    // still appears as a plain widget.
                    Log.e(TAG, "NameNotFoundException " + e.getMessage());
                }
            }

            if (!added) {
                WidgetInfo widgetInfo = new WidgetInfo(
                        WidgetInfo.WIDGET_TYPE_VANILLA_WIDGET,
                        widget);
                // getVanillaSpanXY may return null, and then the spans are left as WidgetInfo sets
                // them.
                int[] span = WidgetInfo.getVanillaSpanXY(mContext, widget);
                if (null != span) {
                    widgetInfo.setSpanX(span[0]);
                    widgetInfo.setSpanY(span[1]);
                }
                widgetDataList.add(widgetInfo);
            }
        }

        /* Add CategoryInfo objects to the list */
        ArrayList<CategoryInfo> categories = new ArrayList<CategoryInfo>(
                categoryMap.values());
        // Categories are added after all widgets, and the label sort then interleaves them with
        // the widgets.
        for (final CategoryInfo category : categories) {
            widgetDataList.add(category);
        }

        /* order data list by label */
        Collections.sort(widgetDataList, sWidgetComparator);

        return widgetDataList;
    }

    /**
     * Helper for Advanced widgets setup, distinguishing between legacy and
     * non-legacy ones
     *
     * @param widgetDataList Complete list of widgets
     * @param categoryMap List of categories
     * @param packageName The package to be parsed
     */
    private void setupAdvWidget(ArrayList<WidgetInfo> widgetDataList,
            Map<String, CategoryInfo> categoryMap,
            String packageName) {
        try {
            // Both flags are required: activities supply the widget entries and metadata supplies
            // the advanced-widget keys read for each of them.
            PackageInfo packageInfo = mPackageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                            | PackageManager.GET_ACTIVITIES);
            // Packages without application info, or with a disabled application, contribute
            // nothing.
            if (packageInfo.applicationInfo != null) {
                if (packageInfo.applicationInfo.enabled) {
                    // A package gets one legacy entry only when none of its metadata-bearing
                    // activities is either an available v3 widget or reported unavailable; either
                    // case clears this flag.
                    boolean addLegacy = true;
                    if (packageInfo.activities != null) {
                        for (ActivityInfo info : packageInfo.activities) {
                            if (info.metaData != null) {
                                // Bundle.getFloat returns 0 for a missing key, so activities
                                // without a framework version never take the v3 path. Example:
                                // available at 2.5 keeps the legacy entry, while available at 3.0
                                // adds a v3 widget and drops it.
                                float frameworkVersion = info.metaData
                                        .getFloat(META_DATA_ADVWIDGET_FRAMEWORKVERSION);
                                // Availability is checked before the version, so the config class
                                // of every metadata-bearing activity is loaded, even for pre-v3
                                // activities.
                                if (isAvailable(info)) {
                                    if (3.f <= frameworkVersion) {
                                        addLegacy = false;
                                        addAdvWidgetV3(info, categoryMap,
                                                widgetDataList);
                                    }
                                } else {
                                    // an unavailable widget means we don't
                                    // want to add the legacy widget
                                    addLegacy = false;
                                }
                            }
                        }
                    }
                    if (addLegacy) {
                        // The legacy entry stands for the whole package: its component has an
                        // empty class name, and its icon and label come from the application.
                        AdvWidgetProviderInfo capproviderInfo = new AdvWidgetProviderInfo();
                        capproviderInfo.provider = new ComponentName(
                                packageInfo.packageName, "");
                        capproviderInfo.icon = packageInfo.applicationInfo.icon;
                        capproviderInfo.label = mPackageManager.getApplicationLabel(
                                packageInfo.applicationInfo).toString();
                        WidgetInfo widgetInfo = new WidgetInfo(
                                WidgetInfo.WIDGET_TYPE_ADVWIDGET_LEGACY,
                                capproviderInfo);
                        widgetDataList.add(widgetInfo);
                    }

                }
            }
        } catch (NameNotFoundException e) {
            // A package that vanishes between the uid lookup and this call is logged and skipped
            // without adding anything.
            Log.e(TAG, "NameNotFoundException " + e.getMessage());
        }
    }

    /**
     * Called prior to adding an advanced widget.
     *
     * @param appWidget The widget as an Activity
     * @return true if widget is available, false if the widget's config class
     *         reports it as not available or cannot be loaded or called.
     */
    private boolean isAvailable(final ActivityInfo appWidget) {
        // Defaults to available, so an activity with no metadata or no config class name counts as
        // available.
        boolean available = true;
        Bundle metaData = appWidget.metaData;
        if (metaData != null) {
            String clazzName = metaData.getString(META_DATA_ADVWIDGET_CONFIGCLASS);
            if (clazzName != null) {
                try {
                    /* get other package context */
                    Context otherPackageContext = mContext
                            .createPackageContext(appWidget.packageName,
                                    Context.CONTEXT_INCLUDE_CODE
                                            | Context.CONTEXT_IGNORE_SECURITY);
                    ClassLoader classLoader = otherPackageContext
                            .getClassLoader();
                    Class<?> configClass = classLoader.loadClass(clazzName);
                    // newInstance needs an accessible no-argument constructor; without one the
                    // catch below marks the widget unavailable.
                    Object configObject = configClass.newInstance();
                    Method availableMethod = configClass.getMethod(
                            ADVWIDGET_CONFIG_METHOD_ISAVAILIBLE,
                            Context.class, ComponentName.class);
                    // The config object receives the other package's context and the full
                    // component of this widget. A null return fails the Boolean unboxing, and that
                    // exception is caught below as well.
                    available = (Boolean) availableMethod.invoke(
                            configObject,
                            otherPackageContext, new ComponentName(
                                    appWidget.packageName, appWidget.name));
                } catch (Exception e) {
                    // Any failure while loading or calling the config class makes the widget
                    // unavailable: a missing package, class, constructor or method, or an
                    // exception thrown inside isAvailable.
                    Log.w(TAG,
                            "Cannot load or call Config class" + e.getMessage());
                    available = false;
                }
            }
        }
        return available;
    }

    /**
     * Checks if the passed Widget belongs to either an existing Category or a
     * new one.
     *
     * @param widget containing the widget metadata
     * @param categoryMap the map containing all categories with categoryID as
     *            the key
     * @return true if adding widget was successful.
     */
    private boolean categorizeWidget(final ActivityInfo widget,
            final Map<String, CategoryInfo> categoryMap) {
        boolean added = false;
        Bundle metaData = widget.metaData;
        if (metaData != null) {
            // Without a category id the map is left untouched and false is returned, so the caller
            // treats the widget as uncategorized.
            String categoryID = metaData.getString(META_DATA_CATEGORY_ID);
            if (categoryID != null) {
                // Ids are lower-cased both for lookup and for storage, so "Clock" and "clock" end
                // up in one category.
                CategoryInfo categoryInfo = categoryMap.get(categoryID
                        .toLowerCase());
                if (categoryInfo == null) {
                    categoryInfo = new CategoryInfo(categoryID.toLowerCase());
                    categoryMap.put(categoryID.toLowerCase(), categoryInfo);
                }

                /* get label */
                if (categoryInfo.getLabel() == null) {
                    int labelID = metaData.getInt(META_DATA_CATEGORY_LABEL);
                    if (labelID != 0) {
                        CharSequence label = mPackageManager.getText(
                                widget.packageName, labelID,
                                widget.applicationInfo);
                        if (label != null) {
                            categoryInfo.setLabel(label.toString());
                        }
                    }
                }

                /* icon resource id */
                if (categoryInfo.getIconResourceId() == 0) {
                    int resourceId = metaData
                            .getInt(META_DATA_CATEGORY_PREVIEW);
                    if (resourceId != 0) {
                        categoryInfo.setIconResourceId(resourceId);
                        categoryInfo.setIconPackageName(widget.packageName);
                    }
                }

                // Each member also gets a light provider record: its package with an empty class
                // name, its activity icon as preview image, and its label.
                AppWidgetProviderInfo capproviderInfo = new AppWidgetProviderInfo();
                capproviderInfo.provider = new ComponentName(
                        widget.packageName, "");
                capproviderInfo.previewImage = widget.icon;
                CharSequence label = widget.loadLabel(mPackageManager);
                if (label != null) {
                    capproviderInfo.label = label.toString();
                }
                categoryInfo.mProviders.add(capproviderInfo);
                // The full component is stored as well, and getWidgetsByCategory rebuilds the
                // category's members from these components.
                categoryInfo.addAdvWidgetProvider(new ComponentName(widget.packageName,
                        widget.name));

                added = true;
            }
        }
        return added;
    }

    /**
     * Adds an Advanced widget in the v3 framework, either to its category or
     * as a widget of its own.
     *
     * @param widget containing the widget metadata
     * @param categoryMap the map containing all categories with categoryID as
     *            the key
     * @param widgetDataList Complete list of widgets
     */
    private void addAdvWidgetV3(final ActivityInfo widget,
            final Map<String, CategoryInfo> categoryMap,
            ArrayList<WidgetInfo> widgetDataList) {
        boolean added;
        // A widget that declares a category is shown only through that category, so the standalone
        // entry below is built only when categorizeWidget returns false.
        added = categorizeWidget(widget, categoryMap);

        if (!added) {
            Bundle metaData = widget.metaData;
            AdvWidgetProviderInfo capproviderInfo = new AdvWidgetProviderInfo();
            capproviderInfo.previewImage = widget.icon;
            CharSequence label = widget.loadLabel(mPackageManager);
            if (label != null) {
                capproviderInfo.label = label.toString();
            }
            // Unlike the legacy entry, a v3 widget is identified by its full component, package
            // plus activity class.
            capproviderInfo.provider = new ComponentName(widget.packageName,
                    widget.name);
            WidgetInfo widgetInfo = new WidgetInfo(
                    WidgetInfo.WIDGET_TYPE_ADVWIDGET,
                    capproviderInfo);

            // getWidgetSpan reads the default spans from metadata, so this path assumes metaData
            // is present, which setupAdvWidget checks before calling.
            int[] span = getWidgetSpan(widget, metaData);
            widgetInfo.setSpanX(span[0]);
            widgetInfo.setSpanY(span[1]);
            widgetDataList.add(widgetInfo);
        }
    }

    /**
     * Loads the widgets whose providers belong to the given category, ordered
     * by their category order.
     *
     * @param category The Category containing the widget providers
     * @return The list of user facing widgets contained in the category
     */
    public List<WidgetInfo> getWidgetsByCategory(final CategoryInfo category) {
        ArrayList<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
        // The components were stored by categorizeWidget, one per member widget.
        ComponentName[] providers = category.getAdvWidgetProviders();
        Context context = mContext;
        WidgetInfo widget;
        for (ComponentName provider : providers) {
            // loadWidget returns null when no provider info could be built, and the order
            // comparator places such entries at the end.
            widget = loadWidget(context, provider);
            widgets.add(widget);
        }
        Collections.sort(widgets, sWidgetOrderComparator);
        return widgets;
    }

    private WidgetInfo loadWidget(Context context, ComponentName provider) {
        final String packageName = provider.getPackageName();
        Pair<ActivityInfo, AppWidgetProviderInfo> pair = loadActivityAndProvider(
                context, provider);
        ActivityInfo activityInfo = pair.first;
        AppWidgetProviderInfo appWidgetProviderInfo = pair.second;

        int type;
        // Spans stay 0 when no metadata or vanilla span is available.
        int spanX = 0;
        int spanY = 0;
        // The package prefix alone decides the type; it must match the branch in
        // loadActivityAndProvider so the provider info and span source agree.
        if (packageName.startsWith(SEMC_ADV_WIDGET_PACKAGE_PREFIX)
                || packageName.startsWith(SOMC_ADV_WIDGET_PACKAGE_PREFIX)) {
            type = WidgetInfo.WIDGET_TYPE_ADVWIDGET;
            // activityInfo is null when the lookup failed, and the span lookup is then skipped.
            Bundle metaData = activityInfo != null ? activityInfo.metaData : null;
            if (metaData != null) {
                int spans[] = getWidgetSpan(activityInfo, metaData);
                spanX = spans[0];
                spanY = spans[1];
            }
        } else {
            type = WidgetInfo.WIDGET_TYPE_VANILLA_WIDGET;
            // Vanilla spans come from WidgetInfo.getVanillaSpanXY using the provider info, and a
            // null result leaves spans at 0.
            int[] span = WidgetInfo.getVanillaSpanXY(mContext,
                    appWidgetProviderInfo);
            if (null != span) {
                spanX = span[0];
                spanY = span[1];
            }
        }

        WidgetInfo widgetInfo = null;
        // Without provider info no WidgetInfo is built and null is returned.
        if (appWidgetProviderInfo != null) {
            widgetInfo = new WidgetInfo(type, appWidgetProviderInfo);
            if (activityInfo != null) {
                Bundle metaData = activityInfo.metaData;
                if (metaData != null) {
                    // A missing order key falls back to WidgetInfo.DEFAULT_ORDER, and that order
                    // is what sWidgetOrderComparator sorts on.
                    int order = metaData.getInt(META_DATA_CATEGORY_ORDER, WidgetInfo.DEFAULT_ORDER);
                    widgetInfo.setOrder(order);
                }
            }
            widgetInfo.setSpanX(spanX);
            widgetInfo.setSpanY(spanY);
        }

        return widgetInfo;
    }

    private Pair<ActivityInfo, AppWidgetProviderInfo> loadActivityAndProvider(
            Context context, ComponentName provider) {
        // This method uses the passed context's package manager rather than the one stored by the
        // constructor.
        PackageManager packageManager = context.getPackageManager();
        final String packageName = provider.getPackageName();
        ActivityInfo activityInfo = null;
        AppWidgetProviderInfo appWidgetProviderInfo = null;
        try {
            // For advanced widgets the provider info is built from the activity itself: its icon
            // becomes the preview image and its label is copied over.
            if (packageName.startsWith(SEMC_ADV_WIDGET_PACKAGE_PREFIX)
                    || packageName.startsWith(SOMC_ADV_WIDGET_PACKAGE_PREFIX)) {
                activityInfo = packageManager.getActivityInfo(provider,
                        PackageManager.GET_META_DATA);
                appWidgetProviderInfo = new AdvWidgetProviderInfo();
                appWidgetProviderInfo.previewImage = activityInfo.icon;
                appWidgetProviderInfo.provider = provider;
                CharSequence label = activityInfo.loadLabel(packageManager);
                if (label != null) {
                    appWidgetProviderInfo.label = label.toString();
                }
            } else {
                /* fetching widget info */
                List<AppWidgetProviderInfo> widgets = AppWidgetManager
                        .getInstance(mContext).getInstalledProviders();
                for (AppWidgetProviderInfo widgetProviderInfo : widgets) {
                    if (provider.equals(widgetProviderInfo.provider)) {
                        activityInfo = packageManager.getReceiverInfo(
                                provider, PackageManager.GET_META_DATA);
                        appWidgetProviderInfo = widgetProviderInfo;
                    }
                }
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return new Pair<ActivityInfo, AppWidgetProviderInfo>(activityInfo, appWidgetProviderInfo);
    }

    /**
     * Gets either the literal Span x/y from metadata or a resolved value in the
     * case of supporting several cell heights/widths on different densities of
     * screen.
     *
     * @param widgetInfo the ActivityInfo for the widget
     * @param metaData the bundle fetched from the info
     * @return an int[]{x,y}
     */
    private int[] getWidgetSpan(final ActivityInfo widgetInfo,
            final Bundle metaData) {
        // Missing keys read as 0 through Bundle.getInt, which gives a span of {0, 0}.
        int[] span = new int[2];
        try {
            int spanXInt = metaData.getInt(META_DATA_ADVWIDGET_DEFAULTSPANX);
            int spanYInt = metaData.getInt(META_DATA_ADVWIDGET_DEFAULTSPANY);

            // Values greater than 4 on both axes are treated as integer resource ids and resolved
            // in the widget's own resources. Otherwise both values are used literally:
            // defaultspanx 2 and defaultspany 1 give {2, 1}. If only one value exceeds 4, both are
            // still used literally.
            if (spanXInt > 4 && spanYInt > 4) {
                /* the span is a resource, get integer */
                Resources widgetResources = mPackageManager.getResourcesForApplication(widgetInfo.applicationInfo);
                span[0] = widgetResources.getInteger(spanXInt);
                span[1] = widgetResources.getInteger(spanYInt);
            } else {
                /* the span is not a resource, use literal */
                span[0] = metaData.getInt(META_DATA_ADVWIDGET_DEFAULTSPANX);
                span[1] = metaData.getInt(META_DATA_ADVWIDGET_DEFAULTSPANY);
            }
        } catch (NameNotFoundException e) {
            /* the resources could not be loaded, use the literal values */
            span[0] = metaData.getInt(META_DATA_ADVWIDGET_DEFAULTSPANX);
            span[1] = metaData.getInt(META_DATA_ADVWIDGET_DEFAULTSPANY);
        }
        return span;
    }

}
