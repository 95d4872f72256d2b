/*
 * Immutable theme item keyed by package name and color, assembled through the nested Builder,
 * whose setters reject a null theme info or package name before build() hands the collected values
 * to the private constructor. It offers no launch intent, and equality compares package name and
 * color while the hash uses the package name alone.
 */
package com.sonyericsson.home.data;

import android.content.Intent;

import com.sonyericsson.theme.RuntimeThemeInfo;

public final class ThemeInfo extends Info {

    private final RuntimeThemeInfo mRuntimeThemeInfo;
    private final String mPackageName;
    private final int mColor;

    private ThemeInfo(RuntimeThemeInfo runtimeThemeInfo, String packageName, int color) {
        mRuntimeThemeInfo = runtimeThemeInfo;
        mPackageName = packageName;
        mColor = color;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    public RuntimeThemeInfo getRuntimeThemeInfo() {
        return mRuntimeThemeInfo;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public int hashCode() {
        // Hashing only the package name stays consistent with equals, since equal themes always
        // share a package name; themes differing only in color share a hash but stay unequal.
        return mPackageName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (that instanceof ThemeInfo) {
            ThemeInfo themeInfo = (ThemeInfo) that;
            // The runtime theme info takes no part in equality.
            return mPackageName.equals(themeInfo.mPackageName) && mColor == themeInfo.mColor;
        }
        return false;
    }

    public static final class Builder {

        private RuntimeThemeInfo mRuntimeThemeInfo;
        private String mPackageName;
        private int mColor;

        public void setRuntimeThemeInfo(RuntimeThemeInfo runtimeThemeInfo) {
            if (runtimeThemeInfo == null) {
                throw new IllegalArgumentException("RuntimeThemeInfo may not be null.");
            }
            mRuntimeThemeInfo = runtimeThemeInfo;
        }

        public void setPackageName(String packageName) {
            if (packageName == null) {
                throw new IllegalArgumentException("Package name may not be null.");
            }
            mPackageName = packageName;
        }

        public void setColor(int color) {
            mColor = color;
        }

        /**
         * Setters never called leave their defaults in the result: null references and color 0.
         */
        public ThemeInfo build() {
            return new ThemeInfo(mRuntimeThemeInfo, mPackageName, mColor);
        }
    }
}
