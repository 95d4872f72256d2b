package com.sonyericsson.home.layer.apptray;

import android.app.ActionBar;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.sonyericsson.home.R;
import com.sonyericsson.util.ApplicationSearchHelper;

/**
 * The apptray action bar.
 */
public class ApptrayActionBar {
    private final ActionBar mActionBar;
    private MenuItem mSearchMenuItem;
    private MenuItem mUninstallMenuItem;
    private MenuItem mShareMenuItem;
    private MenuItem mCuiMenuItem;
    private SearchView mSearchView;
    private ProgressBar mProgressBar;
    /**
     * Values of the sort options: 0 free, 1 alphabetical, 2 most used, 3 recently installed.
     */
    static final int[] SORT_OPTIONS = {
            AppTrayController.SORT_FREE,
            AppTrayController.SORT_ALPHABETICAL,
            AppTrayController.SORT_MOSTUSED,
            AppTrayController.SORT_RECENTLYINSTALLED,
    };
    private LayoutInflater mInflater;

    /**
     * Constructs new apptray action bar.
     *
     * @param context The context.
     * @param actionBar The action bar instance.
     * @param isScreenExtraLarge Whether the screen is extra large.
     * @param listener The onNavigationListener.
     */
    public ApptrayActionBar(Context context, ActionBar actionBar,
            boolean isScreenExtraLarge, ActionBar.OnNavigationListener listener) {
        mActionBar = actionBar;
        // The order must match the sort option values, because updateSortStatus selects the
        // navigation item by that index.
        String content[] = {
                context.getString(R.string.home_action_bar_option_free_sort_txt),
                context.getString(R.string.home_action_bar_option_alphabetical_sort_txt),
                context.getString(R.string.home_action_bar_option_most_used_sort_txt),
                context.getString(R.string.home_action_bar_option_recently_installed_sort_txt)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                R.layout.sort_view,
                android.R.id.text1, content);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setListNavigationCallbacks(adapter, listener);
        mActionBar.setIcon(R.drawable.home_apptray_normal);
        // The bar starts hidden until show() is called.
        mActionBar.hide();
    }

    /**
     * Called when the action bar menu items have been inflated.
     *
     * @param context The context
     * @param menu The menu.
     * @param isAppShareEnabled If true the app share functionality has been enabled.
     */
    public void onMenuItemsCreated(Context context, Menu menu, boolean isAppShareEnabled) {
        // The custom view is rebuilt on every menu inflation so mProgressBar refers to the view
        // currently set on the bar.
        createCustomView();
        mUninstallMenuItem = menu.findItem(R.id.uninstall_menu_item);
        mShareMenuItem = menu.findItem(R.id.share_menu_item);
        // The share item is hidden but still kept, and setEnable still toggles it.
        if (!isAppShareEnabled) {
            mShareMenuItem.setVisible(false);
        }
        mSearchMenuItem = menu.findItem(R.id.search_menu_item);
        // The cui item may be absent and is null-checked in setEnable. The search, uninstall and
        // share items are used without checks.
        mCuiMenuItem = menu.findItem(R.id.cui_menu_item);
        mSearchView = (SearchView)mSearchMenuItem.getActionView();
        mSearchView.setSearchableInfo(ApplicationSearchHelper.getApplicationSearchableInfo(context));
    }

    /**
     * Inflate a new custom view.
     */
    public void createCustomView() {
        View view = mInflater.inflate(R.layout.action_bar_progress, null);
        mActionBar.setCustomView(view, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The custom view stays hidden until setProgressVisibility(true).
        mActionBar.setDisplayShowCustomEnabled(false);
        mProgressBar = (ProgressBar)view.findViewById(R.id.progressbar_menu_item);
    }

    /**
     * Shows the action bar.
     */
    public void show() {
        mActionBar.show();
        setOrderMenuVisibility(true);
    }

    /**
     * Hides the action bar.
     */
    public void hide() {
        mActionBar.hide();
        setOrderMenuVisibility(false);
    }

    /**
     * Updates the action bar sort status.
     *
     * @param sortingOption 1 for alphabetical, 2 for most used or
     *        3 for recently installed.
     *
     *        Free sort is 0 and is default.
     */
    public void updateSortStatus(int sortingOption) {
        // The selection is only changed in list mode. While the bar is hidden or progress is
        // showing, the call is skipped and the shown sort is not updated.
        if (mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            int index = 0;
            switch (sortingOption) {
                case AppTrayController.SORT_ALPHABETICAL:
                    index = 1;
                    break;
                case AppTrayController.SORT_MOSTUSED:
                    index = 2;
                    break;
                case AppTrayController.SORT_RECENTLYINSTALLED:
                    index = 3;
                    break;
                // Any other value, including free sort 0, selects item 0.
                default:
                    break;
            }

            mActionBar.setSelectedNavigationItem(index);
        }
    }

    /**
     * Enables or disables the search, uninstall app, share and cui menu item.
     *
     * @param enabled If true the menu items will be set enabled.
     */
    public void setEnable(boolean enabled) {
        // Valid only after onMenuItemsCreated has run.
        mSearchMenuItem.setEnabled(enabled);
        mUninstallMenuItem.setEnabled(enabled);
        mShareMenuItem.setEnabled(enabled);
        if (mCuiMenuItem != null) {
            mCuiMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Sets a cursor adapter for the suggestions shown in the searchview.
     *
     * @param adapter The cursor adapter.
     */
    public void setSuggestionsAdapter(CursorAdapter adapter) {
        if (mSearchView != null) {
            mSearchView.setSuggestionsAdapter(adapter);
        }
    }

    /**
     * Sets a query text listener for the action bars searchview.
     *
     * @param listener The listener
     */
    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(listener);
        }
    }

    /**
     * Collapses the search menu action view.
     */
    public void collapseSearchMenuActionView() {
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            mSearchMenuItem.collapseActionView();
        }
    }

    /**
     * Toggles the custom view which holds the progress bar.
     *
     * @param visible True if the progress bar should be displayed.
     */
    public void setProgressVisibility(boolean visible) {
        // While progress shows, the sort list is replaced by standard mode. Hiding the progress
        // restores list mode even if hide() was called before.
        setOrderMenuVisibility(!visible);
        mActionBar.setDisplayShowCustomEnabled(visible);
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setOrderMenuVisibility(boolean visible) {
        // Sort dropdown visibility is expressed only through the navigation mode.
        mActionBar.setNavigationMode(visible ? ActionBar.NAVIGATION_MODE_LIST :
            ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Sets an action expand listener for the action bar search menu item.
     *
     * @param listener The listener
     */
    public void setOnSearchExpandListener(MenuItem.OnActionExpandListener listener) {
        // Valid only after onMenuItemsCreated has set mSearchMenuItem.
        mSearchMenuItem.setOnActionExpandListener(listener);
    }

}
