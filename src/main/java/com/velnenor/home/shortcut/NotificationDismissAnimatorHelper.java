package com.velnenor.home.shortcut;

import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * Works out how a notification that the user swiped away leaves the menu.
 */
final class NotificationDismissAnimatorHelper {

    /** The longest a dismiss animation takes, in ms. */
    private static final long MAX_DURATION = 400;

    private NotificationDismissAnimatorHelper() {
    }

    /**
     * A slow swipe eases in and out over the given duration. A fling starts at the release speed
     * and slows down: a decelerate curve starts at twice its mean speed, so it takes twice the
     * time the remaining distance takes at the release speed, at most {@link #MAX_DURATION}.
     *
     * @param duration the duration for the remaining distance at the release speed, in ms
     * @param wasSlowSwipe true when the swipe was too slow to count as a fling
     * @param velocity the release speed, in px/s
     * @param currentTranslation where the notification is
     * @param newTranslation where it goes
     * @param width the notification's width, in px
     * @param density the display density
     * @return the interpolator and duration of the dismiss animation
     */
    static AnimatorProperties getDismissAnimatorProperties(long duration, boolean wasSlowSwipe,
            float velocity, float currentTranslation, float newTranslation, int width,
            float density) {
        if (wasSlowSwipe || velocity == 0) {
            return new AnimatorProperties(HomeAnimationUtils.getFastOutSlowInInterpolator(),
                    duration);
        }
        float distance = Math.abs(newTranslation - currentTranslation);
        long flingDuration = (long) (2000 * distance / Math.abs(velocity));
        return new AnimatorProperties(HomeAnimationUtils.getDecelerateInterpolator(),
                Math.min(flingDuration, MAX_DURATION));
    }
}
