/*
 * Tests the app-tray search end to end in a started launcher. search() starts HomeActivity, opens
 * the search page, types a query and returns the grid's adapter, whose entry list the tests
 * inspect. One test installs apps and checks which match and in what order. One serves contacts
 * and messages from the in-memory PhoneProvider and checks how they are ranked. One installs an
 * app while a query is shown and checks that the results update.
 */
package com.velnenor.home.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.velnenor.globalsearch.contacts.TopContactsManager;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.search.entry.ContactEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SmsEntry;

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
 * Typing in the started launcher's app-tray search lists the installed apps, contacts and messages
 * that match.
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
        // For the query cam, Camera matches by label prefix and Photo camera by word prefix, while
        // Calculator and Maps do not match.
        String[][] apps = {{"com.a.camera", "Camera"}, {"com.b.calculator", "Calculator"},
                {"com.c.maps", "Maps"}, {"com.d.photos", "Photo camera"}};
        for (String[] app : apps) {
            HomeStartTest.install(context, app[0], app[0] + ".Main", app[1]);
        }
        SearchAdapter adapter = search("cam");
        List<String> found = new ArrayList<>();
        // Only app results are collected; the web button is checked separately afterwards.
        for (SearchEntry entry : adapter.mSearchEntries.mEntries) {
            if (entry.mType == SearchEntry.Type.LOCAL_APP_SEARCH_RESULT) {
                found.add(entry.mLabel);
            }
        }
        // Label prefixes first, then word prefixes; Calculator and Maps do not match.
        assertEquals(Arrays.asList("Camera", "Photo camera"), found);
        assertTrue(adapter.mSearchEntries.contains(SearchEntry.Type.SEARCH_ON_WEB_BUTTON));
    }

    @Test
    public void searchFindsContactsAndMessages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both permissions are granted so the contact and message searches can read their
        // providers.
        shadowOf((Application) context).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        PrivacyPreferenceManager prefs = PrivacyPreferenceManager.getInstance(context);
        // Modules 0 and 1 are switched on in the privacy preferences before the launcher starts.
        prefs.setSearchModuleState(0, "enabled");
        prefs.setSearchModuleState(1, "enabled");
        long now = System.currentTimeMillis();
        ProviderInfo info = new ProviderInfo();
        // The semicolon-separated authority registers one provider under com.android.contacts, sms
        // and mms-sms, so every contacts and message query reaches PhoneProvider.
        info.authority = "com.android.contacts;sms;mms-sms";
        // create(info) registers the provider and runs onCreate, so the tables exist before the
        // inserts use its database.
        SQLiteDatabase database =
                Robolectric.buildContentProvider(PhoneProvider.class).create(info).get().mDatabase;
        // Four contacts, each with one number in data1; the query an matches Anna Berg and Annika
        // Ek by first name and Jan Andersson by surname, but not Bo Ek.
        database.execSQL("INSERT INTO contacts (_id, contact_id, display_name, lookup, starred,"
                + " data1) VALUES (1, 1, 'Anna Berg', 'a', 0, '0701111111'),"
                + " (2, 2, 'Jan Andersson', 'j', 0, '0703333333'),"
                + " (3, 3, 'Annika Ek', 'k', 0, '0702222222'),"
                + " (4, 4, 'Bo Ek', 'b', 0, '0704444444')");
        // Two received messages (type 1, columns in table order): one from Annika's number an hour
        // ago (3600000 ms) and one from an unknown number two hours ago (7200000 ms).
        database.execSQL("INSERT INTO sms VALUES (1, 1, '0702222222', " + (now - 3600000)
                + ", 'Lunch tomorrow?', 1), (2, 2, '+46705550000', " + (now - 7200000)
                + ", 'Dinner and a movie?', 1)");
        // The top contacts, ranked from the messages, are ready before the user types.
        TopContactsManager topContacts = TopContactsManager.Companion.getInstance(context);
        // refresh runs asynchronously, so the test waits until the ranked list is non-empty.
        topContacts.refresh();
        HomeTestSupport.waitFor(() -> topContacts.getCommunicationList().size() > 0);

        SearchAdapter adapter = search("an");
        // Search results arrive asynchronously, so the test waits for the web button to appear
        // before reading the entries.
        HomeTestSupport.waitFor(
                () -> adapter.mSearchEntries.contains(SearchEntry.Type.SEARCH_ON_WEB_BUTTON));
        List<String> contacts = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (SearchEntry entry : adapter.mSearchEntries.mEntries) {
            if (entry instanceof ContactEntry) {
                contacts.add(((ContactEntry) entry).getName());
            } else if (entry instanceof SmsEntry) {
                messages.add(((SmsEntry) entry).getName() + ": " + ((SmsEntry) entry).getMessage());
            }
        }
        // Annika has written lately, so she leads; the other matches follow by name. Bo Ek does
        // not match.
        assertEquals(Arrays.asList("Annika Ek", "Anna Berg", "Jan Andersson"), contacts);
        // Newest first: Annika's message by her name, the stranger's by its word "and".
        assertEquals(Arrays.asList("Annika Ek: Lunch tomorrow?",
                "\u200E+46705550000: Dinner and a movie?"), messages);
    }

    /**
     * Starts the launcher, opens the app tray's search and types the query; gives the results.
     */
    private static SearchAdapter search(String query) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        HomeStartTest.settle();
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeStartTest.settle();
        Object presenter = HomeTestSupport.openSearchPage(activity);
        // Private fields are read by reflection, so these names must match the fields in the
        // presenter and the action bar.
        Object actionBar = ReflectionHelpers.getField(presenter, "mAppTrayActionBar");
        EditText field = ReflectionHelpers.getField(actionBar, "mSearchEditText");
        AppTraySearchView searchView = ReflectionHelpers.getField(presenter, "mAppTraySearchView");
        // Typing is simulated by setting the field's text; results are read from the adapter after
        // the settle call.
        field.setText(query);
        HomeStartTest.settle();
        return (SearchAdapter) searchView.mSearchGridView.getAdapter();
    }

    /**
     * The contacts and messages providers as the search modules read them, from two tables:
     * contacts with one phone number each, and SMS. Other addresses give no cursor.
     */
    public static class PhoneProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) makes an in-memory database that lives as long as this
         * provider instance.
         */
        final SQLiteDatabase mDatabase = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            mDatabase.execSQL("CREATE TABLE contacts (_id INTEGER, contact_id INTEGER,"
                    + " display_name TEXT, lookup TEXT, starred INTEGER, data1 TEXT,"
                    + " data4 TEXT, photo_uri TEXT, photo_thumb_uri TEXT)");
            mDatabase.execSQL("CREATE TABLE sms (_id INTEGER, thread_id INTEGER, address TEXT,"
                    + " date INTEGER, body TEXT, type INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // The authority together with the first path segment picks a rule; an empty path gives
            // a key ending in a slash, which falls to the default branch.
            List<String> path = uri.getPathSegments();
            // The contacts authority reads the contacts table; any other authority, such as sms or
            // mms-sms, reads the sms table.
            String table = uri.getAuthority().equals("com.android.contacts") ? "contacts" : "sms";
            switch (uri.getAuthority() + "/" + (path.isEmpty() ? "" : path.get(0))) {
                // Phone lookups replace the selection with an exact match on data1, using the last
                // path segment as the number; for example phone_lookup/0702222222 finds Annika Ek.
                case "com.android.contacts/phone_lookup":
                case "com.android.contacts/phone_lookup_enterprise":
                    selection = "data1 = ?";
                    args = new String[] {uri.getLastPathSegment()};
                    break;
                // Message search turns the pattern parameter into a substring match on body, for
                // example an becomes %an%; the caller's own selection and arguments are dropped.
                case "mms-sms/search":
                    selection = "body LIKE ?";
                    args = new String[] {"%" + uri.getQueryParameter("pattern") + "%"};
                    break;
                // Inbox and sent queries put a type filter in front of the caller's selection:
                // type 1 for inbox and type 2 for sent.
                case "sms/inbox":
                case "sms/sent":
                    selection = "type = " + (path.get(0).equals("inbox") ? 1 : 2) + " AND "
                            + selection;
                    break;
                // Any other path passes the caller's selection and arguments unchanged to the
                // chosen table.
                default:
            }
            // Projection and sort order pass straight through, so the requested columns must exist
            // in the tables made in onCreate.
            return mDatabase.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void resultsShowAppInstalledWhileQueryIsShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The query is typed before the app exists, so the Zebra result can only come from a later
        // refresh.
        SearchAdapter adapter = search("zeb");
        HomeStartTest.install(context, "com.z.zebra", "com.z.zebra.Main", "Zebra");
        HomeStartTest.settle();
        assertEquals("Zebra", adapter.mSearchEntries.getFirstLocalSearchEntry().mLabel);
        // The grid shows the new app as well as the web button.
        RecyclerView grid = ReflectionHelpers.getField(adapter, "mRecyclerView");
        // The grid must show exactly two children, Zebra's result and the web button.
        assertEquals(2, grid.getChildCount());
    }
}
