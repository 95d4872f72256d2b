/*
 * Checks the launcher on an application that installs Chrome as a system app before the launcher's
 * own onCreate runs. The first test installs the old browser and checks that only Chrome is in the
 * visible activity set. The second test stores the browser on the stage page in Chrome's slot and
 * waits for the stage model to show Chrome at that same location, with no browser item. Each test
 * starts from fresh storage through the rule.
 */
package com.velnenor.home.hiddenapps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * A phone whose system image has Chrome: the old browser is hidden (default_settings_hidden_apps)
 * and a stored browser icon gives way to Chrome (default_replacements).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HiddenAppsTest.ChromePhone.class)
public class HiddenAppsTest {

    /**
     * These constants serve both for installing the packages and for the equality checks against
     * model items.
     */
    private static final ActivityItem CHROME =
            new ActivityItem("com.android.chrome", "com.google.android.apps.chrome.Main");
    private static final ActivityItem BROWSER =
            new ActivityItem("com.android.browser", "com.android.browser.BrowserActivity");

    /** Chrome is preinstalled as a system app before the launcher starts. */
    public static class ChromePhone extends HomeApplication {
        /**
         * Chrome is installed and marked FLAG_SYSTEM before super.onCreate, so the launcher sees
         * it as a system app from its first start.
         */
        @Override
        public void onCreate() {
            HomeStartTest.install(this, CHROME.mPackageName, CHROME.mClassName, "Chrome");
            // The flag is set on the package info kept by the shadow package manager, so later
            // lookups of Chrome's package see it.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(CHROME.mPackageName)
                    .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
            super.onCreate();
        }
    }

    /**
     * Gives each test empty launcher storage, so the stage stored by one test does not carry into
     * the other.
     */
    @Rule
    public final ExternalResource mFreshStorage = HomeTestSupport.freshStorage();

    private final HomeApplication mApp = (HomeApplication) RuntimeEnvironment.getApplication();

    @Test
    public void theOldBrowserIsNotListedBesideChrome() throws InterruptedException {
        // The browser is installed after the application was created but before the launcher is
        // started, so the start sees both packages.
        HomeStartTest.install(mApp, BROWSER.mPackageName, BROWSER.mClassName, "Browser");
        HomeApplicationTest.startedApp();
        assertTrue(mApp.mPackageHandler.getVisibleActivityItemSet().contains(CHROME));
        assertFalse(mApp.mPackageHandler.getVisibleActivityItemSet().contains(BROWSER));
    }

    @Test
    public void aStoredBrowserIconIsReplacedByChrome() throws InterruptedException {
        HomeApplicationTest.startedApp();
        // Writes the first-run layout, which is expected to put Chrome on the stage page; the
        // stream's get() below throws if Chrome is not there.
        HomeTestSupport.runFirstCustomization(mApp);
        // The stage that an older phone stored has the browser where Chrome now stands.
        Storage storage = StorageManager.getStorage(mApp);
        Item chrome = storage.getPageViewItems("stage").stream()
                .filter(CHROME::equals).findFirst().get();
        // The copy takes Chrome's exact location, so a correct replacement can be told apart by
        // position as well as by identity.
        ActivityItem browser = new ActivityItem(BROWSER);
        browser.setLocation(chrome.mLocation);
        browser.setPageViewName("stage");
        // Adds the browser and removes Chrome in one sync, which leaves storage as an older phone
        // would have it.
        storage.syncPageViewItems("stage", Collections.singletonList(browser),
                Collections.singletonList(chrome));

        // Waits until the stage model holds Chrome at the stored location, since the replacement
        // is applied after the sync returns.
        HomeTestSupport.waitFor(() -> mApp.getModel("stage").getItems().stream().anyMatch(
                item -> CHROME.equals(item) && item.mLocation.equals(chrome.mLocation)));
        assertFalse(mApp.getModel("stage").getItems().contains(BROWSER));
    }
}
