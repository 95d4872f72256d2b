/*
 * Checks that a fresh desktop preference manager reports the page count from resources, and that a
 * value written with store() is what a second manager reads back. The second manager shares only
 * the application context with the first, so the value must travel through storage.
 */
package com.velnenor.home.desktop;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sonyericsson.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManualDesktopPreferenceManagerTest {

    @Test
    public void defaultsComeFromResourcesAndStoredValuesWin() {
        Context context = RuntimeEnvironment.getApplication();
        ManualDesktopPreferenceManager prefs = new ManualDesktopPreferenceManager(context);
        prefs.read();
        assertEquals(context.getResources().getInteger(R.integer.desktop_number_of_pages),
                prefs.getNumberOfPages());

        // Adding two makes the stored count differ from the resource default, so a read that fell
        // back to the default would fail the last assertion.
        prefs.setNumberOfPages(prefs.getNumberOfPages() + 2);
        prefs.store();
        ManualDesktopPreferenceManager again = new ManualDesktopPreferenceManager(context);
        again.read();
        assertEquals(prefs.getNumberOfPages(), again.getNumberOfPages());
    }
}
