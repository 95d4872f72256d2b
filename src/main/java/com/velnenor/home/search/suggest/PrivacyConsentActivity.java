/*
 * Shows the welcome screen fragment to ask for privacy consent and reports the answer as the
 * activity result. The static starter picks the blurred subclass when blurred wallpaper is on, and
 * starts it for a result with request code 20. The result starts as cancelled, and back presses
 * and onPause also finish with cancelled. An acceptance stores the accepted version, updates
 * SomcFabric and broadcasts an activation notice before finishing with RESULT_OK, while a decline
 * finishes with -2.
 */
package com.velnenor.home.search.suggest;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.permissions.WelcomeScreenFragment;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.statistics.SomcFabric;

/**
 * An activity for the purpose of requesting user consent to privacy policy. The consent can either
 * be granted or not. The result of this activity will return RESULT_OK if consent was given, and
 * a result code of -2 if consent was declined.
 */
public class PrivacyConsentActivity extends Activity implements
        WelcomeScreenFragment.WelcomeScreenListener {

    /**
     * Starts the activity.
     *
     * @param activity the context.
     */
    public static void showPrivacyConsentActivity(Activity activity) {
        // When the caller can no longer start activities, nothing is launched.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Class<?> cls = PrivacyConsentActivity.class;
        if (HomeApplication.getHomeWallpaperManager(activity).isBlurredWallpaperEnabled()) {
            cls = PrivacyConsentActivityBlurred.class;
        }
        // The caller gets the result in onActivityResult under request code 20.
        activity.startActivityForResult(
                new Intent(activity, cls),
                20);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pre-set result to cancelled.
        setResult(Activity.RESULT_CANCELED);

        FragmentManager fm = getFragmentManager();
        // The tag check stops a second copy being added when the activity is recreated with its
        // fragments restored.
        if (fm.findFragmentByTag(WelcomeScreenFragment.class.getName()) == null) {
            if (!isFinishing() && !isDestroyed()) {
                WelcomeScreenFragment welcomeScreenFragment = WelcomeScreenFragment.newInstance();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(android.R.id.content, welcomeScreenFragment,
                        WelcomeScreenFragment.class.getName());
                transaction.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After super finishes the activity, the result is set to cancelled and finish is called
        // again.
        super.onBackPressed();
        setResultAndFinish(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen by any route ends it as cancelled, so the consent request never stays
        // in the background.
        setResultAndFinish(Activity.RESULT_CANCELED);
    }

    @Override
    public final void onWelcomeScreenFinished(boolean success) {
        if (success) {
            // Accepted privacy policy
            PrivacyPreferenceManager.getInstance(this)
                    .setHomePrivacyAcceptedVersion(20);
            SomcFabric.updateCrashlyticsAvailability(getApplicationContext());
            // The success flag is true here, so the activation broadcast is the one sent.
            notifyXperiaServicesAppRecommendationsChanged(success, getApplicationContext());
        }
        setResultAndFinish(success ? RESULT_OK : -2);
    }

    /**
     * setResult is called before finish so the code is in place when the activity finishes.
     */
    private void setResultAndFinish(int resultCode) {
        setResult(resultCode);
        finish();
    }

    public static void notifyXperiaServicesAppRecommendationsChanged(boolean success,
            Context context) {
        Intent intent;
        // The flag picks between the activation and deactivation action.
        if (success) {
            intent = new Intent("com.velnenor.xperiaservices.intent.action."
                    + "ACTION_NOTIFY_ACTIVATION");
        } else {
            intent = new Intent("com.velnenor.xperiaservices.intent.action."
                    + "ACTION_NOTIFY_DEACTIVATION");
        }
        // Limiting the broadcast to one package means only that receiver gets it, and the extra
        // tells it which app sent it.
        intent.setPackage("com.velnenor.xperiaservices");
        // Put the package name of this app in the intent
        intent.putExtra("package-name", context.getPackageName());
        context.sendBroadcast(intent);
    }
}
