/*
 * Exposes the icon bitmap and badge data of a loaded resource.
 */
package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;

public interface IconResource {

    Bitmap getBitmap();

    BadgeData getBadgeData();
}
