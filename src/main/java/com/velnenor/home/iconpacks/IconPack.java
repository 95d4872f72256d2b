package com.velnenor.home.iconpacks;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.bitmap.IconGenerator;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.runtimeskinning.ThemeUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * A class that knows how to load an icon pack from resources.
 */
public final class IconPack {

    /** The context this class runs. */
    public final Context mContext;

    /** The resources of the icon pack. */
    public final Resources mResources;
    /** The name of the icon pack package. */
    public final String mPackageName;

    /** The map containing default icons (KEY: Component, VALUE: Icon name) */
    public final Map<ComponentName, String> mIconMap;
    /** The list of background icons. */
    public final ArrayList<String> mIconBacks;
    /** The list of mask icons. */
    public final ArrayList<String> mIconMasks;
    /** The list of upon icons. */
    public final ArrayList<String> mIconUpons;
    /** Scale value for background/mask/upon icons. An icon of this size will fit perfectly within the space of the background for clipping. */
    public final float mIconScale;

    /** The icon size of this icon pack. */
    public final int mIconSize;

    /** The list of background icon bitmaps. */
    private final List<Bitmap> mIconBackBitmaps;
    /** The list of mask icon bitmaps. */
    private final List<Bitmap> mIconMaskBitmaps;
    /** The list of upon icon bitmaps. */
    private final List<Bitmap> mIconUponBitmaps;
    /** Helper class that generates icons, using background, masks and uppon bitmaps. */
    public final IconGenerator mIconGenerator;

    /** Used to pick a random icon, if more than one is supplied. */
    private final Random mRandom;

    /** Indicates whether this icon pack supports using custom icons, by supplying background/mask/upon bitmaps. */
    final boolean mSupportsCustomIcons;

    /** The item name of the folder background drawable. */
    public final String mFolderBack;
    /** The bitmap of the folder background drawable. */
    public final Bitmap mFolderBackBitmap;
    /** The item name of the folder mask drawable. */
    public final String mFolderMask;
    /** The bitmap of the folder mask drawable. */
    public final Bitmap mFolderMaskBitmap;
    /** The item name of the folder upon drawable. */
    public final String mFolderUpon;
    /** The bitmap of the folder upon drawable. */
    public final Bitmap mFolderUponBitmap;
    /** The scale value for the background/mask/upon folder icons. An icon of this size will fit perfectly within the space of the background for clipping. */
    public final float mFolderScale;
    /** Indicates whether this icon pack supports using custom icons for folders, by supplying background/mask/upon bitmaps. */
    public final boolean mSupportsCustomFolderIcon;

    /** The default folder layout of this icon pack. */
    public final int mFolderLayout;

