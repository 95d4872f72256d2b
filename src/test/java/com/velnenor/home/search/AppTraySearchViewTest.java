package com.velnenor.home.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.search.entry.SearchEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Typing in the started launcher's app-tray search lists the installed apps whose labels match.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class AppTraySearchViewTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void searchFindsInstalledApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[][] apps = {{"com.a.camera", "Camera"}, {"com.b.calculator", "Calculator"},
                {"com.c.maps", "Maps"}, {"com.d.photos", "Photo camera"}};
        for (String[] app : apps) {
            HomeStartTest.install(context, app[0], app[0] + ".Main", app[1]);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        HomeStartTest.settle();
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeStartTest.settle();
        Object presenter = HomeTestSupport.openAppTray(activity);
        ReflectionHelpers.callInstanceMethod(presenter, "startSearchPage");
        HomeStartTest.settle();
        Object actionBar = ReflectionHelpers.getField(presenter, "mAppTrayActionBar");
        EditText field = ReflectionHelpers.getField(actionBar, "mSearchEditText");
        AppTraySearchView searchView = ReflectionHelpers.getField(presenter, "mAppTraySearchView");

        field.setText("cam");
        HomeStartTest.settle();
        List<String> found = new ArrayList<>();
        SearchAdapter adapter = (SearchAdapter) searchView.mSearchGridView.getAdapter();
        for (SearchEntry entry : adapter.mSearchEntries.mEntries) {
            if (entry.mType == SearchEntry.Type.LOCAL_APP_SEARCH_RESULT) {
                found.add(entry.mLabel);
            }
        }
        // Label prefixes first, then word prefixes; Calculator and Maps do not match.
        assertEquals(Arrays.asList("Camera", "Photo camera"), found);
        assertTrue(adapter.mSearchEntries.contains(SearchEntry.Type.SEARCH_ON_WEB_BUTTON));
    }
}
