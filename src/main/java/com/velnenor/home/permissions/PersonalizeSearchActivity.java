/*
 * Launches the personalize search screen, choosing the blurred subclass when the blurred wallpaper
 * is enabled, and hosts PersonalizeSearchFragment in it. The activity and the fragment share one
 * GlobalSearchPermissionManager: the fragment stores its listener there before requesting
 * permissions, and this activity reads and clears that listener when the result arrives. It also
 * handles the result of the privacy consent screen, which the fragment starts, by storing the
 * user's choice and then finishing.
 */
package com.velnenor.home.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity hosts the {@link PersonalizeSearchFragment} which lets the user
 * choose what type of data he wants Search to store locally in order to make
 * personalized suggestions.
 */
public class PersonalizeSearchActivity extends Activity {

    /**
     * Set in onCreate and handed to the fragment, whether this activity creates it or the
     * framework restores it after recreation.
     */
    private GlobalSearchPermissionManager mGlobalSearchPermissionManager;

    /**
     * Displays the personalize search view.
     *
     * @param context The {@link Activity} which will set this activity as current screen.
     */
    public static void showPersonalizeSearchActivity(Activity context) {
        // A null, finishing or destroyed caller starts nothing, so no activity is launched from a
        // screen that is going away.
        if (context != null && !context.isFinishing() && !context.isDestroyed()) {
            Class<?> activityClass = PersonalizeSearchActivity.class;
            // The blurred subclass reapplies the blurred background in onCreate and again on each
            // configuration change.
            if (HomeApplication.getHomeWallpaperManager(context).isBlurredWallpaperEnabled()) {
                activityClass = PersonalizeSearchActivityBlurred.class;
            }
            Intent intent = new Intent(context, activityClass);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new manager is created on every onCreate, so a fragment the framework restored after
        // recreation still holds the old one until it is handed this one below.
        mGlobalSearchPermissionManager = new GlobalSearchPermissionManager();

        FragmentManager fragmentManager = getFragmentManager();
        // The lookup uses the same class-name tag as the add call below; without it, recreation
        // would add a second fragment on top of the restored one.
        Fragment fragment = fragmentManager.findFragmentByTag(PersonalizeSearchFragment.class.getName());
        if (fragment == null && !isFinishing() && !isDestroyed()) {
            PersonalizeSearchFragment personalizeSearchFragment = PersonalizeSearchFragment.newInstance();
            // Without this field the fragment's continue button skips the permission request.
            personalizeSearchFragment.mGlobalSearchPermissionManager = mGlobalSearchPermissionManager;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Adding to android.R.id.content makes the fragment fill the whole window, so this
            // activity needs no layout of its own.
            fragmentTransaction.add(android.R.id.content, personalizeSearchFragment, PersonalizeSearchFragment.class.getName());
            fragmentTransaction.commit();
        } else if (fragment instanceof PersonalizeSearchFragment) {
            ((PersonalizeSearchFragment) fragment).mGlobalSearchPermissionManager = mGlobalSearchPermissionManager;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GlobalSearchPermissionManager globalSearchPermissionManager = mGlobalSearchPermissionManager;
        // Request code used by PersonalizeSearchFragment when asking for the module permissions
        if (225883 == requestCode) {
            // A permission counts as permanently denied when it was denied and the system will no
            // longer show a rationale for it. For example, permissions [A, B] with results
            // [granted, denied] and no rationale for B give the list [B].
            List<String> permanentlyDeniedPermissions = new ArrayList<>(permissions.length);
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    permanentlyDeniedPermissions.add(permissions[i]);
                }
            }

            // The fragment's listener goes to the dialog, and that listener responds to the dialog
            // closing in the same way as to a completed request.
            if (!permanentlyDeniedPermissions.isEmpty()) {
                globalSearchPermissionManager.showPermissionPermanentlyDeniedDialog(
                        this, permanentlyDeniedPermissions, globalSearchPermissionManager.mPermissionsRequestListener);
            } else {
                // The listener is cleared after one call, so a repeated result for this request
                // code does not run the fragment's follow-up twice.
                if (globalSearchPermissionManager.mPermissionsRequestListener != null) {
                    globalSearchPermissionManager.mPermissionsRequestListener.onRequestCompleted();
                    globalSearchPermissionManager.mPermissionsRequestListener = null;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the privacy consent screen
        if (requestCode == 20) {
            // RESULT_OK and -2 both mark the welcome screen as viewed and store true and false for
            // online suggestions. Only -2 also shows the hint toast, and any other code leaves
            // both preferences untouched.
            switch (resultCode) {
                case RESULT_OK:
                    PrivacyPreferenceManager.getInstance(this).markWelcomeScreenAsViewed();
                    UserSettings.writeValue(this, UserSettings.Setting.GET_ONLINE_SUGGESTIONS, UserSettings.Source.WELCOME_SCREEN, true);
                    break;
                case -2:
                    PrivacyPreferenceManager.getInstance(this).markWelcomeScreenAsViewed();
                    Toast.makeText(this, getString(R.string.home_enable_app_recommendations_in_home_settings_hint_txt), Toast.LENGTH_LONG).show();
                    UserSettings.writeValue(this, UserSettings.Setting.GET_ONLINE_SUGGESTIONS, UserSettings.Source.WELCOME_SCREEN, false);
                    break;
                default:
                    break;
            }
            // The screen closes whatever the consent screen returned.
            finish();
        }
    }
}
