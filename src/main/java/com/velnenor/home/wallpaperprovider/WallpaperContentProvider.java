package com.velnenor.home.wallpaperprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.settings.UserSettings;

/**
 * Tells wallpapers where the desktop pages start on the wallpaper: the smallest horizontal
 * wallpaper offset that the desktop scrolls to. The part of the wallpaper left of it lies under
 * the Google Now page. A query returns one row with the column UserSettings.WALLPAPER_OFFSET;
 * changes are broadcast as UserSettings.WALLPAPER_OFFSET_CHANGED.
 */
public final class WallpaperContentProvider extends ContentProvider {

    /** The share of the wallpaper's width under each page left of the desktop pages. */
    private static final float OFFSET_PER_PAGE = 0.2f;

    /**
     * @param pagesBeforeDesktop the pages left of the desktop pages: 1 with the Google Now page.
     * @return the smallest wallpaper offset of the desktop pages.
     */
    public static float getWallpaperOffset(int pagesBeforeDesktop) {
        return Math.min(1.0f, pagesBeforeDesktop * OFFSET_PER_PAGE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        UserSettings userSettings = HomeApplication.from(getContext()).mUserSettings;
        boolean googleNowPage = userSettings != null
                && userSettings.isGoogleNowPageOnDesktopEnabled();
        MatrixCursor cursor = new MatrixCursor(new String[] {UserSettings.WALLPAPER_OFFSET});
        cursor.addRow(new Object[] {getWallpaperOffset(googleNowPage ? 1 : 0)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
