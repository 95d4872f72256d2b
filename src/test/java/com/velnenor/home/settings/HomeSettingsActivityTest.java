/*
 * Checks the stage-labels switch end to end. The test waits for user settings to load, attaches a
 * listener that records each callback's method name, and opens the home settings screen. It then
 * fires the switch's change listener with the opposite of the current value. It checks the stored
 * value, its source, the static getter the launcher reads, and that the matching callback ran.
 * Last, it writes a theme value without sync and expects the user's choice to remain.
 */
package com.velnenor.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.settings.UserSettings.Setting;
import com.velnenor.home.settings.UserSettings.Source;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A switch on the home settings screen writes its setting through UserSettings, which the
 * launcher then reads and tells its listeners about.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsActivityTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void switchWritesTheSettingTheLauncherReads() {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        HomeTestSupport.waitFor(() -> app.mUserSettings.mLoaded);
        List<String> heard = new ArrayList<>();
        // A dynamic proxy stands in for every method of the listener interface: each call,
        // whatever its name, is appended to heard and returns null, and the ternary only makes the
        // lambda yield a value.
        app.mUserSettings.addUserSettingsListener((UserSettings.UserSettingsListener)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {UserSettings.UserSettingsListener.class},
                        (proxy, method, args) -> heard.add(method.getName()) ? null : null));
        HomeSettingsActivity activity = Robolectric.setupActivity(HomeSettingsActivity.class);
        // The settings fragment is taken as the first fragment the activity's fragment manager
        // holds.
        PreferenceFragment fragment =
                (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        Preference labels = fragment.findPreference(activity.getString(R.string.key_show_stage_labels));
        // The current value is read first so the test flips it whatever the default is; for
        // example, true is written as false.
        boolean shown = UserSettings.shouldShowLabelsInStage();

        // The change listener is called directly rather than by clicking the switch, and it must
        // return true, which lets a Preference accept the new value; idling the main looper then
        // lets queued work and the listener calls run before the checks.
        assertTrue(labels.getOnPreferenceChangeListener().onPreferenceChange(labels, !shown));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!shown, UserSettings.readBoolean(app, Setting.SHOW_STAGE_LABELS));
        assertEquals(Source.USER, UserSettings.readSource(app, Setting.SHOW_STAGE_LABELS));
        assertEquals(!shown, UserSettings.shouldShowLabelsInStage());
        assertTrue(heard.toString(), heard.contains("onShowLabelsInStageChanged"));

        // A theme's value does not replace the user's choice unless it is synced.
        UserSettings.writeValue(app, Setting.SHOW_STAGE_LABELS, Source.THEME, shown, false);
        // With source THEME and the last argument false, the write leaves the user's value in
        // place, so readBoolean still returns !shown.
        assertEquals(!shown, UserSettings.readBoolean(app, Setting.SHOW_STAGE_LABELS));
    }
}