    /**
     * Loads an icon pack from the appfilter xml supplied by the given package.
     *
     * @param context used to open resources and XML parsers
     * @param iconPackPackage identifies a package providing a style and icons
     * @param iconSize size of the icons that will be served
     * @return An icon pack, or null if none could be loaded
     */
    public static IconPack load(Context context, String iconPackPackage, int iconSize) {
        XmlResourceParser parser = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Returning null here makes the caller behave as if no icon pack were installed.
            if (pm.isSafeMode()) {
                // in safe mode external icon packs should not be used
                return null;
            }
            String packageName = ThemeUtils.getCurrentThemePackageName(context);
            String fileName = null;
            // A theme-specific appfilter file name is read only when this package is the current
            // theme. If that name cannot be read, no pack is loaded at all, rather than falling
            // back to "appfilter".
            if (packageName != null && packageName.equals(iconPackPackage)) {
                try {
                    fileName = ResourceUtils.getString(context, R.string.theme_icon_pack);
                } catch (Exception e) {
                    return null;
                }
            }
            if (TextUtils.isEmpty(fileName)) {
                fileName = "appfilter";
            }
            Resources res = pm.getResourcesForApplication(iconPackPackage);
            int resourceId = res.getIdentifier(fileName, "xml", iconPackPackage);

            // getIdentifier returns 0 when the package has no xml resource with this name.
            if (resourceId == 0) {
                return null;
            }

            parser = res.getXml(resourceId);
            if (parser == null) {
                return null;
            }

            Map<ComponentName, String> iconMap = new HashMap<ComponentName, String>();
            ArrayList<String> iconBacks = new ArrayList<String>();
            ArrayList<String> iconMasks = new ArrayList<String>();
            ArrayList<String> iconUpons = new ArrayList<String>();
            String folderBack = null;
            String folderMask = null;
            String folderUpon = null;
            float iconScale = 1.0f;
            float folderIconScale = 1.0f;
            int folderLayout = 0;

            // Parsing runs until END_DOCUMENT. Parser or I/O errors escape to the outer catch, so
            // the whole pack is rejected.
            while (true) {
                boolean done = false;
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            case "item":
                                String componentName = parser.getAttributeValue(null, "component");
                                String drawableName = parser.getAttributeValue(null, "drawable");
                                Pattern r = Pattern.compile("/");
                                try {
                                    // The component attribute is expected to look like
                                    // "ComponentInfo{com.example/com.example.Main}": the text
                                    // between the first '{' and the last '}' is split on "/",
                                    // giving "com.example" and "com.example.Main". A missing
                                    // attribute or missing braces makes this throw, and the catch
                                    // below logs and skips the item.
                                    String[] names = r.split(componentName.substring(componentName.indexOf('{')+1, componentName.lastIndexOf('}')));
                                    if (names.length == 2) {
                                        ComponentName key = new ComponentName(names[0], names[1]);
                                        // On duplicate components the first entry is kept unless
                                        // its drawable does not resolve in the pack (getIdentifier
                                        // returns 0), in which case the later entry replaces it.
                                        if (!iconMap.containsKey(key)) {
                                            // Stored fully qualified as "package:drawable/name" so
                                            // that loadDrawable can resolve it with
                                            // getIdentifier(name, null, null). A missing drawable
                                            // attribute ends up as the text "null" here.
                                            iconMap.put(key, iconPackPackage + ":drawable/" + drawableName); 
                                        } else if (res.getIdentifier(iconMap.get(key), null, null) == 0) {
                                            iconMap.put(key, iconPackPackage + ":drawable/" + drawableName);
                                        }
                                    } else {
                                        Log.w("IconPack", "Problem Loading item: " + componentName);
                                    }
                                } catch (Exception e) {
                                    String attribValue = parser.getAttributeValue(null, "component");
                                    Log.w("IconPack", "Problem Loading item: " + attribValue);
                                }
                                break;
                            case "iconback":
                                addAttributes(parser, iconBacks);
                                break;
                            case "iconmask":
                                addAttributes(parser, iconMasks);
                                break;
                            case "iconupon":
                                addAttributes(parser, iconUpons);
                                break;
                            case "scale":
                                float scale = parseFloatAttribute(parser, "factor");
                                // parseFloatAttribute returns 1.0 for a missing or unparseable
                                // factor. Only positive values replace the default, so zero,
                                // negative and NaN factors are ignored.
                                if (scale > 0) {
                                    iconScale = scale;
                                }
                                break;
                            case "folder":
                                // Each folder tag overwrites all three names, even with null, so
                                // the last folder tag in the file wins.
                                folderBack = parser.getAttributeValue(null, "back");
                                folderMask = parser.getAttributeValue(null, "mask");
                                folderUpon = parser.getAttributeValue(null, "upon");
                                float folderIconScaleXml = parseFloatAttribute(parser, "scale");
                                if (folderIconScaleXml > 0) {
                                    folderIconScale = folderIconScaleXml;
                                }
                                String layout = parser.getAttributeValue(null, "layout");
                                if (layout != null) {
                                    // "stack" maps to layout 1. "grid" and any unknown value map
                                    // to 0. A folder tag without a layout attribute keeps the
                                    // previous value.
                                    switch (layout) {
                                        case "stack":
                                            folderLayout = 1;
                                            break;
                                        case "grid":
                                        default:
                                            folderLayout = 0;
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                }
                if (done) {
                    break;
                }
            }

            // A pack that only sets scale or folder layout still counts as empty and is not
            // loaded.
            if ((iconMap.isEmpty() && iconBacks.isEmpty() && iconMasks.isEmpty() && iconUpons.isEmpty())
                    && folderBack == null && folderMask == null && folderUpon == null) {
                // Nothing usable was found in the icon pack
                return null;
            }

            IconPack iconPack = new IconPack(context, res, iconPackPackage, iconMap, iconBacks, iconMasks, iconUpons, iconScale, iconSize, folderBack, folderMask, folderUpon, folderIconScale, folderLayout);

            return iconPack;
        } catch (Exception e) {
            // Any failure while loading is logged and the pack is treated as unavailable (null).
            Log.e("IconPack", "Error loading icon pack: " + iconPackPackage + e);
        } finally {
            // Runs on every path after the parser is opened, including the early returns and
            // exceptions.
            if (parser != null) {
                parser.close();
            }
        }
        return null;
    }

