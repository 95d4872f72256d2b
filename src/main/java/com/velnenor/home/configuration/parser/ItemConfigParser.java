package com.velnenor.home.configuration.parser;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONObject;

/**
 * Abstract item parser.
 *
 * Concrete parsers will subclass and implement the concrete parsing methods.
 */
public abstract class ItemConfigParser {

    protected final Context mContext;

    protected final UserHandle mMainUser;

    /**
     * Base config parser.
     *
     * @param context
     *            The {@link Context} to load resources from
     */
    protected ItemConfigParser(Context context) {
        mContext = context;
        // Captured once. This is the profile of the running process and the default when a config
        // gives no profile.
        mMainUser = Process.myUserHandle();
    }

    /**
     * Creates an {@link Item} based on the supplied {@link ItemConfigData}.
     *
     * @param data
     *            The {@link ItemConfigData}
     * @return A new {@link Item}, or null if the parse was unsuccessful
     * @throws ConfigException
     *             if the supplied parsed data is invalid in some way.
     */
    protected final Item buildItem(ItemConfigData data) throws ConfigException {
        // Validation runs before createItem, so a ConfigException stops the build before any item
        // exists.
        validateParsedData(data);
        // The result is dereferenced at once, so createItem must not return null once validation
        // has passed.
        Item item = createItem(data);
        ItemLocation location = data.mItemLocation;
        // The layer and location must be set before isItemInfoValid, because location validation
        // reads both from the item.
        item.setPageViewName(data.mLayer);
        item.setLocation(location);
        // An item that fails this check yields null rather than an exception, so callers must
        // handle a null result.
        if (!isItemInfoValid(item)) {
            item = null;
        }
        return item;
    }

    /**
     * The json object can contain a "profile" field. If it exists and is not -1, it should
     * denote the profile that the Item/Widget is bound to.
     *
     * @param object
     *            the JSONObject to parse
     * @return the UserHandle for the profile that the Item is bound to, if the field exists.
     *         If not -- returns the calling process' UserHandle instead.
     */
    protected final UserHandle parseProfile(JSONObject object) {
        // A missing "profile" and an explicit -1 mean the same thing. For example, {"profile": 10}
        // looks up serial 10, while {} returns mMainUser.
        long serialNumber = object.optLong("profile", -1);
        UserHandle userHandle;
        if (serialNumber != -1) {
            UserManager userManager = (UserManager) mContext
                    .getSystemService(Context.USER_SERVICE);
            // Returns null when no user has that serial number, so the result can be null.
            userHandle = userManager.getUserForSerialNumber(serialNumber);
        } else {
            userHandle = mMainUser;
        }
        return userHandle;
    }

    /**
     * Creates and returns a concrete {@link Item} based on the supplied {@link ItemConfigData}.
     *
     * @param data
     *            The {@link ItemConfigData}
     * @return A new {@link Item}, or null if the parse was unsuccessful
     * @throws ConfigException
     *             if the supplied parsed data is invalid in some way.
     */
    protected abstract Item createItem(ItemConfigData data) throws ConfigException;

    /**
     * Performs a validation using the supplied parsed data to ascertain that all the values in the
     * data are valid. Implementers will throw a {@link ConfigException} with the correct reason.
     *
     * @param data
     *            The {@link ItemConfigData}
     * @throws ConfigException
     *             if the supplied parsed data is invalid in some way, allowing the caller to log if
     *             it wants to.
     */
    protected abstract void validateParsedData(ItemConfigData data) throws ConfigException;

    /**
     * Validates an item for its location (if any) and type.
     *
     * @param item the item to check
     * @return true if the item is valid, otherwise false
     */
    protected abstract boolean isItemInfoValid(Item item);

    /**
     * Validates that the location of an {@link Item} corresponds with the location metadata of
     * its layer.
     *
     * @param item
     *            the item to validate.
     * @return true if it is in accordance to these rules, false otherwise.
     */
    protected static boolean isLocationValid(Item item) {
        boolean valid = false;
        String pageViewName = item.getPageViewName();
        ItemLocation location = item.mLocation;

        // A switch on a null String throws NullPointerException, so the page view name must be set
        // first.
        switch (pageViewName) {
            case "desktop":
                // Every coordinate must be set and both spans must be positive. For example, page
                // 0, col 2, row 1 with a 1x1 span passes, while a colSpan of 0 fails.
                valid = location.page != -1
                        && location.grid.col != -1
                        && location.grid.row != -1
                        && location.grid.rowSpan > 0
                        && location.grid.colSpan > 0;
                break;
            case "stage":
                valid = location.position != -1;
                break;
            case "temp_folder":
                // Items in a temporary folder are accepted regardless of their location.
                valid = true;
                break;
            // Any other layer name is reported as invalid.
            default:
                break;
        }
        return valid;
    }
}
