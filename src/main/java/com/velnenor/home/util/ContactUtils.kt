/*
 * Loads a contact's bitmap from its photo URI through MediaStore, and falls back to artwork
 * generated from the name and size when there is no URI.
 */
package com.velnenor.home.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import com.velnenor.home.bitmap.GawUtils
import com.velnenor.home.statistics.TrackingUtil

fun getContactIcon(context: Context, displayPhotoUri: String?, name: String, size: Int): Bitmap {
    val uri = displayPhotoUri?.let { Uri.parse(it) }
    try {
        if (uri != null) {
            return MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        }
    } catch (e: Exception) {
        TrackingUtil.trackNonFatalException(e)
    }

    return GawUtils.generateArtwork(name, size)
}
