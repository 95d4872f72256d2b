package com.velnenor.home.apptray;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.home.R;

/**
 * Handles redirection from android search framework. Uses the framework
 * utility classes to search suggest through content providers.
 */
public class AppTraySearchActivity extends AppCompatActivity {

    /**
     * Created once and shared by every instance of this activity.
     */
    private static final Typeface sFont = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /** To tell us if search text has focus. */
    private static final String INSTANCE_STATE_SEARCH_TEXT_FOCUS = "instance_state_search_text_focus";
    /** To tell us the search text. */
    private static final String INSTANCE_STATE_SEARCH_TEXT = "instance_state_search_text";
    /** To tell us the current activity configuration. */
    private static final String INSTANCE_STATE_CONFIGURATION = "instance_state_configuration";

    /**
     * Bound to the main looper, so posted finishes run on the UI thread after the current event
     * has been dispatched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy of the configuration at creation. It is saved in onSaveInstanceState so a recreated
     * instance can compare its own configuration against it.
     */
    private final Configuration mCurrentConfiguration = new Configuration();

    /** Whether activity starts due to configuration change. True if the activity has been instantiated
     * because of some configuration change that requires the activity to finish.
     */
    private boolean mFinishActivityDueToConfigChange = false;

    /** Query when saving instance state. */
    private String mSavedQuery = "";
    /** Focus when saving instance state. */
    private boolean mSavedFocus = true;

    /**
     * This view is the whole content area. Touches that land outside the suggestion drop-down
     * reach it.
     */
    private View mDismissOnTouchView;

    /** Search cursor adapter that gets the data for the search suggestion drop down. */
    private AppTraySearchCursorAdapter mSearchAdapter;
    private SearchView mSearchView;
    private SearchView.SearchAutoComplete mSearchText;

    /** ActionBar*/
    private ActionBar mActionBar;

    /** Drop-down padding amount */
    private int mDropDownPadding;

    /** Drop-down vertical offset */
    private int mDropDownVerticalOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup action bar.
        mActionBar = getSupportActionBar();
        mActionBar.setIcon(R.drawable.home_apptray_normal);
        // 0x0 is a fully transparent ARGB color, so the action bar has no visible background.
        mActionBar.setBackgroundDrawable(new ColorDrawable(0x0));

        // Get view values.
        updateResourceValues();

        // Store current configuration
        mCurrentConfiguration.setTo(getResources().getConfiguration());

        // Only a recreated activity has saved state. On a fresh start
        // mFinishActivityDueToConfigChange stays false.
        if (savedInstanceState != null) {
            // Get last configuration.
            Configuration oldConfig = savedInstanceState.getParcelable(INSTANCE_STATE_CONFIGURATION);

            // Check if activity should be finished due to configuration change.
            mFinishActivityDueToConfigChange = checkIfActivityShouldBeFinishedDueToConfigChange(oldConfig);
        }

        // Perform initialization.
        mSearchAdapter = new AppTraySearchCursorAdapter(this, null);
        // Receives clicks on the buttons inside suggestion rows. Row taps arrive through
        // mSuggestionItemEventListener.
        mSearchAdapter.setSearchSuggestionEventListener(mSuggestionButtonEventListener);

