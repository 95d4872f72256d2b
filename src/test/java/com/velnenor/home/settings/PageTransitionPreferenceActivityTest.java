/*
 * Opens the page-transition screen once settings have loaded. It checks that the screen lists one
 * preference for each PageTransition value and that at least one preview animation is in the view
 * tree. It then clicks the WINDMILL entry and expects that transition to become current. The
 * recursive helper walks the decor view and counts the views whose background is a frame
 * animation.
 */
package com.velnenor.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.settings.UserSettings.PageTransition;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page-transition screen previews each transition and makes the chosen one the launcher's.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTransitionPreferenceActivityTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void choosingATransitionSetsIt() {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        HomeTestSupport.waitFor(() -> app.mUserSettings.mLoaded);
        PageTransitionPreferenceActivity activity =
                Robolectric.setupActivity(PageTransitionPreferenceActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The preference count must equal the number of enum values, so adding a transition
        // without an entry fails here.
        assertEquals(PageTransition.values().length, screen.getPreferenceCount());
        assertTrue(previews(activity.getWindow().getDecorView()) > 0);

        // The entry is looked up by the enum constant's name and clicked through
        // onPreferenceTreeClick as a tap would be; idling the main looper lets the choice be
        // stored before it is read back.
        fragment.onPreferenceTreeClick(screen, screen.findPreference(PageTransition.WINDMILL.name()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PageTransition.WINDMILL, UserSettings.getPageTransition());
    }

    /** Counts the shown transition previews, which are frame animations. */
    private static int previews(View view) {
        // Depth-first: a view counts 1 when its background is an AnimationDrawable, plus the
        // counts of all its children, so a group with a plain background and two animated children
        // returns 2.
        int count = view.getBackground() instanceof AnimationDrawable ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += previews(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}
