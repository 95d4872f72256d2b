package com.velnenor.home.customization;

import java.util.List;

/**
 * Factory for creating all customizations
 */
public interface CustomizationFactory {
    /**
     * Gets all the customizations to be performed
     * @return A list of customization tasks
     */
    List<Customization> getCustomizations();
}
