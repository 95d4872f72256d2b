/*
 * Robolectric tests of the search personalization activity, where the continue card starts a
 * permission request and the result callback stores each search source's state in the privacy
 * preferences. The first test reads which permissions were asked for and answers them by hand,
 * granting contacts and denying SMS. It then declines the explanation dialog and checks the stored
 * module states and that the activity finishes. The second test rebuilds the activity, as a
 * rotation does, and checks that continue still asks for permissions. The rule wraps each test
 * with the storage setup from HomeTestSupport.
 */
package com.velnenor.home.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.search.PrivacyPreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Choosing the search sources asks for their permissions; a source whose permission is denied
 * for good is explained in a dialog and turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeSearchActivityTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void deniedSourceIsExplainedAndTurnedOff() throws Exception {
        PersonalizeSearchActivity activity =
                Robolectric.setupActivity(PersonalizeSearchActivity.class);
        HomeStartTest.settle();
        activity.findViewById(R.id.search_personalize_card_continue).performClick();
        // Robolectric records the last requestPermissions call, so the test reads the permissions
        // actually asked for instead of assuming their order or count.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_SMS));

        // Contacts are granted; messages are denied and may not be asked for again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS);
        // Builds a result array parallel to asked, GRANTED only at the READ_CONTACTS index and
        // DENIED elsewhere; for example asked = {READ_CONTACTS, READ_SMS} gives {GRANTED, DENIED}.
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = Manifest.permission.READ_CONTACTS.equals(asked[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Robolectric shows no system permission dialog, so the test calls the activity's callback
        // itself with this request code and the arrays built above.
        activity.onRequestPermissionsResult(225883, asked, results);
        // The newest dialog must be the one raised for the denied source; its positive button must
        // carry the settings label.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.search_permission_settings_button),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Declining through the negative button must still store both source states and finish the
        // activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HomeStartTest.settle();

        // States are stored as strings under keys of the form module_state_ followed by the
        // source, with the values enabled and disabled.
        SharedPreferences prefs = PrivacyPreferenceManager.getInstance(activity).getPreferences();
        assertEquals("enabled", prefs.getString("module_state_contacts", null));
        assertEquals("disabled", prefs.getString("module_state_sms", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continueAfterRotationStillAsksForPermissions() throws Exception {
        ActivityController<PersonalizeSearchActivity> controller =
                Robolectric.buildActivity(PersonalizeSearchActivity.class).setup();
        HomeStartTest.settle();
        // recreate destroys and rebuilds the activity as a configuration change does; the continue
        // button is then clicked on the new instance from controller.get().
        controller.recreate();
        HomeStartTest.settle();
        PersonalizeSearchActivity activity = controller.get();
        activity.findViewById(R.id.search_personalize_card_continue).performClick();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }
}
