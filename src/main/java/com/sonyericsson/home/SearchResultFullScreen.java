/*
 * Shows application search results in a list, taking the starting query from the launching
 * intent's SearchManager.QUERY extra. The query is put into the action bar SearchView when the
 * menu is created, and every text change is passed on to the adapter. Clicking an app suggestion
 * launches that app's activity. Clicking a folder suggestion opens HomeActivity so it locates the
 * folder and opens it, while locateAppOrFolder locates an item without opening it. Collapsing the
 * search view clears the shared search model and finishes the activity.
 */
package com.sonyericsson.home;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.layer.apptray.SearchAdapterHelper;
import com.sonyericsson.home.layer.apptray.SearchCursorAdapter;
import com.sonyericsson.util.ApplicationSearchHelper;

/**
 * Full screen activity showing the application search results.
 */
public class SearchResultFullScreen extends Activity {

    private String mQuery;
    private SearchCursorAdapter mSearchAdapter;
    private SearchView mSearchView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result_fullscreen);

        final ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.home_apptray_normal);

        // The adapter starts without a cursor; rows appear only after notifyQueryChanged is called
        // with a query.
        mSearchAdapter = new SearchCursorAdapter(this, null);
        mSearchAdapter.setOnSuggestionListener(new SearchCursorAdapter.OnSuggestionListener() {

            @Override
            public void onSuggestionClick(final Info info) {
                // An app is launched directly through a component built from its package and
                // activity name, while a folder opens home with openFolder set to true. Any other
                // Info type is ignored.
                if (info instanceof ActivityInfo) {
                    final ActivityInfo activityInfo = (ActivityInfo)info;
                    final String packageName = activityInfo.getPackageName();
                    final String infoName = activityInfo.getName();
                    ApplicationSearchHelper.launchSuggestion(getApplicationContext(), new ComponentName(
                            packageName,
                            infoName
                    ));
                } else if (info instanceof InfoGroup) {
                    launchHomeActivity(info.getUniqueId(), true);
                }
            }
        });

        final ListView searchResultList = (ListView)findViewById(R.id.search_result_list);
        searchResultList.setAdapter(mSearchAdapter);

        // This may be null. It is only applied in onCreateOptionsMenu, which runs after onCreate,
        // so the field is already set by then.
        mQuery = getIntent().getStringExtra(SearchManager.QUERY);
    }

    /**
     * Launches the home activity which will locate and center on the selected item in the list.
     *
     * @param view The clicked view.
     */
    public void locateAppOrFolder(final View view) {
        final Object tag = view.getTag();
        // A null or unrelated tag fails both instanceof checks and is ignored.
        if (tag instanceof ActivityInfo || tag instanceof InfoGroup) {
            final Info info = (Info)tag;
            launchHomeActivity(info.getUniqueId(), false);
        }
    }

    private void launchHomeActivity(final long infoUniqueId, final boolean openFolder) {
        Intent intent = new Intent(this, HomeActivity.class);
        // The extras carry the item's unique id and whether the folder should also be opened once
        // it has been located.
        intent.setAction("com.velnenor.home.intent.action.LOCATE_INFO");
        intent.putExtra("com.sonyericsson.home.intent.extra.INFO_UNIQUE_ID", infoUniqueId);
        intent.putExtra("com.sonyericsson.home.intent.extra.OPEN_FOLDER", openFolder);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_fullscreen_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search_fullscreen_menu_item);
        searchMenuItem.setOnActionExpandListener(mOnActionExpandListener);
        // Expanding before fetching the action view shows the search field open straight away.
        searchMenuItem.expandActionView();
        mSearchView = (SearchView)searchMenuItem.getActionView();
        mSearchView.setOnQueryTextListener(mOnQueryTextListener);

        mSearchView.setQueryHint(getString(R.string.home_action_bar_option_app_search_txt));
        // The text listener is set above before this call, so setting the starting query fires
        // onQueryTextChange and runs the first search. Passing false sets the text without
        // submitting it.
        mSearchView.setQuery(mQuery, false);

        return true;
    }

    private MenuItem.OnActionExpandListener mOnActionExpandListener = new MenuItem.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(final MenuItem item) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(final MenuItem item) {
            // Leaving the search by collapsing the view also ends this screen, so the model is
            // cleared before finishing.
            SearchAdapterHelper.clearModel();
            SearchResultFullScreen.this.finish();
            return true;
        }
    };

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(final String newText) {
            // Returning false leaves submit to SearchView's default handling, because results are
            // already updated on each text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            startSearchQuery(newText);
            return false;
        }
    };

    private void startSearchQuery(final String query) {
        mSearchAdapter.notifyQueryChanged(query);
    }
}
