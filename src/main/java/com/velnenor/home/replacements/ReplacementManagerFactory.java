/*
 * Chooses the ReplacementManager subclass for a view name. "desktop" needs both static widget
 * managers from HomeWidgetManagerFactory to be set and the model to be a DesktopModel, or the
 * method returns null. "apptray", "stage" and "folder" share AppsReplacementManager. Any other
 * name also yields null. Each created manager gets its own ReplacementsXmlParser.
 */
package com.velnenor.home.replacements;

import android.content.Context;

import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopReplacementManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

public final class ReplacementManagerFactory {

    public static ReplacementManager createReplacementManager(Context context, PackageHandler packageHandler, Model model, String viewName) {
        ReplacementManager manager = null;
        // Switching on a String throws NullPointerException when viewName is null, so callers must
        // pass a name.
        switch (viewName) {
            case "desktop":
                HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
                HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
                if (appWidgetManager != null && advWidgetManager != null && model instanceof DesktopModel) {
                    ReplacementsXmlParser parser = new ReplacementsXmlParser(context);
                    manager = new DesktopReplacementManager(context, packageHandler, parser, appWidgetManager, advWidgetManager, (DesktopModel) model);
                } else {
                    return null;
                }
                break;
            case "apptray": //Fall through
            case "stage": //Fall through
            case "folder":
                ReplacementsXmlParser parser = new ReplacementsXmlParser(context);
                // The view name passes through unchanged and becomes the page view name on every
                // item the manager produces.
                manager = new AppsReplacementManager(context, packageHandler, viewName, parser);
                break;
        }
        return manager;
    }
}