    /**
     * Creates an IconPack that loads icons from a set of resources.
     * @param context used to parse styles and create drawables
     * @param res the resources where icons are loaded from
     * @param packageName the package name of the icon pack
     * @param iconMap map from component names to drawable names in the drawable folder
     * @param iconBacks list of background icons names in the drawable folder
     * @param iconMasks list of mask icons names in the drawable folder
     * @param iconUpons list of upon icons names in the drawable folder
     * @param iconScale scale factor for the icons
     * @param iconSize size of the icons that will be served
     * @param folderBack Name of the folders back icon
     * @param folderMask Name of the folders mask icon
     * @param folderUpon Name of the folders upon icon
     * @param folderIconScale Scale factor for the folders back/mask/upon icons
     * @param folderLayout The default layout for folders in this icon pack
     */
    public IconPack(Context context, Resources res, String packageName, Map<ComponentName,String> iconMap, ArrayList<String> iconBacks, ArrayList<String> iconMasks, ArrayList<String> iconUpons, float iconScale, int iconSize,
                     String folderBack, String folderMask, String folderUpon, float folderIconScale, int folderLayout) {
        // Keeps the application context rather than the caller's, so the pack does not keep a
        // shorter-lived context alive.
        mContext = context.getApplicationContext();
        mResources = res;
        mPackageName = packageName;
        mIconMap = iconMap;
        mIconBacks = iconBacks;
        mIconMasks = iconMasks;
        mIconUpons = iconUpons;
        mIconScale = iconScale;
        mFolderBack = folderBack;
        mFolderMask = folderMask;
        mFolderUpon = folderUpon;
        mFolderScale = folderIconScale;
        mRandom = new Random();

        mIconSize = iconSize;
        // All layer and folder bitmaps are loaded at the density matching the requested icon size,
        // so mIconSize and the bitmaps stay consistent.
        int density = IconUtilities.getAppIconDpi(iconSize);
        mIconBackBitmaps = loadIconsFromResources(mIconBacks, density);
        mIconMaskBitmaps = loadIconsFromResources(mIconMasks, density);
        mIconUponBitmaps = loadIconsFromResources(mIconUpons, density);

        // Support is decided from the bitmaps that actually loaded, not from the names in the xml.
        // Names that do not resolve, or resolve to non-bitmap drawables, do not count.
        mSupportsCustomIcons = !(mIconBackBitmaps.isEmpty() && mIconMaskBitmaps.isEmpty() && mIconUponBitmaps.isEmpty());

        mFolderBackBitmap = mFolderBack != null ? loadIconFromResources(mFolderBack, density) : null;
        mFolderMaskBitmap = mFolderMask != null ? loadIconFromResources(mFolderMask, density) : null;
        mFolderUponBitmap = mFolderUpon != null ? loadIconFromResources(mFolderUpon, density) : null;
        // As with the icon layers, folder support needs at least one folder bitmap that really
        // loaded.
        mSupportsCustomFolderIcon = (mFolderBackBitmap != null || mFolderMaskBitmap != null || mFolderUponBitmap != null);

        mFolderLayout = folderLayout;

        mIconGenerator = new IconGenerator();
    }

    private static float parseFloatAttribute(XmlResourceParser parser, String name) {
        String attributeValue = parser.getAttributeValue(null, name);
        float scale = 1.0f;
        if (attributeValue != null) {
            try {
                // Accepts anything Float.valueOf parses. A parse failure leaves the default of
                // 1.0.
                scale = Float.valueOf(attributeValue);
            } catch (NumberFormatException e) {
                // attributeValue is not a float -> we'll go with the default value
            }
        }
        return scale;
    }

