/*
 * Turns one icon JSON object into an internal-function item, a shortcut item or an activity item.
 * parseIcon reads an optional location and the "intent" URI, then decides the kind. An intent of a
 * supported internal-function type wins first, and a non-activity intent means a shortcut. It then
 * wraps the fields in the matching config data and calls the inherited buildItem. createItem makes
 * the concrete item from that data, and isItemInfoValid applies the checks for each kind. Legacy
 * shortcuts can take their bitmap from a content URI, read by getIconFromUriBlob.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.UserHandle;
import android.text.TextUtils;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.parser.InternalFunctionItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.configuration.parser.ShortcutItemConfigData;
import com.velnenor.home.configuration.serializer.InternalFunctionJsonSerializer;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeUtils;

import java.net.URISyntaxException;

import org.json.JSONObject;

public final class IconJsonParser extends ItemConfigParser {
    /**
     * Only the blob column named "icon" is requested from the shortcut image provider.
     */
    private static final String[] SHORTCUT_ICON_PROJECTION = { "icon" };

    public IconJsonParser(Context context) {
        super(context);
    }

    @Override
    public final void validateParsedData(ItemConfigData itemConfigData)
            throws ConfigException {
        if (!itemConfigData.isItemConfigDataValid()) {
            ConfigExceptionHandler.logAndThrowException("Invalid parsed icon data",
                    "IconJsonParser", itemConfigData);
        }
    }

    @Override
    public final boolean isItemInfoValid(Item item) {
        ItemLocation location = item.mLocation;

        if (item instanceof InternalFunctionItem) {
            // Internal-function items must have a location, and that location must be valid.
            return location != null && isLocationValid(item);
        } else if (location != null && !isLocationValid(item)) {
            return false;
        } else if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            // The XOR accepts a shortcut only when exactly one form is valid. If both the legacy
            // and the id-based checks pass, the result is false, and it is also false when neither
            // passes.
            return shortcutItem.isValidLegacyShortcut() ^ shortcutItem.isValidShortcut();
        }

        // Activity items, and any other kind not matched above, are valid as long as they carry an
        // intent.
        Intent intent = item.getIntent();
        return intent != null;
    }

    @Override
    protected final Item createItem(ItemConfigData itemConfigData)
            throws ConfigException {
        if (itemConfigData instanceof ShortcutItemConfigData) {
            ShortcutItemConfigData shortcutItemConfigData =
                    (ShortcutItemConfigData) itemConfigData;
            ShortcutItem shortcutItem = null;

            // The legacy form is tried first. Its icon comes from a named resource, from an image
            // URI, or from both, and the resource is applied before the URI bitmap.
            if (shortcutItemConfigData.isValidLegacyShortcut()) {
                shortcutItem = new ShortcutItem(null, shortcutItemConfigData.mName,
                        shortcutItemConfigData.mIntent);

                String iconResource = shortcutItemConfigData.mIconResourceName;
                if (!TextUtils.isEmpty(iconResource)) {
                    shortcutItem.setShortcutData(null,
                            shortcutItemConfigData.mIconResourcePackageName, iconResource);
                }

                String iconImageUri = shortcutItemConfigData.mIconImageUri;
                if (!TextUtils.isEmpty(iconImageUri)) {
                    shortcutItem.setShortcutData(getIconFromUriBlob(iconImageUri), null, null);
                }
            } else if (CompatUtils.hasOreoOrHigher()
                    && shortcutItemConfigData.isValidShortcut()) {
                // Id-based shortcuts are built only on Android 8.0 or later. On older versions
                // such data fall through to the error branch.
                shortcutItem = new ShortcutItem(
                        shortcutItemConfigData.mPackageName,
                        shortcutItemConfigData.mId,
                        mMainUser);
            } else {
                ConfigExceptionHandler.logAndThrowException(
                        "Shortcut item is not valid", "IconJsonParser", shortcutItemConfigData);
            }

            return shortcutItem;
        } else if (itemConfigData instanceof InternalFunctionItemConfigData) {
            InternalFunctionItemConfigData internalFunctionItemConfigData =
                    (InternalFunctionItemConfigData) itemConfigData;
            return new InternalFunctionItem(
                    internalFunctionItemConfigData.mType,
                    mContext.getApplicationContext());
        }
        // Activity items are tied to the parsed profile's user when one was given, and built
        // without a user otherwise.
        UserHandle user = itemConfigData.mUserHandle;
        ComponentName componentName = itemConfigData.mIntent.getComponent();
        if (user != null) {
            return new ActivityItem(componentName, user);
        }
        return new ActivityItem(componentName);
    }

    private Bitmap getIconFromUriBlob(String imageUri) throws ConfigException {
        Bitmap bmp = null;
        try {
            Uri shortcutImageUri = Uri.parse(imageUri);
            try (Cursor c = mContext.getContentResolver().query(shortcutImageUri,
                    SHORTCUT_ICON_PROJECTION, null, null, null)) {
                // A null cursor leaves bmp null, so the shortcut gets a null bitmap instead of an
                // error.
                if (c != null) {
                    c.moveToFirst();
                    byte[] data = c.getBlob(c.getColumnIndexOrThrow("icon"));
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (Exception e) {
                // Any failure in the query, the column lookup or the decoding is wrapped in a
                // ConfigException.
                throw new ConfigException(e);
            }
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                throw sneakyThrow(th2);
            }
        }
        return bmp;
    }

    /**
     * Parse an icon item from the given json object.
     *
     * @param groupObject Json object to parse
     * @param layer Layer type of the group
     * @param hasLocation Set to true if the json object has location.
     *        false otherwise.
     * @return the icon item to be placed in a layer or folder.
     * @throws ConfigException if the icon is invalid or of unknown type
     */
    public final Item parseIcon(JSONObject groupObject, String layer, boolean hasLocation)
            throws ConfigException {
        Item icon = null;
        String intentSpec = null;
        try {
            ItemLocation location = null;
            // The location is read only for the "desktop" and "stage" layers. For any other layer
            // name, or when hasLocation is false, it stays null.
            if (hasLocation) {
                ItemLocationJsonParser parser;
                switch (layer) {
                    case "desktop":
                        parser = new DesktopItemLocationJsonParser();
                        location = parser.parseItemLocation(groupObject, layer);
                        break;
                    case "stage":
                        parser = new StageItemLocationJsonParser();
                        location = parser.parseItemLocation(groupObject, layer);
                        break;
                    default:
                        break;
                }
            }
            // A missing "intent" key gives null and no intent. A malformed URI throws
            // URISyntaxException, which is reported together with the raw string.
            intentSpec = groupObject.optString("intent", null);
            Intent intent = null;
            if (intentSpec != null) {
                intent = Intent.parseUri(intentSpec, 0);
            }
            boolean isInternalFunction = InternalFunctionItem.isTypeSupported(
                    InternalFunctionJsonSerializer.getInternalFunctionTypeFromIntent(intent));
            // Anything that is not an internal function and not an activity intent is treated as a
            // shortcut.
            boolean isShortcutItem = (!isInternalFunction && !HomeUtils.isActivityIntent(intent));
            ItemConfigData data = null;
            if (isInternalFunction) {
                data = new InternalFunctionItemConfigData(location, layer, intent);
            } else if (isShortcutItem) {
                String id = groupObject.optString("id", null);
                String packageName = groupObject.optString("packageName", null);
                String name = groupObject.optString("name", null);
                String iconName = groupObject.optString("icon_resource", null);
                String iconImageUri = groupObject.optString("image", null);
                data = new ShortcutItemConfigData(location, layer, intent, name,
                        iconName, iconImageUri, id, packageName);
            } else {
                UserHandle user = parseProfile(groupObject);
                data = new ItemConfigData(location, layer, user, intent);
            }
            icon = buildItem(data);
        } catch (URISyntaxException e) {
            ConfigExceptionHandler.logAndThrowException(e, "IconJsonParser", intentSpec);
        }
        // A null result from buildItem is turned into a ConfigException that carries the source
        // JSON.
        if (icon == null) {
            ConfigExceptionHandler.logAndThrowException(
                    "Icon parsing failed", "IconJsonParser", groupObject);
        }
        return icon;
    }

    /**
     * The unchecked cast to T is erased at runtime, so the original throwable is thrown as it is.
     * The RuntimeException return type only lets callers write "throw sneakyThrow(...)", since the
     * method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
