package com.velnenor.home.mainview;

import android.os.Bundle;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.grid.Grid;
import com.velnenor.home.transfer.TransferView;

/**
 * A view that lives in the MainView and can be shown there, the desktop or the app tray. MainView
 * forwards life cycle, key, touch and configuration events to it, and registers it as a listener
 * of the transfer view.
 */
public interface MainViewResident extends TransferView.TransferViewListener {

    /** Called when the hosting fragment's activity has been created. */
    void onActivityCreated();

    /** Called when the hosting fragment starts. */
    void onStart();

    /** Called when the hosting fragment resumes. */
    void onResume();

    /** Called when the hosting activity resumes. */
    void onActivityResume();

    /** Called when the hosting fragment pauses. */
    void onPause();

    /** Called when the hosting fragment stops. */
    void onStop();

    /** Called when the hosting fragment is destroyed. */
    void onDestroy();

    /** Called when the hosting fragment is detached from its activity. */
    void onDetach();

    /** Updates the resident after a configuration change. */
    void updateConfiguration();

    /** Reloads the resources of the resident. */
    void updateResources();

    /**
     * Moves keyboard focus into the resident.
     *
     * @return true if a view took the focus.
     */
    boolean focusView();

    /**
     * @return the component to focus when focus moves in the given direction, or null.
     */
    Component getSpecialCaseFocusComponent(int direction);

    /** Called when the Home button is pressed while Home is shown. */
    void onHomeButtonPressed(boolean fromHomeScreen);

    /** Called when the screen turns off. */
    void onScreenOff();

    /** Called when pointer (keyboard) navigation mode is turned on or off. */
    void onPointerNavigationModeChanged(boolean enabled);

    /** Places the resident's view in the main view. */
    void setPosition();

    /**
     * Lays out the resident's view.
     *
     * @param current the resident in the foreground.
     */
    void layout(MainViewResident current);

    /** Called when the main view is attached to its window. */
    void onAttachedToWindow();

    /** Starts a search from the resident. */
    void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData);

    /** Cancels a down swipe that is being tracked. */
    void cancelOngoingDownSwipeTrackingIfNeeded();

    /** Cancels the touch on any touched item. */
    void cancelTouchOnTouchedItems();

    /** @return true if the current page is the one next to the Google Now page. */
    boolean isOnPageNextToGoogleNowPage();

    /** @return true if the resident is ready to show the Google Now page. */
    boolean isPreparedToShowGoogleNowPage();

    /** Called when the resident becomes the one in the foreground. */
    void onFocus();

    /** Called when the resident leaves the foreground. */
    void onDefocus();

    /** Shows the resident with a fade-in. */
    void showWithFadeInAnimation();

    /** Hides the resident with a fade-out. */
    void hideWithFadeOutAnimation();

    /** @return the grid that an open folder lays itself out on. */
    Grid getOpenFolderGrid();

    /** @return the name of the resident's page view. */
    String getPageViewName();

    /** Called when the window gains or loses focus. */
    void setWindowFocused(boolean focused);

    /** Redraws the resident's content. */
    void refreshViewContent();

    /**
     * Handles a touch event that reaches the main view.
     *
     * @return true if the event was consumed.
     */
    boolean onTouchEvent(MotionEvent event);

    /** Shows or hides all sub components of the resident. */
    void setAllSubComponentsVisible(boolean visible);

    /** @return the root component of the resident. */
    Component getView();

    /** Called when the multi-window mode changes. */
    void onMultiWindowModeChanged();

    /** @return true if the resident handled the Back button. */
    boolean onBackButtonPressed();

    /** @return true if the resident handled the Menu button. */
    boolean onMenuButtonPressed();
}
