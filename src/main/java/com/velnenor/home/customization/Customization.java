package com.velnenor.home.customization;

/**
 * Interface used for customization.
 */
public interface Customization extends CustomizationParser {

    /**
     * Get the identifier for the customization implementation.
     * @return The unique identifier.
     */
    public int getCustomizationIdentifier();

    /**
     * Called right before applyCustomization in each run. The runner then stores data and marks
     * the identifier complete even if applying returned false. Identifiers are OR-ed into one
     * completed mask, so each must be a distinct bit.
     */
    public void clearData();
    /**
     * Perform customization.
     * @return true if the customization succeeded, false otherwise.
     */
    public boolean applyCustomization();

    /**
     * Store customization data to database.
     */
    public void storeData();

    /**
     * Method to optionally do something before the customization starts.
     * @param completedCustomizationIds the identifiers for previously done customizations, same
     * as what {@link #getCustomizationIdentifier()} returns.
     * @see #getCustomizationIdentifier()
     */
    public void preCustomization(int completedCustomizationIds);

    /**
     * Method to optionally do something after the customization is done.
     */
    public void finalizeCustomization();

    /**
     * Called after all customizations have been applied and stored.
     */
    public void postCustomization();
}
