/*
 * Implements a content provider with a single "badge" path. An insert filters the caller's values,
 * runs permission, launcher-activity and package-ownership checks through PermissionValidator, and
 * then stores one badge for the calling user. A query returns every stored activity badge as rows
 * of a MatrixCursor. Update and delete always throw, and the shared static matcher rejects every
 * other URI.
 */
package com.velnenor.home.resourceprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;

import java.util.Map;

public class HomeResourceProvider extends ContentProvider {
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    protected PermissionValidator mPermissionValidator = new PermissionValidator();

    static {
        // Registers the only route, so match() returns 0 for the badge path and NO_MATCH (-1) for
        // anything else; insert, query and getType reject every result other than 0.
        sUriMatcher.addURI("com.velnenor.home.resourceprovider", "badge", 0);
    }

    @Override
    public boolean onCreate() {
        // No state is prepared here; badge storage is fetched on each call instead.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only keep the keys that are accepted
        ContentValues minimalValues = new ContentValues(values.size());
        // Each value is copied as a string, so an Integer badge_count of 3 is stored here as "3"
        // and parsed back to 3 by getAsInteger below.
        copyStringKey(values, minimalValues, "package_name");
        copyStringKey(values, minimalValues, "activity_name");
        copyStringKey(values, minimalValues, "badge_count");

        // The image key is kept only when the package named in the values passes the whitelist,
        // ownership and image-permission checks. Otherwise it is dropped without an error and the
        // badge is stored without an image.
        if (PermissionValidator.hasInsertBadgeImagePermission(
                getContext(), values.getAsString("package_name"))) {
            copyStringKey(values, minimalValues, "badge_image_resource_name");
        }
        // From here on only the filtered copy is read, so any extra keys the caller sent have no
        // effect.
        values = minimalValues;
        if (sUriMatcher.match(uri) != 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String packageName = values.getAsString("package_name");
        String activityName = values.getAsString("activity_name");
        // Badges are scoped to the caller's user profile, not to the provider's own user.
        UserHandle user = Binder.getCallingUserHandle();
        LauncherAppsCompat laCompat = LauncherAppsCompat.getInstance(getContext());
        // A package that is not enabled returns null rather than throwing, so the caller gets no
        // URI and nothing is stored.
        if (!laCompat.isPackageEnabled(packageName, user)) {
            return null;
        }

        // Either the plain insert permission or the proxy permission is enough to get past this
        // check.
        if (!PermissionValidator.hasPermission(getContext(),
                "com.velnenor.home.permission.PROVIDER_INSERT_BADGE") &&
                !PermissionValidator.hasInsertBadgeProxyPermission(getContext())) {
            throw new SecurityException("Missing permission to insert badges");
        }

        if (packageName == null) {
            throw new IllegalArgumentException("Package name is null");
        }

        if (activityName == null) {
            throw new IllegalArgumentException("Activity name is null");
        }

        if (user == null) {
            throw new IllegalArgumentException("User is null");
        }

        // The activity must appear in the launcher activity list of that package for that user.
        if (!PermissionValidator.isLauncherActivity(getContext(), packageName, activityName,
                user)) {
            throw new SecurityException(packageName + "/" + activityName + " " +
                    user + " is not a launcher activity");
        }

        // Holders of the proxy permission may badge any package, while other callers may only
        // badge a package that shares their uid.
        if (!PermissionValidator.verifyPackageBelongsToCallingUid(
                getContext(), packageName) &&
                !PermissionValidator.hasInsertBadgeProxyPermission(getContext())) {
            throw new SecurityException(packageName + " does not belong to calling uid");
        }

        Integer badgeCount = values.getAsInteger("badge_count");
        String badgeImageResourceName = null;
        if (values.containsKey("badge_image_resource_name")) {
            badgeImageResourceName = values.getAsString("badge_image_resource_name");
        }

        if (badgeCount == null) {
            throw new IllegalArgumentException("Badge count is null");
        }

        // Zero passes this check and is stored like any other count.
        if (badgeCount < 0) {
            throw new IllegalArgumentException("Badge count is negative");
        }

        // The returned URI is the contract's collection URI, not a URI for the new row.
        StorageManager.getBadgeManager(getContext()).addSonyBadge(BadgeData.createSonyBadge(
                badgeCount, badgeImageResourceName, packageName, activityName, user));
        return BadgeProviderContract.CONTENT_URI;
    }

    /**
     * Keys missing from the source are skipped rather than stored as null, so containsKey on the
     * copy reflects only what the caller actually sent.
     */
    private static void copyStringKey(ContentValues source, ContentValues dest, String key) {
        if (source.containsKey(key)) {
            dest.put(key, source.getAsString(key));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        if (sUriMatcher.match(uri) != 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Context context = getContext();
        if (!PermissionValidator.hasPermission(
                context, "com.velnenor.home.permission.PROVIDER_READ_BADGE")) {
            throw new SecurityException("Missing permission to read badges");
        }

        MatrixCursor matrixCursor = new MatrixCursor(new String[] {
                "package_name",
                "activity_name",
                "badge_count",
                "badge_image_resource_name"
        });

        // Reads the whole badge map from storage through the application context on every query.
        Map<Item, BadgeData> badges =
                StorageManager.getStorage(context.getApplicationContext()).getBadges();
        for (Map.Entry<Item, BadgeData> badgeEntry : badges.entrySet()) {
            Item appInfo = badgeEntry.getKey();
            // Entries whose key is not an ActivityItem are skipped, so only activity badges appear
            // in the cursor.
            if (appInfo instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem) appInfo;
                String packageName = activityItem.mPackageName;
                String activityName = activityItem.mClassName;
                int badgeCount = badgeEntry.getValue().mBadgeCount;
                // This can be null, in which case the row carries null in the image column.
                String badgeImageResourceName = badgeEntry.getValue().mBadgeDrawableResName;
                matrixCursor.newRow()
                        .add(packageName)
                        .add(activityName)
                        .add(badgeCount)
                        .add(badgeImageResourceName);
            }
        }
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every URI is refused here, including the badge path, so callers can change badges only
        // through insert.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        if (sUriMatcher.match(uri) != 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Returns a dir MIME type because the badge path names a collection of rows.
        return "vnd.android.cursor.dir/vnd.com.sonymobile.home.resourceprovider.badge";
    }

}
