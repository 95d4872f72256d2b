/*
 * Exercises the get and set configuration broadcasts the way an outside tool would. Each request
 * carries a mutable PendingIntent callback, and set requests also carry the JSON layout. The reply
 * broadcast carries a success flag and, for get, the layout. The first test reads the layout,
 * moves the first desktop icon to another panel, sets it, reads it back, and checks that a layout
 * of another type is refused. The second test sets a layout holding only a type and a version.
 */
package com.velnenor.home.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/**
 * A management tool reads the home layout as JSON and sets a changed one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteConfigurationReceiverTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    /**
     * Registers a receiver for a reply action built from the request action, so get and set
     * replies stay apart. It then sends the request to this app's package only, waits until a
     * reply arrives and returns that reply intent.
     */
    private static Intent request(Context context, String action, String configuration) {
        // A one-element array lets the anonymous receiver hand the intent back, since it can only
        // capture effectively final locals.
        final Intent[] reply = {null};
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reply[0] = intent;
            }
        }, new IntentFilter("test.REPLY" + action), Context.RECEIVER_EXPORTED);
        Intent intent = new Intent(action).setPackage(context.getPackageName())
                .putExtra("callback", PendingIntent.getBroadcast(context, 0,
                        new Intent("test.REPLY" + action), PendingIntent.FLAG_MUTABLE));
        // Get requests pass null and carry no configuration extra.
        if (configuration != null) {
            intent.putExtra("configuration", configuration);
        }
        context.sendBroadcast(intent);
        HomeTestSupport.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void getAndSetTheLayout() throws Exception {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // Installed before home starts, so the layout read below holds an icon for it.
        HomeStartTest.install(app, "com.android.settings", "com.android.settings.Settings", "Settings");
        HomeTestSupport.startHome();
        Intent got = request(app, "com.velnenor.home.action.GET_CONFIGURATION", null);
        // getBooleanExtra defaults to false, so a reply without the flag counts as a failure.
        assertTrue(got.getBooleanExtra("success", false));
        JSONObject layout = new JSONObject(got.getStringExtra("configuration"));
        assertEquals("XperiaHomeConfiguration", layout.getString("type"));
        JSONObject icon = layout.getJSONObject("desktop").getJSONArray("icons").getJSONObject(0);
        // The intent text doubles as the assertion message, so it is shown if the match fails.
        assertTrue(icon.getString("intent"), icon.getString("intent").contains("com.android.settings/.Settings"));

        // The tool moves the icon to the second page's top-left cell.
        icon.put("panel", 1).put("x", 0).put("y", 0);
        Intent set = request(app, "com.velnenor.home.action.SET_CONFIGURATION", layout.toString());
        assertTrue(set.getBooleanExtra("success", false));
        JSONObject moved = new JSONObject(request(app, "com.velnenor.home.action.GET_CONFIGURATION",
                null).getStringExtra("configuration")).getJSONObject("desktop")
                .getJSONArray("icons").getJSONObject(0);
        // Joins panel, x and y into one string, so a mismatch shows all three at once.
        assertEquals("1 0 0", moved.getInt("panel") + " " + moved.getInt("x") + " " + moved.getInt("y"));

        // A configuration of another type is refused.
        layout.put("type", "OtherConfiguration");
        // The default is true here, unlike the checks above, so only an explicit false passes.
        assertEquals(false, request(app, "com.velnenor.home.action.SET_CONFIGURATION",
                layout.toString()).getBooleanExtra("success", true));
    }

    @Test
    public void aLayoutWithNoLayersIsStillAnswered() {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        HomeTestSupport.startHome();
        // No desktop or other sections, just type and version; a reply must still arrive and
        // report success.
        Intent set = request(app, "com.velnenor.home.action.SET_CONFIGURATION",
                "{\"type\":\"XperiaHomeConfiguration\",\"version\":1}");
        assertTrue(set.getBooleanExtra("success", false));
    }
}
