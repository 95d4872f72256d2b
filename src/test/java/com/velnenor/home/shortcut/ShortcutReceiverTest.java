/*
 * Sends the INSTALL_SHORTCUT broadcast to the running home and counts the shortcut items on the
 * desktop by label. The first broadcast, for the launcher's own package, adds one shortcut. A
 * repeat is refused with an already-exists toast and leaves the count at one. A shortcut whose
 * target package is not installed adds nothing.
 */
package com.velnenor.home.shortcut;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutReceiverTest {

    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    /**
     * Builds the broadcast around a VIEW intent bound to packageName, with label as the name and
     * the duplicate extra set to false, so two calls with the same arguments give matching
     * shortcuts.
     */
    private static Intent install(String packageName, String label) {
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/" + label))
                .setPackage(packageName);
        return new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, label)
                .putExtra("duplicate", false);
    }

    /**
     * Counts only the desktop items that are ShortcutItems with exactly this label; other kinds of
     * items are skipped.
     */
    private static int shortcutsLabelled(HomeApplication app, String label) {
        int count = 0;
        for (Item item : app.getDesktopModel().getItems()) {
            if (item instanceof ShortcutItem && label.equals(((ShortcutItem) item).mLabel)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void anAppsBroadcastPutsItsShortcutOnTheDesktopOnce() {
        HomeApplication app = HomeTestSupport.startHome();

        app.sendBroadcast(install(app.getPackageName(), "News"));
        // The first add is waited for with waitFor. The repeat is only followed by idling the main
        // looper before its toast and the unchanged count of 1 are checked.
        HomeTestSupport.waitFor(() -> shortcutsLabelled(app, "News") == 1);

        app.sendBroadcast(install(app.getPackageName(), "News"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.home_shortcut_already_exists_txt, "News"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, shortcutsLabelled(app, "News"));

        // A shortcut of an app that is not installed is refused.
        app.sendBroadcast(install("com.example.absent", "Absent"));
        // Zero is the expected count because com.example.absent is not installed.
        ShadowLooper.idleMainLooper();
        assertEquals(0, shortcutsLabelled(app, "Absent"));
    }
}
