/*
 * Installs a fake icon-pack app, registers it as a resolver for the ICON_PACK intent, then opens
 * IconPacksActivity. The test checks that the list holds the default entry plus the pack, clicks
 * the pack to open its preview fragment, and presses the apply button found by its text. It then
 * checks that the pack is stored as the current icon pack with USER as its source, and that the
 * activity finished with RESULT_OK.
 */
package com.velnenor.home.iconpacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.settings.UserSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The icon-pack screen lists the installed packs; applying one makes it the user's icon pack.
 */
@RunWith(RobolectricTestRunner.class)
public class IconPacksActivityTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void applyingAListedPackSelectsIt() throws Exception {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // Installs an app with a single Main activity; that activity becomes the resolve target
        // for the icon-pack intent below.
        HomeStartTest.install(app, "com.pack.round", "com.pack.round.Main", "Round icons");
        ResolveInfo pack = new ResolveInfo();
        pack.activityInfo = app.getPackageManager().getPackageInfo("com.pack.round",
                android.content.pm.PackageManager.GET_ACTIVITIES).activities[0];
        // The intent needs CATEGORY_DEFAULT as well as the action, because the shadow matches the
        // registered intent against later queries.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(
                "com.velnenor.home.ICON_PACK").addCategory(Intent.CATEGORY_DEFAULT), pack);
        // The broadcast is followed by settle so that any work it triggers has run before the
        // activity opens.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        HomeStartTest.settle();

        Activity activity = Robolectric.setupActivity(IconPacksActivity.class);
        HomeStartTest.settle();
        // The list fragment is the one placed in the content container.
        PreferenceFragment list = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        // The default icons come first, then the installed pack.
        assertEquals(2, list.getPreferenceScreen().getPreferenceCount());
        // Preferences are keyed by package name, so the pack is found by its package.
        Preference round = list.findPreference("com.pack.round");
        assertEquals("Round icons", round.getTitle().toString());

        // Calls the click listener directly instead of simulating a tap on the list.
        round.getOnPreferenceClickListener().onPreferenceClick(round);
        HomeStartTest.settle();
        // The content fragment is looked up again because after the click the container holds the
        // preview instead of the list.
        View preview = activity.getFragmentManager().findFragmentById(android.R.id.content)
                .getView();
        findApply((ViewGroup) preview, activity.getString(R.string.home_settings_icon_pack_button_apply))
                .performClick();
        assertEquals("com.pack.round",
                UserSettings.readString(app, UserSettings.Setting.CURRENT_ICON_PACK));
        // Source USER shows the value was set by the user, not taken from a default.
        assertEquals(UserSettings.Source.USER,
                UserSettings.readSource(app, UserSettings.Setting.CURRENT_ICON_PACK));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Searches depth first through the view tree and returns the first Button whose text equals
     * the given text, or null when no such button exists. When a child group holds a match, that
     * group is searched a second time to return the match.
     */
    private static Button findApply(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup && findApply((ViewGroup) child, text) != null) {
                return findApply((ViewGroup) child, text);
            }
        }
        return null;
    }
}
