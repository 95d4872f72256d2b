package com.velnenor.home.resources;

/**
 * A set of resource mappings for one configuration, such as a grid size.
 */
public interface ResourceConfiguration {

    /**
     * Applies the mappings of this configuration.
     *
     * @param resourceManager the resource manager to map the resources in
     */
    void applyConfiguration(ResourceManager resourceManager);
}
