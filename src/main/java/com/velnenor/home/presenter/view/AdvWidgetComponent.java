package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.ui.widget.HomeAdvWidget;

/**
 * Wraps the widget's host view for the scene. It holds the widget only while attached.
 */
public final class AdvWidgetComponent extends TouchListeningViewWrapper {

    HomeAdvWidget mHomeAdvWidget;

    /**
     * @param scene Scene where the component belongs to.
     * @param advancedWidget HomeAdvWidget containing the widget to be displayed.
     * @param parent Container for the ViewWrapper. The parent view is to be found through this.
     */
    public AdvWidgetComponent(Scene scene, HomeAdvWidget advancedWidget,
            ViewWrapper.ViewWrapperContainer parent) {

        super(scene, advancedWidget.mHostView, parent);
        mHomeAdvWidget = advancedWidget;
        setSizeOnAdd();
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        // Cleared on removal so the widget is not kept after detach. Code reading mHomeAdvWidget
        // must expect null once the component is removed.
        mHomeAdvWidget = null;
    }
}
