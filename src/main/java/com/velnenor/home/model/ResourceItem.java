package com.velnenor.home.model;

/**
 * Interface for items to be used as resources in the application.
 */
public interface ResourceItem {

    boolean isDefault();

    String getLabel();

    String getContentDescription();
}
