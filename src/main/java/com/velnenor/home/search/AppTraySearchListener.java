package com.velnenor.home.search;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.velnenor.home.search.entry.SuggestionEntry;

/**
 * Listener interface for App Tray Search events
 */
public interface AppTraySearchListener {

    /**
     * Called when the App Tray search shows.
     * @param numberOfHits that the search matched
     */
    void onSearchShown(int numberOfHits);

    /**
     * Called when the App Tray is hidden.
     * @param searchModeOn true if search mode state was on
     */
    void onSearchHidden(boolean searchModeOn);

    /**
     * Called when the search result item is long-pressed.
     * @param localId of the item
     * @param boundsInApptray in App Tray coordinates
     * @param iconBitmap of the item
     */
    void onSearchItemLongClicked(int localId, Rect boundsInApptray, Bitmap iconBitmap);

    /**
     * Called when an action in the App Tray search happens.
     * @param actionName name of the action
     * @param searchStringLength containing the length of the current search text
     * @param appTrayViewportAfter viewport in adapter coordinates
     * @param itemCount of the App Tray adapter
     * @param userAssetsCount number of user assets visible
     */
    void onSearchItemAction(String actionName,
            int searchStringLength,
            Rect appTrayViewportAfter,
            int itemCount,
            int userAssetsCount);

    /**
     * Called when the user taps on market search suggestion.
     * @param searchTerm containing the current search text
     * @param entry the suggestion that was tapped
     * @param searchStringLength containing the length of the current search text
     * @param itemCount of the App Tray adapter
     */
    void onShowMarketSearch(String searchTerm,
            SuggestionEntry entry,
            int searchStringLength,
            int itemCount);
}
