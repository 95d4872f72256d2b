/*
 * Builds the home-mode settings screen and checks that the my-desktop radio button is selected
 * with its explanation shown. It then clicks the automatic-desktop button, checks that both the
 * selection and the explanation follow, and presses the up item, expecting the activity to finish.
 */
package com.velnenor.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home-mode screen starts on the user's own desktop, explains the mode that is
 * picked, and its up arrow leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeModeSettingsActivityTest {

    /**
     * The first assertions expect the default selection, so they rely on the storage this rule
     * prepares.
     */
    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void showsMyDesktopAndExplainsThePickedMode() {
        HomeModeSettingsActivity activity = Robolectric.setupActivity(HomeModeSettingsActivity.class);
        RadioGroup modes = activity.findViewById(R.id.home_mode_settings_radio_group);
        TextView info = activity.findViewById(R.id.home_mode_settings_info);
        assertEquals(R.id.home_mode_settings_my_desktop, modes.getCheckedRadioButtonId());
        assertEquals(activity.getString(R.string.preference_home_mode_info_my_desktop),
                info.getText().toString());

        // Clicking the button goes through the same path as a tap, rather than checking the radio
        // group directly, and the info text is expected to change with it.
        activity.findViewById(R.id.home_mode_settings_automatic_desktop).performClick();
        assertEquals(R.id.home_mode_settings_automatic_desktop, modes.getCheckedRadioButtonId());
        assertEquals(activity.getString(R.string.preference_home_mode_info_automatic_desktop),
                info.getText().toString());

        // android.R.id.home is the id the platform gives the up arrow's menu item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
