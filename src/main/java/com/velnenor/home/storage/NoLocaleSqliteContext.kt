/*
 * Wraps a Context so that databases opened through the four-argument openOrCreateDatabase get
 * MODE_NO_LOCALIZED_COLLATORS added on API 24 and above, while older releases receive the caller's
 * mode unchanged.
 */
package com.velnenor.home.storage

import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.os.Build

/**
 * A ContextWrapper that opens databases without localized collators on API 24 and above.
 */
class NoLocaleSqliteContext(context: Context) : ContextWrapper(context) {

    /**
     * The flag is OR-ed in, so the caller's own mode bits are kept, and the factory and handler
     * pass straight through.
     */
    override fun openOrCreateDatabase(
        name: String,
        mode: Int,
        factory: SQLiteDatabase.CursorFactory?,
        handler: DatabaseErrorHandler?
    ): SQLiteDatabase = super.openOrCreateDatabase(
        name,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) mode or Context.MODE_NO_LOCALIZED_COLLATORS else mode,
        factory,
        handler
    )
}
