/*
 * Immutable holder that pairs a folder name with a set of package names and a stub flag; only this
 * package can construct it.
 */
package com.velnenor.home.customization;

import java.util.Set;

public final class LateCustomization {

    public final boolean mIsStub;
    public final String mFolderName;
    public final Set<String> mPackageNames;

    /* package */ LateCustomization(String folderName, Set<String> packageNames, boolean isStub) {
        mFolderName = folderName;
        mPackageNames = packageNames;
        mIsStub = isStub;
    }

}
