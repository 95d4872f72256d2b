package com.velnenor.home.permissions;

import com.sonyericsson.home.R;

import java.util.ArrayList;

/**
 * Enumeration for supported search domains on a device. Use this to group and combine permissions
 * of the same type.
 */
public enum PersonalizeSearchModule {

    /**
     * Each id must match a GlobalSearchModule id and have a case in getFromId. A constant added
     * without that case cannot be looked up.
     */
    CONTACTS(
            0,
            R.drawable.ic_contacts,
            R.string.search_personalize_screen_contacts_title,
            R.string.search_personalize_screen_contacts_description),

    SMS(
            1,
            R.drawable.ic_messages,
            R.string.search_personalize_screen_messages_title,
            R.string.search_personalize_screen_messages_description);


    /**
     * The id associated with this module. See {@link com.velnenor.globalsearch.GlobalSearchModule}.
     */
    final int mId;

    /**
     * The icon used to visualize the module in the UI.
     */
    final int mIcon;

    /**
     * The module's title resource.
     */
    final int mTitle;

    /**
     * The module's description resource.
     */
    final int mDescription;

    /**
     * The list of permissions associated with this module.
     */
    final ArrayList<String> mPermissions = new ArrayList<>();

    /**
     * The list of permissions required by this module.
     */
    String[] mRequiredPermissions = new String[0];

    /**
     * Whether the module is enabled or not. By default, all modules are disabled.
     */
    boolean mEnabled;

    /**
     * Constructs a PersonalizeSearchModule.
     * @param id The search module that this module is associated with.
     * @param icon The icon used to visualize the module in the UI.
     * @param title The module's title resource.
     * @param description The module's description resource.
     */
    PersonalizeSearchModule(
            int id,
            int icon,
            int title,
            int description) {
        mId = id;
        mIcon = icon;
        mTitle = title;
        mDescription = description;
    }


    /**
     * Gets the PersonalizeSearchModule associated with the provided id.
     *
     * @param id The identifier (int) to use when searching for the module.
     * Any searched for id, should be declared in this enum.
     * If the searched for id cannot be found, then an IllegalArgumentException will be thrown.
     * @return The PersonalizeSearchModule associated with the provided id.
     */
    public static PersonalizeSearchModule getFromId(int id) {
        // Only ids 0 and 1 map to a module. Any other id throws instead of returning null.
        switch (id) {
        case 0:
            return CONTACTS;

        case 1:
            return SMS;

        default:
            throw new IllegalArgumentException(
                    "Could not map id: " + id + " to a valid search module");
        }
    }

}
