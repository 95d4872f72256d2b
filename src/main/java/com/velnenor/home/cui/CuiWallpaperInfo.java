/*
 * Holds a wallpaper's source uri and type, together with a crop and a rotation in degrees that can
 * still be changed. Equality and hashing cover all four fields, so two instances are equal only
 * when uri, type, crop and rotation all match.
 */
package com.velnenor.home.cui;

import android.net.Uri;

import com.velnenor.home.desktop.preview.CropInfo;

import java.util.Objects;

/**
 * Place holder class for wallpaper and it's transformation to apply.
 */
public final class CuiWallpaperInfo {
    public final Uri uri;
    public final int type;
    /**
     * Mutable, yet part of equals and hashCode: changing it or degreesRotation after the object is
     * placed in a hash-based collection changes its hash.
     */
    public CropInfo cropInfo;
    public int degreesRotation;
    /**
     *
     * @param uri data uri.
     * @param type wallpaper type.
     */
    public CuiWallpaperInfo(final Uri uri, final int type) {
        // Starts with no crop and zero rotation.
        this(uri, type, null, 0);
    }

    /**
     * Copies the field values; the copy shares the same CropInfo reference as the original.
     */
    public CuiWallpaperInfo(CuiWallpaperInfo other) {
        this(other.uri, other.type, other.cropInfo, other.degreesRotation);
    }

    private CuiWallpaperInfo(Uri uri, int type, CropInfo cropInfo, int degreesRotation) {
        this.uri = uri;
        this.type = type;
        this.cropInfo = cropInfo;
        this.degreesRotation = degreesRotation;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CuiWallpaperInfo that = (CuiWallpaperInfo)o;

        if (type != that.type) {
            return false;
        }
        // uri is dereferenced here and in hashCode, so both expect a non-null uri.
        if (!uri.equals(that.uri)) {
            return false;
        }
        if (degreesRotation != that.degreesRotation) {
            return false;
        }
        // Two null crops count as equal.
        return Objects.equals(cropInfo, that.cropInfo);
    }

    @Override
    public int hashCode() {
        int result = uri.hashCode();
        result = 31 * result + type;
        result = 31 * result + (cropInfo != null ? cropInfo.hashCode() : 0);
        result = 31 * result + degreesRotation;
        return result;
    }

    @Override
    public String toString() {
        return "CuiWallpaperInfo{" +
                "uri=" + uri +
                ", type=" + type +
                ", cropInfo=" + cropInfo +
                ", degreesRotation=" + degreesRotation +
                '}';
    }
}