    private static void addAttributes(XmlResourceParser parser, ArrayList<String> list) {
        // Every non-empty attribute value of the tag is added, whatever its name, in attribute
        // order. So <iconback img1="a" img2="b"/> adds "a" then "b".
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String value = parser.getAttributeValue(i);
            if (value != null && !value.isEmpty()) {
                list.add(value);
            }
        }
    }

    /**
     * Gets the resource name of the icon for the component item provided.
     * @param item the item for which to get the icon
     * @return the resource name of the icon, or null if the item doesn't match an entry in the map of icons
     */
    public String getIconResourceName(Item item) {
        if (item instanceof ActivityItem) {
            // Lookup uses the item's package and class name as a ComponentName key, matching the
            // keys built from the appfilter.
            return mIconMap.get(new ComponentName(item.getPackageName(), item.getClassName()));
        } else if (item instanceof ShortcutItem && ((ShortcutItem) item).isLauncherShortcut()) {
            ShortcutItem scItem = (ShortcutItem) item;
            String pName = scItem.mPackageName;
            String cName = scItem.getClassName();
            // Both names must be non-null, because ComponentName rejects null package or class
            // names.
            if (pName != null && cName != null) {
                return mIconMap.get(new ComponentName(scItem.mPackageName, scItem.getClassName()));
            }
        }
        return null;
    }

    /**
     * Gets an available icon bitmap from a list of icons. If index is out of bounds for the list, the default icon is used.
     * @param icons list of icons to get an icon from
     * @param index index of the icon you want to be retrieved, if out of bounds the default icon is used
     * @return requested icon bitmap, default icon if index is out of bounds, null if icons is null or empty.
     */
    private static Bitmap getAvailableIcon(List<Bitmap> icons, int index) {
        if (icons != null && !icons.isEmpty()) {
            // Layer lists may differ in length, so an index past the end of a shorter list falls
            // back to its first bitmap. With 3 backs and 1 mask, index 2 gives back 2 with mask 0.
            return index < icons.size() ? icons.get(index) : icons.get(0);
        }
        return null;
    }

    /**
     * Generates an icon to be used for third part apps. This needs third party app icon support to be
     * available in this icon pack. If not supported, a bitmap version of the icon is returned.
     *
     * @param defaultIcon the icon used if custom icon support is not available or the bitmap could not be loaded
     * @param size The size of the final icon
     * @return The generated icon.
     */
    public Bitmap generateIcon(Drawable defaultIcon, int size) {
        // Randomly select a value from available icon layer bitmaps to use for this icon
        int index = getRandomIconIndex();
        Bitmap background = getAvailableIcon(mIconBackBitmaps, index);
        Bitmap mask = getAvailableIcon(mIconMaskBitmaps, index);
        Bitmap upon = getAvailableIcon(mIconUponBitmaps, index);
        float scale = mIconScale;

        // Only this overload falls back to a plain bitmap when the pack has no layers. The Bitmap
        // overload always goes through the generator, even with all layers null.
        if (background == null && mask == null && upon == null) {
            // no custom icon support, use viable bitmap version of icon
            return IconUtilities.createIconBitmap(mContext,
                    size, size, defaultIcon, 1, true);
        }
        // compose the icon from the layer bitmaps of this icon pack
        Bitmap defaultBitmap = IconUtilities.getBitmapFromDrawable(defaultIcon, size, size);
        return mIconGenerator.generateIcon(defaultBitmap, background, mask, upon, size, scale, 1);
    }

    /**
     * Generates an icon to be used for third part apps. This needs third party app icon support to be
     * available in this icon pack.
     *
     * @param defaultIcon the icon that is combined with the icon layer bitmaps
     * @param size The size of the final icon
     * @param theme theme value passed on to the icon generator
     * @return The generated icon.
     */
    public Bitmap generateIcon(Bitmap defaultIcon, int size, int theme) {
        // Randomly select a value from available icon layer bitmaps to use for this icon
        int index = getRandomIconIndex();
        Bitmap background = getAvailableIcon(mIconBackBitmaps, index);
        Bitmap mask = getAvailableIcon(mIconMaskBitmaps, index);
        Bitmap upon = getAvailableIcon(mIconUponBitmaps, index);
        float scale = mIconScale;
        // The same random index is used for all three layers, so matching back, mask and upon
        // entries are combined.
        return mIconGenerator.generateIcon(defaultIcon, background, mask, upon, size, scale, theme);
    }

    private int getRandomIconIndex() {
        // The index is drawn from the longest layer list so that every back, mask and upon can be
        // picked. Any shorter list is covered by the fallback in getAvailableIcon.
        int numberOfIcons = Math.max(mIconBackBitmaps.size(),
                Math.max(mIconMaskBitmaps.size(), mIconUponBitmaps.size()));
        // With no layer bitmaps the index is 0, because Random.nextInt rejects a bound of 0.
        return numberOfIcons == 0 ? 0 : mRandom.nextInt(numberOfIcons);
    }

    /**
     * Loads an icon using the given drawableName, from the resources of this icon pack.
     * @param drawableName the name of the drawable to be loaded from the resources of this icon pack
     * @param density density to be used by {@link Resources#getDrawableForDensity(int, int)}
     * @return the loaded Drawable
     */
    public Drawable loadDrawable(String drawableName, int density) {
        try {
            // Expects a fully qualified "package:drawable/name". The type and package arguments
            // are null for that reason.
            int id = mResources.getIdentifier(drawableName, null, null);
            if (id != 0) {
                // Returns null when the name does not resolve. Out-of-memory during decoding is
                // logged and also yields null.
                return ResourcesCompat.getDrawableForDensity(mResources, id, density, null);
            }
        } catch (OutOfMemoryError e) {
            Log.e("IconPack", "loadDrawable error", e);
        }
        return null;
    }

    /**
     * Loads a list of icon items from resources into bitmaps.
     * @param icons List to hold all the loaded bitmaps
     * @param density density used to indicate which icon size to load {@link android.content.res.Resources#getDrawableForDensity(int, int)}
     * @return icons list
     */
    private ArrayList<Bitmap> loadIconsFromResources(ArrayList<String> icons, int density) {
        ArrayList<Bitmap> iconBitmaps = new ArrayList<Bitmap>();

        for (int i = 0; i < icons.size(); i++) {
            Bitmap bitmap = loadIconFromResources(icons.get(i), density);
            if (bitmap != null) {
                iconBitmaps.add(bitmap);
            }
        }
        return iconBitmaps;
    }

    /**
     * Loads an icon from resources into a bitmap.
     * @param iconName name of the icon to be loaded from a drawable resource
     * @param density density to be used by {@link android.content.res.Resources#getDrawableForDensity(int, int)}
     * @return bitmap of the icon loaded from icon pack
     */
    private Bitmap loadIconFromResources(String iconName, int density) {
        Bitmap bitmap = null;
        if (iconName != null) {
            // Names from the xml are bare drawable names, so they are qualified with the pack's
            // package here.
            Drawable drawable = loadDrawable(mPackageName + ":drawable/" + iconName, density);
            // Only BitmapDrawable results are used. Any other drawable type yields null and is
            // treated as absent.
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
        }
        return bitmap;
    }

    /**
     * Indicates if the given theme package supplies an icon pack.
     *
     * @param context The context needed to get the theme resources.
     * @param themePackageName The package name of the theme.
     * @return True iff the theme supplies an icon pack.
     */
    public static boolean themeHasIconPack(Context context, String themePackageName) {
        return getThemeIconPackResId(context, themePackageName) != 0;
    }

    /**
     * Gets the resource ID of the xml containing the icon pack appfilter.
     * @param context entry point into the application
     * @param themePackageName the package name of the theme, which supplies the xml
     * @return 0 if theme does not use a custom icon pack, resource id of xml otherwise
     */
    private static int getThemeIconPackResId(Context context, String themePackageName) {
        try {
            String iconPackName = ResourceUtils.getString(context, R.string.theme_icon_pack);
            // Same default file name as in load, so both agree on which xml marks a pack.
            if (TextUtils.isEmpty(iconPackName)) {
                iconPackName = "appfilter";
            }
            final PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(themePackageName);
            // Returns 0 when the theme has no such xml. An unknown theme package also gives 0.
            return res.getIdentifier(iconPackName, "xml", themePackageName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }
}
