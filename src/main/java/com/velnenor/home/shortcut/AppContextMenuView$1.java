package com.velnenor.home.shortcut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;

/** Listener for removing the notification group. */
final class AppContextMenuView$1 extends AnimatorListenerAdapter {
    /**
     * Everything needed to finish the removal is captured when the listener is built.
     */
    final AppContextMenuView menuView;
    final View notificationMenuView;
    final AppContextMenuOutlineProvider outlineProvider;
    final View shortcutMenuView;
    final ViewWrapper viewWrapper;
    final float newMenuHeight;
    final float distanceToMoveMenu;

    AppContextMenuView$1(AppContextMenuView menuView,
            View notificationMenuView, AppContextMenuOutlineProvider outlineProvider,
            View shortcutMenuView, ViewWrapper viewWrapper, float newMenuHeight,
            float distanceToMoveMenu) {
        this.menuView = menuView;
        this.notificationMenuView = notificationMenuView;
        this.outlineProvider = outlineProvider;
        this.shortcutMenuView = shortcutMenuView;
        this.viewWrapper = viewWrapper;
        this.newMenuHeight = newMenuHeight;
        this.distanceToMoveMenu = distanceToMoveMenu;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // Clip the notification menu to the animated outline.
        notificationMenuView.setOutlineProvider(outlineProvider);
        notificationMenuView.setClipToOutline(true);
        // The pointer is hidden while the menu resizes and shown again at the end.
        menuView.mPointerArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the field is cleared here; cancel is followed by onAnimationEnd, which resets the
     * views.
     */
    @Override
    public final void onAnimationCancel(Animator animator) {
        // we're done with the animation
        menuView.mRemoveNotificationMenuAnimation = null;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Reset the view since we're done with the animation.
        notificationMenuView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        notificationMenuView.setClipToOutline(false);
        notificationMenuView.setVisibility(View.GONE);
        shortcutMenuView.setTranslationY(0.0f);
        viewWrapper.setHeight(Math.round(newMenuHeight));
        // Alignment 1 moves the menu down; every other value moves it up by the same distance.
        if (menuView.mNotificationMenuAlignment == 1) {
            viewWrapper.move(0, distanceToMoveMenu);
        } else {
            viewWrapper.move(0, -distanceToMoveMenu);
        }
        // Snapping after the move keeps the menu edges on whole pixels.
        Layouter.snapToPixel(viewWrapper);
        // adjust the pointer to fit the widget
        if (menuView.mContextMenuPlacement == 3 ||
                menuView.mContextMenuPlacement == 2) {
            // Example: menu centre at 500, pointer at 460 gives +40, pointing down, so bottom
            // padding becomes 80.
            float menuHalfOrTopWorldY = viewWrapper.getWorldY() + viewWrapper.getPointY(0.5f, 0);
            float relativePointerY = menuHalfOrTopWorldY - menuView.mPointerWorldPositionY;
            float absoluteDistance = Math.abs(relativePointerY);
            boolean pointUpward = relativePointerY < 0;
            // scale the value
            int bottomPadding = 0;
            int topPadding = 0;
            if (pointUpward) {
                topPadding += 2 * Math.round(absoluteDistance);
            } else {
                bottomPadding += 2 * Math.round(absoluteDistance);
            }
            menuView.mPointerArrow.setPadding(
                    menuView.mPointerArrow.getPaddingLeft(),
                    topPadding,
                    menuView.mPointerArrow.getPaddingRight(),
                    bottomPadding);
            menuView.mPointerArrow.setVisibility(View.VISIBLE);
        }
        // The pointer is shown for every placement, not only those re-padded above.
        menuView.mPointerArrow.setVisibility(View.VISIBLE);
        // update the icon color to match the header
        menuView.updatePointerColor();

        // Restores the initial alignment value so the next removal starts from it.
        menuView.mNotificationMenuAlignment = 3;

        // An animation of removing a notification group has been finished.
        menuView.mRemoveNotificationMenuAnimation = null;
    }
}
