/*
 * Listens to drag-and-drop transfers and makes one accessibility announcement when a drag starts,
 * naming the dragged component. Only onTransferDragStarted does any work; the start, end and
 * drop-animation callbacks are empty.
 */
package com.velnenor.home.mainview;

import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.transfer.TransferView;

/**
 * Announces to accessibility services that an item is being dragged.
 */
public final class AccessibleTransferHandlerListener implements TransferView.TransferViewListener {

    private final Scene mScene;

    public AccessibleTransferHandlerListener(Scene scene) {
        mScene = scene;
    }

    @Override
    public void onTransferStart(Transferable item) {
    }

    @Override
    public void onTransferDragStarted(Transferable item) {
        Accessibility accessibility = mScene.getAccessibility();
        Component component = item.getComponent();
        // Nothing is sent when the scene has no accessibility object, accessibility is off, or the
        // item has no component. This also means getName is never called on null.
        if (accessibility != null && accessibility.isEnabled() && component != null) {
            // The localized string is used as a format pattern, and the component's name is filled
            // in as its argument.
            accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, String.format(
                    mScene.getContext().getString(R.string.home_accessibility_item_dragged),
                    component.getName()));
        }
    }

    @Override
    public void onTransferEnd() {
    }

    @Override
    public void onTransferDropAnimationFinished() {
    }
}