        // Placeholder view that finishes the activity when touched outside the search suggestions.
        mDismissOnTouchView = new View(this);
        mDismissOnTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Finish the activity since it was touched outside the suggestions menu.
                // The finish is posted so that it runs after the touch event.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult(RESULT_CANCELED, new Intent());
                    }
                });
                // Returns false so the touch is not consumed. The posted finish runs afterwards.
                return false;
            }
        });
        setContentView(mDismissOnTouchView);

        // Set result code to canceled. This code could change due to internal activity logic.
        setResult(RESULT_CANCELED, null);
    }

    private void updateResourceValues() {
        // Get view values.
        final Resources res = getResources();
        mDropDownPadding = res.getDimensionPixelOffset(R.dimen.apptray_search_activity_right_side_padding);
        mDropDownVerticalOffset = res.getDimensionPixelOffset(R.dimen.apptray_search_activity_suggestion_vertical_offset);
    }

    @Override
    protected void onDestroy() {
        // Remove view
        if (mDismissOnTouchView != null) {
            // Listeners, the adapter cursor and the search view hooks are detached so nothing
            // calls back into this finished activity.
            mDismissOnTouchView.setOnTouchListener(null);
            mDismissOnTouchView = null;
        }

        // Remove adapter
        if (mSearchAdapter != null) {
            mSearchAdapter.changeCursor(null);
            mSearchAdapter.setSearchSuggestionEventListener(null);
            mSearchAdapter = null;
        }

        // Remove searchview
        if (mSearchView != null) {
            mSearchView.setSuggestionsAdapter(null);
            mSearchView.setOnQueryTextListener(null);
            mSearchView.setOnSuggestionListener(null);
            mSearchView = null;
        }

        // Make sure callbacks are removed. Remove all and deliver null as object to avoid
        // having extra clutter in here.
        mHandler.removeCallbacksAndMessages(null);

        // Pending posted finishes were removed just above, so none of them run after destruction.
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only ACTION_SEARCH intents start a query. Other intents are ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            startSearchQuery(query);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apptray_search_menu, menu);

        // Find the search item and configure its search view.
        MenuItem menuItemSearch = menu.findItem(R.id.apptray_search_menu_item);
        configureSearchView(menuItemSearch);

        // If we should finish the activity due to configuration change we just post a finish.
        if (mFinishActivityDueToConfigChange) {
            // Posted rather than called directly so menu creation completes first. In this branch
            // the view is neither expanded nor given the collapse listener.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishWithResult(RESULT_CANCELED, new Intent());
                }
            });
        } else {
            // The listener is set before expanding, so a later collapse finishes the activity.
            MenuItemCompat.setOnActionExpandListener(menuItemSearch, mOnActionExpandListener);
            menuItemSearch.expandActionView();

            // Uses the values read in onRestoreInstanceState. Without saved state they are the
            // field defaults: an empty query with focus.
            mSearchView.setQuery(mSavedQuery, false);
            if (!mSavedFocus) {
                mSearchView.clearFocus();
            } else {
                mSearchView.requestFocus();
            }
        }

        // Always return true so the menu is displayed.
        return true;
    }

    /**
     * Configures the search view and its text field.
     */
    private void configureSearchView(MenuItem menuItemSearch) {
        // Get search view.
        mSearchView = (SearchView) MenuItemCompat.getActionView(menuItemSearch);

        // Setup search view instance.
        mSearchView.setSearchableInfo(getApplicationSearchableInfo(this));
        mSearchView.setSuggestionsAdapter(mSearchAdapter);
        mSearchView.setOnQueryTextListener(mOnQueryTextListener);
        mSearchView.setOnSuggestionListener(mSuggestionItemEventListener);

        // Screen-wide minus the right padding. For example, a decor width of 1080 with 48 padding
        // gives 1032.
        final int maxWidthValue = getWindow().getDecorView().getWidth() - mDropDownPadding;
        mSearchView.setMaxWidth(maxWidthValue);

        // Get view values
        final Resources res = getResources();
        final int textColor = res.getColor(R.color.apptray_search_activity_text_color);
        final int hintColor = res.getColor(R.color.apptray_search_activity_hint_text_color);
        final float textSize = res.getDimension(R.dimen.apptray_actionbar_sort_text_size);

        // Get text view and config
        mSearchText = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
        mSearchText.setTextColor(textColor);
        // getDimension already returns pixels, so the size is applied as PX to avoid scaling it a
        // second time.
        mSearchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mSearchText.setGravity(Gravity.CENTER_VERTICAL);
        mSearchText.setTypeface(sFont);
        mSearchText.setHintTextColor(hintColor);
        mSearchText.setDropDownBackgroundResource(R.drawable.search_suggestion_bg);
        mSearchText.setDropDownVerticalOffset(mDropDownVerticalOffset);

        // Set hint text.
        mSearchText.setHint(new SpannableString(getApplicationContext().getString(R.string.app_tray_drawer_search_hint)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Add correct configuration.
        outState.putParcelable(INSTANCE_STATE_CONFIGURATION, mCurrentConfiguration);

        // Save query.
        if (mSearchView != null) {
            // Save focus and query text.
            outState.putBoolean(INSTANCE_STATE_SEARCH_TEXT_FOCUS, mSearchView.hasFocus());
            // Saved only once the search view exists, that is after the menu has been created.
            outState.putString(INSTANCE_STATE_SEARCH_TEXT, mSearchView.getQuery().toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restore search text.
        mSavedQuery = savedInstanceState.getString(INSTANCE_STATE_SEARCH_TEXT, "");
        // The defaults match the field initialisers, so a bundle without these keys behaves like a
        // fresh start.
        mSavedFocus = savedInstanceState.getBoolean(INSTANCE_STATE_SEARCH_TEXT_FOCUS, true);

        // The query and focus are read before the super call restores the view state.
        super.onRestoreInstanceState(savedInstanceState);
    }

    private final AppTraySearchCursorAdapter.SearchSuggestionEventListener mSuggestionButtonEventListener = new AppTraySearchCursorAdapter.SearchSuggestionEventListener() {

        @Override
        public void onSuggestionClick(int id) {
            // Both buttons finish the activity with the suggestion id. Only the action differs:
            // launch or locate.
            handleClickEvent(id, "com.velnenor.home.apptray.intent.action.LAUNCH_ITEM");
        }

        @Override
        public void onLocateClick(int id) {
            handleClickEvent(id, "com.velnenor.home.apptray.intent.action.LOCATE_ITEM");
        }
    };

    private final SearchView.OnSuggestionListener mSuggestionItemEventListener = new SearchView.OnSuggestionListener() {

        @Override
        public boolean onSuggestionSelect(int position) {
            // Selection is not handled.
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            boolean result = true;
            Cursor cursor = mSearchAdapter.getCursor();
            // moveToPosition fails for positions outside the cursor. Returning false then leaves
            // the click to SearchView's default handling.
            if (cursor != null && cursor.moveToPosition(position)) {
                // Post the event
                handleClickEvent(cursor, "com.velnenor.home.apptray.intent.action.LAUNCH_ITEM", true);
            } else {
                // Do not handle event if cursor is not available
                result = false;
            }
            return result;
        }
    };

    private final MenuItemCompat.OnActionExpandListener mOnActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Keep actionbar expanded.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Finish this activity when the action view collapses.
            finishWithResult(RESULT_CANCELED, new Intent());
            // Collapsing the search view always ends the activity as cancelled.
            return true;
        }
    };

    private final SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Handle the keyboard enter
            if (mSearchAdapter != null) {
                Cursor cursor = mSearchAdapter.getCursor();
                // The keyboard enter key uses the first suggestion with the LOCATE action, while
                // tapping a row uses LAUNCH.
                if (cursor != null && cursor.moveToFirst()) {
                    // Post the event
                    handleClickEvent(cursor, "com.velnenor.home.apptray.intent.action.LOCATE_ITEM", true);
                }
            }
            // Always returns true, so a submit never triggers SearchView's own submit handling.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // A new search has been launched. Update the list as soon as possible.
            startSearchQuery(newText);
            // Return false since we don't have a suggestion adapter supported by
            // the search view (explicit adapter usage instead).
            return false;
        }
    };

    /**
     * Handles a click event on the current cursor row, finishing the activity with a result
     * intent with the specified action and the clicked item's unique id.
     */
    private void handleClickEvent(final Cursor cursor, final String action, boolean postEvent) {
        // Extract the search suggestion id.
        final int searchSuggestionId = AppTraySearchAdapterHelper.getSearchSuggestionIdFromCursor(cursor);

        // Handle the click event if the cursor returned a valid id.
        if (searchSuggestionId != Integer.MIN_VALUE) {
            // Rows whose id equals Integer.MIN_VALUE are ignored. The id is read from the cursor
            // before posting, so the posted runnable does not depend on the cursor's later
            // position.
            if (postEvent) {
                // Post the event
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleClickEvent(searchSuggestionId, action);
                    }
                });
            } else {
                // Handle the event directly
                handleClickEvent(searchSuggestionId, action);
            }
        }
    }

    /**
     * Finishes the activity with a result intent with the specified action, containing the
     * specified unique id.
     */
    private void handleClickEvent(int searchSuggestionId, String action) {
        // Create intent.
        Intent intent = new Intent(action);
        // The caller reads the chosen item back from this extra under the intent's action.
        intent.putExtra("com.velnenor.home.apptray.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID", searchSuggestionId);

        // Finish the activity.
        finishWithResult(RESULT_OK, intent);
    }

    private void finishWithResult(int resultCode, Intent intent) {
        // Clean up before finish.
        if (mActionBar != null) {
            // Reset actionbar text.
            mActionBar.setTitle(" ");
        }

        if (mSearchText != null) {
            mSearchText.setText("");
        }

        if (mSearchView != null) {
            mSearchView.clearFocus();
        }

        // Only set the result and finish if not already finishing.
        if (!isFinishing()) {
            // Touch, collapse and click paths can all request a finish. Only the first one sets
            // the result; the cleanup above runs every time.
            setResult(resultCode, intent);
            // The enter animation of 0 and a fade out replace the default transition.
            finish();

            // Overwrite the transition animation so we can fade it out instead of slide.
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    /**
     * Returns the searchable info for the provided activity.
     */
    private static SearchableInfo getApplicationSearchableInfo(Activity searchActivity) {
        final Context context = searchActivity;
        SearchManager searchManager = (SearchManager) context
                .getSystemService(Context.SEARCH_SERVICE);
        return searchManager.getSearchableInfo(searchActivity.getComponentName());
    }

    /**
     * Handle a new search from the user by supplying the new text to the adapter and update the list.
     */
    private void startSearchQuery(String newText) {
        if (mSearchAdapter != null) {
            mSearchAdapter.notifyQueryChanged(newText);
        }
    }

    private boolean checkIfActivityShouldBeFinishedDueToConfigChange(Configuration oldConfiguration) {
        // Returns true only when something other than orientation changed. A locale change alone
        // gives true. A rotation gives false even if other bits, such as screen size, also
        // changed. A null old configuration gives false.
        boolean result = false;

        // Validate that old configuration isn't null (which it is by default)
        if (oldConfiguration != null) {
            // Get current conf.
            Configuration c = mCurrentConfiguration;

            // Check for any configuration change.
            boolean configurationChanged = oldConfiguration.diff(c) != 0;

            // Check for orientation change.
            boolean orientationChanged = ((oldConfiguration.diff(c) & ActivityInfo.CONFIG_ORIENTATION)
                    == ActivityInfo.CONFIG_ORIENTATION);

            // If activity should be finished and it is not orientation change.
            result = configurationChanged && !orientationChanged;
        }

        // Return result.
        return result;
    }

}
