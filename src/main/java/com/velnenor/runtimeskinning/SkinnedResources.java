package com.velnenor.runtimeskinning;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * The resources of a package as a skin changes them: a value that the skin package holds under
 * the same type and name replaces the package's own value; every other value is the package's.
 */
public class SkinnedResources extends Resources {

    private final Resources mSkin;

    private final String mSkinPackage;

    /**
     * @param base the resources of the skinned package.
     * @param skin the resources of the skin package.
     * @param skinPackage the name of the skin package.
     */
    public SkinnedResources(Resources base, Resources skin, String skinPackage) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        mSkin = skin;
        mSkinPackage = skinPackage;
    }

    /**
     * @return the id of the skin's value for the resource id, or 0 if the skin has none.
     */
    private int getSkinId(int id) {
        try {
            return mSkin.getIdentifier(getResourceEntryName(id), getResourceTypeName(id),
                    mSkinPackage);
        } catch (NotFoundException e) {
            return 0;
        }
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        int skinId = getSkinId(id);
        return skinId != 0 ? mSkin.getText(skinId) : super.getText(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        int skinId = getSkinId(id);
        return skinId != 0 ? mSkin.getInteger(skinId) : super.getInteger(id);
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        int skinId = getSkinId(id);
        return skinId != 0 ? mSkin.getBoolean(skinId) : super.getBoolean(id);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        int skinId = getSkinId(id);
        return skinId != 0 ? mSkin.getColor(skinId, null) : super.getColor(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        int skinId = getSkinId(id);
        return skinId != 0 ? mSkin.getDrawableForDensity(skinId, density, null)
                : super.getDrawableForDensity(id, density, theme);
    }
}
