package com.velnenor.home.search;

/**
 * Listens on events for the SearchBarPresenter.
 */
public interface SearchBarPresenterListener {

    /**
     * Called when user long pressed the searchbar.
     */
    void onSearchBarLongPressed();

    /**
     * Called when Global Search Activity has changed from provider while the searchbar
     * is enabled and in config mode.
     */
    void onSearchBarGlobalActivityChanged();

    /**
     * Called when searchbar enabling changed.
     *
     * @param enable true, it is enabled. False otherwise
     */
    void onSearchBarEnablingChanged(boolean enable);

}
