/*
 * Parameterized test of the gate on online suggestions in the app-tray search, with the user's
 * setting for them switched on. Each case installs or leaves out the Google Play store package and
 * accepts the privacy policy or not. The settings are loaded again, the home activity is started
 * and the search page is opened. The test then checks that the suggestions adapter has a model
 * with an online heading only when both conditions hold. The network is set inactive, so no server
 * call is made.
 */
package com.velnenor.home.search.suggest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.search.AppTraySearchView;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.settings.SettingsLoader;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.StorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * Online suggestions, left on by the user, load in the app-tray search only while Google Play is
 * installed and the privacy policy is accepted.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class OnlineSuggestionsModelTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    /**
     * Set by the runner through the constructor, once for each case listed in cases().
     */
    private final boolean mPlayInstalled;
    private final boolean mPrivacyAccepted;

    public OnlineSuggestionsModelTest(boolean playInstalled, boolean privacyAccepted) {
        mPlayInstalled = playInstalled;
        mPrivacyAccepted = privacyAccepted;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "play={0} privacy={1}")
    public static List<Object[]> cases() {
        // Three cases; only play=true with privacy=true expects suggestions, and the case with
        // both false is not run.
        return Arrays.asList(new Object[][] {{false, true}, {true, false}, {true, true}});
    }

    @Test
    public void suggestionsLoadOnlyBehindTheGate() throws Exception {
        HomeApplication app = HomeApplicationTest.startedApp();
        // Offline: the suggestion server is not reachable, so the model only reads its cache.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        if (mPlayInstalled) {
            PackageInfo play = new PackageInfo();
            play.packageName = "com.android.vending";
            // ApplicationInfo is filled in too, with the same package name, so the installed
            // package carries application info.
            play.applicationInfo = new ApplicationInfo();
            play.applicationInfo.packageName = play.packageName;
            shadowOf(app.getPackageManager()).installPackage(play);
        }
        // Stores either an accepted policy version or the manager's no-accepted marker, depending
        // on the case.
        PrivacyPreferenceManager.getInstance(app).setHomePrivacyAcceptedVersion(
                mPrivacyAccepted ? 20 : PrivacyPreferenceManager.NO_ACCEPTED_VERSION);
        // The setting is written with the user as its source, so suggestions are switched on by
        // the user in every case.
        UserSettings.writeValue(app, UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                UserSettings.Source.USER, true);
        // The settings load again, as at the next start, before the home screen shows.
        new SettingsLoader(app.mUserSettings).executeOnExecutor(StorageManager.getStorageExecutor());
        HomeStartTest.settle();

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeStartTest.settle();
        Object presenter = HomeTestSupport.openSearchPage(home);
        AppTraySearchView search = ReflectionHelpers.getField(presenter, "mAppTraySearchView");
        // The model may be null when the gate is shut; the assertion counts null as no
        // suggestions.
        OnlineSuggestionsModel model = search.mSuggestionsAdapter.onlineSuggestionsModel;

        // Expects true only in the case play=true privacy=true; for play=false privacy=true it
        // expects false, whether the model is null or just lacks the heading.
        assertEquals(mPlayInstalled && mPrivacyAccepted, model != null
                && model.mSuggestionEntries.contains(SearchEntry.Type.ONLINE_HEADING));
    }
}
