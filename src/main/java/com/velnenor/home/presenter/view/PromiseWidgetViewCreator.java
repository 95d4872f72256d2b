package com.velnenor.home.presenter.view;

import com.velnenor.home.settings.UserSettings;

/**
 * Creates the item views of widgets whose app is being installed. They show as the app's promise
 * icon with its install progress until the widget can be bound.
 */
public final class PromiseWidgetViewCreator extends PromiseItemViewCreator {

    /**
     * @param userSettings User settings instance
     */
    public PromiseWidgetViewCreator(UserSettings userSettings) {
        super(userSettings);
    }
}
