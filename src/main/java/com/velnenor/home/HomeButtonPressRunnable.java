/*
 * Deferred task that forwards a home button press to the fragment's main view, cancelling any open
 * dialog before the view handles the press.
 */
package com.velnenor.home;

/** Handles explicit home button presses. */
final class HomeButtonPressRunnable implements Runnable {

    private final HomeFragment fragment;
    private final boolean homeButtonPressed;

    @Override
    public void run() {
        HomeFragment fragment = this.fragment;
        boolean homeButtonPressed = this.homeButtonPressed;
        final MainView mainView = fragment.mMainView;
        // Does nothing once the fragment's onDestroy has set the main view to null.
        if (mainView != null) {
            fragment.cancelOpenDialogIfNeeded();
            mainView.onHomeButtonPressed(homeButtonPressed);
        }
    }

    HomeButtonPressRunnable(HomeFragment homeFragment, boolean homeButtonPressed) {
        fragment = homeFragment;
        this.homeButtonPressed = homeButtonPressed;
    }
}
