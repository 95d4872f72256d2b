package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.viewwrapper.ViewWrapper;

/**
 * A component that holds an Android view through a {@link ViewWrapper}.
 */
public interface HasViewWrapper {

    /**
     * @return the view wrapper.
     */
    ViewWrapper getViewWrapper();
}
