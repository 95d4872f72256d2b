package com.velnenor.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.home.R;

/**
 * Base class for dialogs containing information about an application
 * e.g. name and icon.
 */
public class AppInfoDialogFragment extends HomeDialogFragment {

    /**
     * Creates a Bundle for the result that is fed to the registered listener when the dialog button
     * is pressed.
     *
     * @param applicationPackageName the package name of the app.
     * @param appName The class name of the app.
     * @return a filled response bundle.
     */
    protected static Bundle getResponseBundle(String applicationPackageName, String appName) {
        // These keys match those in getDialogArgumentsBundle, so a listener reads the same names
        // the dialog was created with.
        Bundle bundle = new Bundle();
        bundle.putString("applicationPackageName", applicationPackageName);
        bundle.putString("appName", appName);
        return bundle;
    }

    /**
     * Returns the icon of the application with the specified package name.
     *
     * @param context the context.
     * @param applicationPackageName the package name of the app to get the icon for.
     * @return the icon, or null if the package is not found.
     */
    protected static Drawable getIconDrawable(Context context, String applicationPackageName) {
        Drawable iconDrawable;
        // A package that cannot be found gives null instead of an exception. createAppInfoTitle
        // hides the icon view in that case.
        try {
            iconDrawable = context.getPackageManager().getApplicationIcon(applicationPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            iconDrawable = null;
        }
        return iconDrawable;
    }

    /**
     * Creates a bundle for the dialog arguments.
     *
     * @param actionId the action id of the dialog.
     * @param appLabel the app label.
     * @param applicationPackageName the package name of the app.
     * @param appName the name of the app.
     * @return the filled with contents dialog arguments bundle.
     */
    protected static Bundle getDialogArgumentsBundle(int actionId, String appLabel,
            String applicationPackageName, String appName) {
        Bundle bundle = new Bundle();
        bundle.putInt("actionId", actionId);
        bundle.putString("appLabel", appLabel);
        bundle.putString("applicationPackageName", applicationPackageName);
        bundle.putString("appName", appName);
        return bundle;
    }

    /**
     * A view with the application info as the title of an alert dialog.
     *
     * @param context the context.
     * @param appLabel the app label.
     * @param iconDrawable the icon drawable.
     * @param clickListener the listener to attach to the info button.
     * @return a view with the app label and icon.
     */
    protected static View createAppInfoTitle(final Context context, final String appLabel,
            final Drawable iconDrawable, final View.OnClickListener clickListener) {

        // The theme wrapper makes the title inflate with the AppCompat style whatever the caller's
        // context theme is. No parent is passed because the view is handed to the dialog builder
        // as its custom title.
        View title = LayoutInflater.from(new ContextThemeWrapper(context, R.style
                .AppCompatTheme)).inflate(R.layout.title_view_app_info_dialog, null);
        ImageView appIconView = (ImageView) title.findViewById(R.id.app_icon);

        // Without an icon the view is set to GONE so it takes no space. When there is an icon, the
        // label also serves as its content description.
        if (iconDrawable != null) {
            appIconView.setImageDrawable(iconDrawable);
            appIconView.setContentDescription(appLabel);
        } else {
            appIconView.setVisibility(View.GONE);
        }

        TextView appTitle = (TextView) title.findViewById(R.id.app_title);
        appTitle.setText(appLabel);

        ImageView appInfoButton = (ImageView) title.findViewById(R.id.info_icon);

        // The listener is attached as given. DisableApplicationDialogFragment uses it to dismiss
        // and open the app details screen.
        appInfoButton.setOnClickListener(clickListener);
        return title;
    }
}
